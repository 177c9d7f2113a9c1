/*
 * Runs a shrinking ring zone as a loop that reschedules itself every tick. cast() fixes the
 * center, either at the caster's position or on the ground under the aimed enemy point, and starts
 * arenaTick at tick 0. Each call works out the safe radius from the elapsed count, draws the ring
 * every third tick, and damages entities between the ring and the outer edge on pulse ticks. It
 * then schedules itself one tick later with elapsed + 1. The loop ends once the caster is no
 * longer alive or the shrink plus hold time runs out.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Boss arena: a shrinking safe zone around a placed (or self-cast) center
 * point. Enemies outside the current safe radius but within the starting
 * radius plus a margin take damage each pulse; the safe zone contracts to
 * the final radius and is then held.
 */
public class CollapsingArenaSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "collapsing_arena"; }

    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }

    @Override public String displayName() { return "Collapsing Arena"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Arena Wall Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.boolParam("centerOnCaster", false, "Center on the Caster (otherwise the aimed point)"),
                ParamDef.floatParam("range", 16f, "Max Placement Range"),
                ParamDef.floatParam("startRadius", 16f, "Starting Arena Radius"),
                ParamDef.floatParam("endRadius", 3f, "Final Arena Radius"),
                ParamDef.floatParam("outerMargin", 6f, "How Far Outside the Starting Edge It Still Hurts"),
                ParamDef.intParam("shrinkTicks", 200, "Ticks to Shrink to the Final Radius"),
                ParamDef.intParam("holdTicks", 60, "Ticks Held at the Final Radius"),
                ParamDef.intParam("pulseIntervalTicks", 10, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damagePerPulse", 3f, "Damage Per Pulse Outside the Wall")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul_fire_flame"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The center is chosen once here and does not follow the caster afterward.
        Vec3 center = p.getBoolean("centerOnCaster", false)
                ? caster.m_20182_() : SpellMakerUtil.groundSnap(level, caster,
                DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("range", 16f)));
        // At least 1, so the shrink fraction in arenaTick never divides by zero; a negative
        // holdTicks counts as no hold. With defaults the arena lasts 200 + 60 = 260 ticks.
        int shrinkTicks = Math.max(1, p.getInt("shrinkTicks", 200));
        int totalTicks = shrinkTicks + Math.max(0, p.getInt("holdTicks", 60));

        SpellMakerUtil.playSoundId(level, center, "minecraft:block.end_portal.spawn", 0.6f, 0.7f);
        arenaTick(level, caster, p, center, 0, shrinkTicks, totalTicks);
    }

    private void arenaTick(ServerLevel level, LivingEntity caster, ParamValues p,
            Vec3 center, int elapsed, int shrinkTicks, int totalTicks) {
        // The only exit check is here, so the last call that does work has elapsed = totalTicks -
        // 1. Every radius and damage setting is read again from p on each call.
        if (!caster.m_6084_() || elapsed >= totalTicks) return;

        float startR = Math.max(1, p.getFloat("startRadius", 16f));
        // endR is kept between 0.5 and startR so the zone never grows. An endRadius above
        // startRadius leaves the arena at a fixed size.
        float endR = Math.max(0.5f, Math.min(startR, p.getFloat("endRadius", 3f)));
        // Linear shrink, with the fraction capped at 1. From 16 to 3 over 200 ticks, elapsed 100
        // gives 16 - 13 × 0.5 = 9.5, and from tick 200 onward the radius holds at 3.
        float safeR = startR + (endR - startR) * Math.min(1f, (float) elapsed / shrinkTicks);

        if (elapsed % 3 == 0) {
            ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle",
                    "minecraft:soul_fire_flame"));
            // The safe-zone ring: three rising waves along its perimeter.
            int segments = Math.max(16, (int) (safeR * 5));
            // Segments are 5 per block of radius, with a minimum of 16: a radius of 9.5 gives 47
            // and a radius of 3 gives 16. The three rings sit 0, 0.7 and 1.4 blocks above the
            // center.
            for (int wave = 0; wave < 3; wave++) {
                SpellMakerUtil.spawnParticleRing(level, particle, center.m_82520_(0, wave * 0.7, 0),
                        safeR, segments);
            }
        }

        int interval = Math.max(1, p.getInt("pulseIntervalTicks", 10));
        // Pulses fall on multiples of interval starting at 0, so the first damage lands on the
        // casting tick itself.
        if (elapsed % interval == 0) {
            float outerR = startR + Math.max(0, p.getFloat("outerMargin", 6f));
            float damage = p.getFloat("damagePerPulse", 3f);
            String school = p.getString("school", "irons_spellbooks:fire");
            // The search reaches outerR, the start radius plus the margin (22 by default). Only
            // entities whose horizontal x/z distance is strictly beyond the safe radius are hurt,
            // so height offers no protection.
            double safeSq = safeR * safeR;
            // Only the band between the safe zone and the outer margin burns.
            for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, center, outerR, caster)) {
                double dx = hit.m_20185_() - center.f_82479_, dz = hit.m_20189_() - center.f_82481_;
                if (dx * dx + dz * dz > safeSq) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, p);
                }
            }
        }

        // Each call schedules exactly one follow-up, giving one call per tick until the check at
        // the top stops the loop.
        DelayedTaskScheduler.schedule(() -> arenaTick(level, caster, p, center,
                elapsed + 1, shrinkTicks, totalTicks), 1);
    }
}
