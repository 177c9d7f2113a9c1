/*
 * Applies a temporary disguise and attribute boost to the caster. cast replaces three
 * multiplicative attribute modifiers and optionally spawns a disguise entity. If a disguise
 * spawns, cast sets m_6842_(true) on the caster and starts mirrorTick, which copies the caster's
 * position, rotations and motion onto the disguise every tick. A delayed task removes the
 * modifiers after durationTicks. CURRENT_CAST holds a per-caster token so that timers and mirror
 * loops from an older cast stop acting once a newer cast has replaced them.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/** Puts the caster under a disguise entity form, and separately raises their max health, movement speed and attack damage multipliers. */
public class MorphSpellTemplate implements SpellMakerTemplate {
    /**
     * These ids are fixed, so each cast's modifiers replace the previous ones under the same id
     * instead of stacking.
     */
    private static final UUID HEALTH_MOD_ID = UUID.fromString("6f2c9b1a-3d4e-4a5b-8c6d-1e2f3a4b5c6d");
    private static final UUID SPEED_MOD_ID = UUID.fromString("7a3d0c2b-4e5f-4b6c-9d7e-2f3a4b5c6d7e");
    private static final UUID DAMAGE_MOD_ID = UUID.fromString("8b4e1d3c-5f60-4c7d-ae8f-3a4b5c6d7e8f");
    /** Latest cast per caster: its disguise, or a plain marker object when none was spawned. */
    private static final Map<LivingEntity, Object> CURRENT_CAST = new WeakHashMap<>();

