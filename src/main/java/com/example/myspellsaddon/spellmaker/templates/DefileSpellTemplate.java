/*
 * Places a ground pool near a point chosen by DrawnSpellUtil. The pool pulses damage at a set
 * interval and widens whenever a pulse hits something, until its duration ends or the caster fails
 * m_6084_. cast fixes the center and starting radius, then makes the first poolTick call. Each
 * poolTick draws particles, may pulse, and then schedules the next tick with age + 1. The radius
 * is the only value that changes between ticks, and it is carried forward only as an argument of
 * the next scheduled call.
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

public class DefileSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "defile"; }
    @Override public String displayName() { return "Defile"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:squid_ink", "Pool Particle"),
                ParamDef.particleParam("edgeParticle", "minecraft:soul_fire_flame", "Pool Edge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 14f, "Max Placement Range"),
                ParamDef.floatParam("startRadius", 1.5f, "Starting Radius"),
                ParamDef.floatParam("growthPerHit", 0.3f, "Radius Gained Per Entity Hit"),
                ParamDef.floatParam("maxRadius", 10f, "Max Radius"),
                ParamDef.intParam("durationTicks", 240, "Pool Duration (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 10, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damagePerPulse", 3f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = SpellMakerUtil.groundSnap(level, caster,
                DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("range", 14f)));
        // The starting radius has a floor of 0.5 and the duration a floor of 1 tick.
        float startRadius = Math.max(0.5f, values.getFloat("startRadius", 1.5f));
        int durationTicks = Math.max(1, values.getInt("durationTicks", 240));
        poolTick(level, caster, values, center, startRadius, 0, durationTicks);
    }

    private void poolTick(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 center, float radius, int age, int durationTicks) {
        // Returning here skips the particles, the damage and the reschedule, which ends the pool.
        if (!caster.m_6084_() || age >= durationTicks) return;

        float radiusNow = radius;
        // Visuals refresh on every third tick and use the radius from before this tick's growth.
        if (age % 3 == 0) {
            ParticleOptions edge = SpellMakerUtil.resolveParticle(values.getResourceLocation("edgeParticle", "minecraft:soul_fire_flame"));
            // The ring's point count scales with radius. Radius 1.5 gives 10 (10.5 is truncated to
            // 10, which meets the floor of 10), and radius 4 gives 28.
            SpellMakerUtil.spawnParticleRing(level, edge, center, radius, Math.max(10, (int) (radius * 7)));
            ParticleOptions fill = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:squid_ink"));
            if (fill != null) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                // Taking the square root of a uniform draw spreads the fill burst evenly over the
                // disk's area instead of bunching it near the center.
                double spread = Math.sqrt(level.f_46441_.m_188500_()) * radius;
                SpellMakerUtil.sendParticleBurst(level,
                        center.f_82479_ + Math.cos(angle) * spread, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle) * spread,
                        values, fill);
            }
        }

        // Age 0 always passes this modulo test, so the first pulse lands on the first tick. The
        // interval has a floor of 1.
        if (age % Math.max(1, values.getInt("pulseIntervalTicks", 10)) == 0) {
            float damage = values.getFloat("damagePerPulse", 3f);
            String school = values.getString("school", "irons_spellbooks:eldritch");
            // Targets are gathered with the pre-growth radius, so growth from this pulse only
            // affects later ticks.
            List<LivingEntity> hit = SpellMakerUtil.gatherInRadius(level, center, radius, caster);
            for (LivingEntity target : hit) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
            if (!hit.isEmpty()) {
                // The cap is at least the current radius, so a maxRadius below it freezes growth
                // instead of shrinking the pool.
                float cap = Math.max(radius, values.getFloat("maxRadius", 10f));
                // Growth scales with the number of entities hit. Radius 1.5 with 3 hits and growth
                // 0.3 becomes 2.4, as long as that stays under the cap.
                radiusNow = Math.min(cap, radius + values.getFloat("growthPerHit", 0.3f) * hit.size());
                // The heartbeat plays only when the radius actually grew, not when it was already
                // at the cap.
                if (radiusNow > radius) {
                    SpellMakerUtil.playSoundId(level, center, "minecraft:entity.warden.heartbeat", 0.8f, 0.8f);
                }
            }
        }

        // A separate local is needed because radiusNow is reassigned above, and a Java lambda can
        // only capture effectively final locals.
        float capturedRadius = radiusNow;
        DelayedTaskScheduler.schedule(() -> poolTick(level, caster, values, center, capturedRadius, age + 1, durationTicks), 1);
    }
}
