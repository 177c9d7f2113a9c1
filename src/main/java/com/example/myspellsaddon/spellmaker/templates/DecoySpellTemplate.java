/*
 * Creates an ArmorStand at the caster's position, given the caster's name and equipment. Every
 * RETARGET_INTERVAL_TICKS ticks, mobs near the caster whose m_5448_ is the caster are handed the
 * stand through m_6710_. cast builds and spawns the stand, then makes the first retargetTick call
 * directly. Each retargetTick schedules the next one with the remaining time reduced by the
 * interval, and the final call runs m_146870_ on the stand.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

public class DecoySpellTemplate implements SpellMakerTemplate {
    /**
     * Used both as the delay between retarget passes and as the amount taken off remainingTicks
     * per pass, so the countdown follows the elapsed ticks.
     */
    private static final int RETARGET_INTERVAL_TICKS = 10;

    @Override public String id() { return "decoy"; }
    @Override public String displayName() { return "Decoy"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Spawn Particle"),
                ParamDef.floatParam("radius", 12f, "Aggro Redirect Radius"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)")));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float radius = values.getFloat("radius", 12f);
        // At least 1, so at least one retarget pass always runs.
        int durationTicks = Math.max(1, values.getInt("durationTicks", 200));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:cloud"));

        ArmorStand decoy = new ArmorStand(level, caster.m_20185_(), caster.m_20186_(), caster.m_20189_());
        decoy.m_6842_(true);
        decoy.m_31675_(true);
        decoy.m_6593_(caster.m_5446_());
        decoy.m_20340_(true);
        decoy.m_146922_(caster.m_146908_());
        // Every EquipmentSlot value is filled with the caster's item for that slot, passed through
        // m_41777_.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            decoy.m_8061_(slot, caster.m_6844_(slot).m_41777_());
        }
        level.m_7967_(decoy);
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, decoy.m_20185_(), decoy.m_20186_() + 1.0, decoy.m_20189_(), values, particle);
        }

        // The first pass runs immediately, in the same tick as the spawn.
        retargetTick(level, caster, decoy, radius, durationTicks);
    }

    private void retargetTick(ServerLevel level, LivingEntity caster, ArmorStand decoy, float radius, int remainingTicks) {
        // The loop ends when the countdown runs out or the stand fails m_6084_. With durationTicks
        // 200, passes run at 200, 190 and so on down to 10, twenty in all, and the call with 0
        // ends it. With 5, one pass runs and the call with -5 ends it.
        if (remainingTicks <= 0 || !decoy.m_6084_()) {
            decoy.m_146870_();
            return;
        }

        // The search box is a cube of half-width radius centered on the caster, not on the stand.
        // It is rebuilt from the caster's current position on each pass.
        AABB area = new AABB(caster.m_20185_() - radius, caster.m_20186_() - radius, caster.m_20189_() - radius,
                caster.m_20185_() + radius, caster.m_20186_() + radius, caster.m_20189_() + radius);
        // Only mobs whose m_5448_ is this exact caster object, compared by reference, are
        // redirected.
        for (Mob mob : level.m_6443_(Mob.class, area, candidate -> candidate.m_5448_() == caster)) {
            mob.m_6710_(decoy);
        }

        DelayedTaskScheduler.schedule(() -> retargetTick(level, caster, decoy, radius, remainingTicks - RETARGET_INTERVAL_TICKS), RETARGET_INTERVAL_TICKS);
    }
}
