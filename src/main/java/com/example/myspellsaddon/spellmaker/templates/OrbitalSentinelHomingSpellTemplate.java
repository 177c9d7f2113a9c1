/*
 * Runs a two-phase spell. First, a windup draws a spinning ring of particle points around the
 * caster for orbitDurationTicks ticks. Then those same points become sentinels that move toward a
 * living entity each tick, through HomingStepUtil, and deal area damage when they arrive. Both
 * phases reschedule themselves one tick apart, and either phase ends early when the caster is no
 * longer alive. Sentinels that find no target, or that arrive, drop out, and homing stops once
 * none are left or maxLifeTicks is reached.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Several "sentinel" bolts orbit the caster, then break off together and home in on a
 * living entity within acquire range using a simple per-step direction-blend step.
 */
public class OrbitalSentinelHomingSpellTemplate implements SpellMakerTemplate {

    /**
     * This constant is the upper bound of the sentinelCount clamp.
     */
    private static final int MAX_SENTINEL_COUNT = 24;

    /**
     * A sentinel is an immutable position and heading; each homing step builds new instances
     * instead of changing old ones.
     */
    private static final class Sentinel {
        final Vec3 pos;
        final Vec3 heading;
        Sentinel(Vec3 pos, Vec3 heading) {
            this.pos = pos;
            this.heading = heading;
        }
    }