    @Override public String id() { return "morph"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Morph"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                new ParamDef("morphEntity", ParamType.ENTITY, "minecraft:pig", "Disguise As"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.floatParam("healthMultiplier", 1.5F, "Max Health Multiplier"),
                ParamDef.floatParam("speedMultiplier", 1.2F, "Speed Multiplier"),
                ParamDef.floatParam("damageMultiplier", 1.3F, "Attack Damage Multiplier")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity wizard, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, wizard, v)) return;
        // durationTicks below 1 is raised to 1.
        int duration = Math.max(1, v.getInt("durationTicks", 200));
        float hpMul = v.getFloat("healthMultiplier", 1.5F);
        float speedMul = v.getFloat("speedMultiplier", 1.2F);
        float dmgMul = v.getFloat("damageMultiplier", 1.3F);

        applyMultiplier(wizard, Attributes.f_22276_, HEALTH_MOD_ID, hpMul);
        applyMultiplier(wizard, Attributes.f_22279_, SPEED_MOD_ID, speedMul);
        applyMultiplier(wizard, Attributes.f_22281_, DAMAGE_MOD_ID, dmgMul);
        // m_5634_ is called with m_21233_() read after the new modifiers are in place.
        wizard.m_5634_(wizard.m_21233_());

        LivingEntity disguise = spawnDisguise(level, wizard, v);
        // A fresh Object gives every cast a distinct identity even without a disguise, which the
        // revert check below relies on.
        Object token = disguise != null ? disguise : new Object();
        CURRENT_CAST.put(wizard, token);
        if (disguise != null) {
            wizard.m_6842_(true);
            mirrorTick(wizard, disguise, duration);
        }
        DelayedTaskScheduler.schedule(() -> {
            // Only the latest cast reverts. Example: cast A at tick 0 and cast B at tick 100, both
            // lasting 200 ticks. A's task at tick 200 sees B's token and does nothing, and B's
            // task at tick 300 removes the modifiers.
            if (CURRENT_CAST.get(wizard) != token) return;
            removeModifier(wizard, Attributes.f_22276_, HEALTH_MOD_ID);
            removeModifier(wizard, Attributes.f_22279_, SPEED_MOD_ID);
            removeModifier(wizard, Attributes.f_22281_, DAMAGE_MOD_ID);
            // After the modifiers are removed, m_21223_() is clamped down to the new m_21233_(),
            // so the value never sits above its maximum.
            wizard.m_21153_(Math.min(wizard.m_21223_(), wizard.m_21233_()));
        }, duration);
    }

    /**
     * Returns null when the id is missing, names no registered type, or creates something that is
     * not a LivingEntity. In each case cast runs without a disguise.
     */
    private LivingEntity spawnDisguise(ServerLevel level, LivingEntity wizard, ParamValues v) {
        ResourceLocation key = v.getResourceLocation("morphEntity", "minecraft:pig");
        EntityType<?> type = key == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
        if (type == null) return null;
        if (!(type.m_20615_(level) instanceof LivingEntity living)) return null;
        // Only Mob instances get the m_6518_ call with MOB_SUMMONED, plus m_21557_(true) and
        // m_21530_().
        if (living instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(wizard.m_20183_()),
                    MobSpawnType.MOB_SUMMONED, null, null);
            mob.m_21557_(true);
            mob.m_21530_();
        }
        living.m_20331_(true);
        living.m_20225_(true);
        // The disguise starts at the caster's position and rotations so its first frame already
        // lines up with them.
        living.m_7678_(wizard.m_20185_(), wizard.m_20186_(), wizard.m_20189_(), wizard.m_146908_(), wizard.m_146909_());
        living.f_20883_ = wizard.f_20883_;
        living.f_20884_ = wizard.f_20883_;
        living.m_5616_(wizard.m_6080_());
        living.f_20886_ = wizard.m_6080_();
        level.m_7967_(living);
        return living;
    }

    private void mirrorTick(LivingEntity wizard, LivingEntity disguise, int ticksLeft) {
        Object current = CURRENT_CAST.get(wizard);
        // The loop stops when time runs out, when either entity's m_6084_() is false, or when a
        // newer cast has taken over the caster. In every case the disguise is discarded.
        if (ticksLeft <= 0 || !wizard.m_6084_() || !disguise.m_6084_() || current != disguise) {
            disguise.m_146870_();
            // m_6842_(false) is skipped only when a newer cast has its own disguise, so that newer
            // disguise keeps the flag. If the newer cast spawned no disguise, the flag is cleared.
            if (current == disguise || !(current instanceof LivingEntity)) wizard.m_6842_(false);
            return;
        }
        disguise.m_7678_(wizard.m_20185_(), wizard.m_20186_(), wizard.m_20189_(), wizard.m_146908_(), wizard.m_146909_());
        disguise.f_20884_ = wizard.f_20883_;
        disguise.f_20883_ = wizard.f_20883_;
        disguise.f_20886_ = wizard.m_6080_();
        disguise.m_5616_(wizard.m_6080_());
        disguise.m_20256_(wizard.m_20184_());
        // Each step lowers ticksLeft by one, so a 200-tick morph mirrors about 200 times before
        // discarding the disguise.
        DelayedTaskScheduler.schedule(() -> mirrorTick(wizard, disguise, ticksLeft - 1), 1);
    }

    private void applyMultiplier(LivingEntity wizard, Attribute attr,
                                 UUID uuid, float multiplier) {
        AttributeInstance instance = wizard.m_21051_(attr);
        if (instance == null) return;
        // The old modifier with this id is removed first, so recasting replaces the previous value
        // and a multiplier of 1 simply clears it.
        instance.m_22120_(uuid);
        if (multiplier == 1F) return;
        // With MULTIPLY_TOTAL, an amount of multiplier − 1 scales the final value by the
        // multiplier. For example, 1.5 adds 0.5 (value × 1.5), and 0.8 adds −0.2 (value × 0.8).
        instance.m_22118_(new AttributeModifier(uuid, "myspellsaddon:morph", multiplier - 1D,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private void removeModifier(LivingEntity wizard, Attribute attr, UUID uuid) {
        AttributeInstance instance = wizard.m_21051_(attr);
        if (instance != null) instance.m_22120_(uuid);
    }
}
