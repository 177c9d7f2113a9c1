package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Polymorphs a target into a weakened form for a set duration, reducing health, speed,
 * and attack damage via attribute modifiers. Affects the nearest living entity
 * within range.
 */
public class PolymorphSpellTemplate implements SpellMakerTemplate {

    /**
     * Fixed ids let a recast find and replace this spell's own modifiers instead of stacking new
     * ones on the same attribute.
     */
    private static final UUID HEALTH_MOD_ID = UUID.fromString("1a2b3c4d-5e6f-4a1b-8c2d-3e4f5a6b7c8d");
    private static final UUID SPEED_MOD_ID  = UUID.fromString("2b3c4d5e-6f70-4b2c-9d3e-4f5a6b7c8d9e");
    private static final UUID DAMAGE_MOD_ID = UUID.fromString("3c4d5e6f-7081-4c3d-ae4f-5a6b7c8d9eaf");
    /** Latest cast per target, so only that cast's restore task removes the modifiers. */
    private static final Map<LivingEntity, Object> CURRENT_CAST = new WeakHashMap<>();

    @Override public String id() { return "polymorph"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Polymorph"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:witch", "Particle"),
            ParamDef.floatParam("maxRange", 12.0f, "Max Target Range"),
            ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
            ParamDef.floatParam("healthMultiplier", 0.6f, "Max Health Multiplier"),
            ParamDef.floatParam("speedMultiplier", 0.7f, "Speed Multiplier"),
            ParamDef.floatParam("damageMultiplier", 0.5f, "Attack Damage Multiplier")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float maxRange = v.getFloat("maxRange", 12.0f);
        // Clamped to at least one tick so the restore task is always scheduled into the future.
        int durationTicks = Math.max(1, v.getInt("durationTicks", 200));
        float healthMult = v.getFloat("healthMultiplier", 0.6f);
        float speedMult  = v.getFloat("speedMultiplier", 0.7f);
        float damageMult = v.getFloat("damageMultiplier", 0.5f);
        ParticleOptions glow = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:witch"));

        LivingEntity target = SpellMakerUtil.findNearestLiving(
            level, caster.m_20182_(), maxRange, caster);
        // No living entity within maxRange means the cast does nothing, with no particles and no
        // modifiers.
        if (target == null) return;

        if (glow != null) {
            SpellMakerUtil.sendParticleBurst(level, target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(), v, glow);
        }

        // Health is reduced before current health is clamped below, so the clamp sees the new
        // maximum.
        applyMultiplier(target, Attributes.f_22276_, HEALTH_MOD_ID, healthMult);
        applyMultiplier(target, Attributes.f_22279_, SPEED_MOD_ID, speedMult);
        applyMultiplier(target, Attributes.f_22281_, DAMAGE_MOD_ID, damageMult);

        // Clamp current health to new max so it doesn't exceed the new ceiling
        target.m_21153_(Math.min(target.m_21223_(), target.m_21233_()));

        // The restore task captures the target itself, so it runs even if the target has died, and
        // it only removes the three fixed ids. A recast before it fires replaces the modifiers,
        // and the earlier task then leaves them to the recast's own task.
        Object token = new Object();
        CURRENT_CAST.put(target, token);
        DelayedTaskScheduler.schedule(() -> {
            if (CURRENT_CAST.get(target) != token) return;
            removeModifier(target, Attributes.f_22276_, HEALTH_MOD_ID);
            removeModifier(target, Attributes.f_22279_, SPEED_MOD_ID);
            removeModifier(target, Attributes.f_22281_, DAMAGE_MOD_ID);
        }, durationTicks);
    }

    private void applyMultiplier(LivingEntity target, Attribute attr,
                                 UUID id, float multiplier) {
        AttributeInstance inst = target.m_21051_(attr);
        if (inst == null) return;
        // Remove any existing modifier with this UUID before re-applying
        inst.m_22120_(id);
        // A multiplier of exactly 1.0 would add a zero modifier, so the old one is only cleared.
        if (multiplier == 1.0f) return;
        // MULTIPLY_TOTAL: the final value is multiplied by (1 + amount)
        inst.m_22118_(new AttributeModifier(id, "myspellsaddon:polymorph",
            multiplier - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private void removeModifier(LivingEntity target, Attribute attr, UUID id) {
        AttributeInstance inst = target.m_21051_(attr);
        if (inst != null) inst.m_22120_(id);
    }
}