    @Override public String id() { return "orbital_sentinel_homing"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Orbital Sentinel Homing"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("orbitParticle", "minecraft:end_rod", "Orbit Particle"),
                ParamDef.particleParam("homingParticle", "minecraft:electric_spark", "Homing Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("sentinelCount", 5, "Sentinel Count"),
                ParamDef.floatParam("orbitRadius", 3.0f, "Orbit Radius"),
                ParamDef.intParam("orbitDurationTicks", 30, "Orbit Windup Duration"),
                ParamDef.floatParam("acquireRange", 20f, "Homing Acquire Range"),
                ParamDef.floatParam("sentinelSpeed", 1.5f, "Sentinel Speed (Blocks/Tick)"),
                ParamDef.floatParam("turnStrength", 0.3f, "Turn Strength (0-1)"),
                ParamDef.intParam("maxLifeTicks", 50, "Max Homing Lifetime"),
                ParamDef.floatParam("sentinelDamage", 7f, "Per-Sentinel Impact Damage"),
                ParamDef.floatParam("collisionRadius", 1.3f, "Sentinel Collision Thickness")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        ParticleOptions orbitParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("orbitParticle", "minecraft:end_rod"));
        ParticleOptions homingParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("homingParticle", "minecraft:electric_spark"));
        // The count is clamped to 1–24 once at cast time, and then used for both phases.
        int sentinelCount = Math.min(MAX_SENTINEL_COUNT, Math.max(1, params.getInt("sentinelCount", 5)));
        orbitTick(level, caster, params, orbitParticle, homingParticle, 0, sentinelCount);
    }

    private void orbitTick(ServerLevel level, LivingEntity caster, ParamValues params, ParticleOptions orbitParticle,
                           ParticleOptions homingParticle, int tick, int sentinelCount) {
        // If the caster is no longer alive during the windup, no sentinels are ever launched.
        if (!caster.m_6084_()) return;
        Vec3 center = caster.m_20182_().m_82520_(0, 1.5, 0);
        double orbitRadius = params.getFloat("orbitRadius", 3.0f);

        // Orbit phase: a purely cosmetic rotating ring of particles around the caster.
        List<Vec3> orbitPositions = new ArrayList<>();
        for (int i = 0; i < sentinelCount; i++) {
            // The points are spaced evenly and the ring turns 0.3 rad per tick; 5 sentinels sit
            // 72° apart.
            double angle = (i * Math.PI * 2.0 / sentinelCount) + tick * 0.3;
            // Each point bobs within ±0.3 blocks, with a phase offset set by its index.
            Vec3 pos = center.m_82520_(Math.cos(angle) * orbitRadius, Math.sin(tick * 0.15 + i) * 0.3, Math.sin(angle) * orbitRadius);
            orbitPositions.add(pos);
            if (orbitParticle != null) {
                SpellParticles.send(level, orbitParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // The launch comes on the tick that reaches the windup length: with 30, the ring is drawn
        // on ticks 0 to 30 and the sentinels start from the positions of tick 30.
        if (tick >= Math.max(1, params.getInt("orbitDurationTicks", 30))) {
            List<Sentinel> sentinels = new ArrayList<>();
            for (Vec3 pos : orbitPositions) {
                // The starting heading points straight out from the caster's chest toward the
                // sentinel's slot.
                sentinels.add(new Sentinel(pos, pos.m_82546_(center).m_82541_()));
            }
            // Homing step 0 runs on the same tick as the launch, with no delay.
            stepSentinels(level, caster, params, sentinels, homingParticle, 0);
            return;
        }
        DelayedTaskScheduler.schedule(() -> orbitTick(level, caster, params, orbitParticle, homingParticle, tick + 1, sentinelCount), 1);
    }

    private void stepSentinels(ServerLevel level, LivingEntity caster, ParamValues params, List<Sentinel> sentinels, ParticleOptions homingParticle, int tick) {
        if (!caster.m_6084_() || sentinels.isEmpty()) return;

        double acquireRange = params.getFloat("acquireRange", 20f);
        double speed = params.getFloat("sentinelSpeed", 1.5f);
        float turnStrength = params.getFloat("turnStrength", 0.3f);
        float collisionRadius = params.getFloat("collisionRadius", 1.3f);
        List<Sentinel> surviving = new ArrayList<>();

        for (Sentinel sentinel : sentinels) {
            // The target is the first living entity, other than the caster, that the query returns
            // inside a cube reaching acquireRange in each direction from the sentinel; it is not
            // chosen by distance.
            LivingEntity target = level.m_6443_(LivingEntity.class,
                            new AABB(sentinel.pos.f_82479_ - acquireRange, sentinel.pos.f_82480_ - acquireRange, sentinel.pos.f_82481_ - acquireRange,
                                    sentinel.pos.f_82479_ + acquireRange, sentinel.pos.f_82480_ + acquireRange, sentinel.pos.f_82481_ + acquireRange),
                            e -> e != caster && e.m_6084_()).stream().findFirst().orElse(null);
            // A sentinel with no target is not carried forward, so it simply vanishes.
            if (target == null) continue;

            Vec3 targetPoint = target.m_20182_().m_82520_(0, 1.0, 0);
            // The step moves the sentinel at the given speed, blends its heading toward a point 1
            // block above the target's feet, and reports whether it has arrived.
            HomingStepUtil.Step step = HomingStepUtil.step(sentinel.pos, sentinel.heading, targetPoint, speed, turnStrength);
            Vec3 newPos = step.position;
            if (homingParticle != null) {
                SpellParticles.send(level, homingParticle, newPos.f_82479_, newPos.f_82480_, newPos.f_82481_, 6, 0.1, 0.1, 0.1, 0.01);
            }
            // On arrival, damage covers collisionRadius around the new position, and the sentinel
            // is removed.
            if (step.arrived) {
                BranchingParticleUtil.damageArea(level, caster, newPos, collisionRadius,
                        params.getFloat("sentinelDamage", 7f), params.getString("school", "irons_spellbooks:evocation"));
                continue;
            }
            // Only sentinels still in flight are passed to the next step.
            surviving.add(new Sentinel(newPos, step.heading));
        }

        int maxLifeTicks = Math.max(1, params.getInt("maxLifeTicks", 50));
        // The tick limit is checked after stepping, so with 50 the sentinels move on steps 0
        // through 50 before the rest are dropped.
        if (surviving.isEmpty() || tick >= maxLifeTicks) return;
        DelayedTaskScheduler.schedule(() -> stepSentinels(level, caster, params, surviving, homingParticle, tick + 1), 1);
    }
}
