/*
 * Runs a self-rescheduling simulation of several small vortices around a point near the caster's
 * target. cast places the twisters at random around that center, then starts tick, which runs once
 * per scheduled step until the duration ends or the caster check fails. On each tick, every live
 * twister moves toward a random roaming point, draws its particle rings, and pushes nearby living
 * entities toward itself and upward, with damage on interval ticks. Twisters that come close can
 * absorb one another, giving the survivor a temporary multiplier. The mutable TwisterState list is
 * shared by every tick in the chain and exists only inside it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
 * "Twister Swarm" — an advanced, stateful spell.
 *
 * N mini-twisters are conjured around a target point. Each wanders around the
 * cast center, and any entity that drifts close gets pulled in and lifted —
 * with a damage tick at a fixed interval while caught. When two twisters come
 * within the merge radius, one absorbs the other and pulls and hits harder
 * for a limited time.
 */
public class TwisterSwarmSpellTemplate implements SpellMakerTemplate {

    /**
     * Per-twister state that the tick chain mutates in place; a dead twister is skipped for the
     * rest of the swarm.
     */
    private static final class TwisterState {
        Vec3 pos;
        Vec3 wanderTarget;
        boolean alive = true;
        boolean merged = false;
        /**
         * Counts down once per tick while merged; the merged flag clears when it reaches 0.
         */
        int mergedTicksLeft = 0;
    }

    @Override public String id() { return "twister_swarm"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Twister Swarm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("vortexParticle", "minecraft:cloud", "Vortex Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:wind", "School"),
                ParamDef.intParam("twisterCount", 4, "Number of Mini Twisters"),
                ParamDef.floatParam("spawnRadius", 5.0F, "Initial Spawn Spread"),
                ParamDef.floatParam("targetDistance", 8.0F, "Max Cast Distance"),
                ParamDef.intParam("swarmDurationTicks", 160, "Total Swarm Duration"),
                ParamDef.floatParam("wanderSpeed", 0.06F, "Twister Movement Speed"),
                ParamDef.floatParam("wanderRadius", 6.0F, "Max Distance From Cast Center"),
                ParamDef.floatParam("pullRadius", 3.0F, "Pull-In Radius"),
                ParamDef.floatParam("pullStrength", 0.12F, "Pull Strength"),
                ParamDef.floatParam("liftStrength", 0.08F, "Upward Lift While Caught"),
                ParamDef.floatParam("tickDamage", 1.0F, "Damage Per Tick While Caught"),
                ParamDef.intParam("damageTickInterval", 10, "Damage Tick Rate"),
                ParamDef.boolParam("mergeOnCollision", true, "Twisters Merge When They Touch"),
                ParamDef.floatParam("mergeRadius", 1.5F, "Distance Counted as Collision"),
                ParamDef.intParam("mergedDurationTicks", 60, "How Long Merged Twister Lasts Before Splitting"),
                ParamDef.floatParam("mergedSizeMultiplier", 1.8F, "Size/Pull/Damage Multiplier While Merged"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // At least one twister is always created, even for zero or negative counts.
        int count = Math.max(1, values.getInt("twisterCount", 4));
        float spawnRadius = values.getFloat("spawnRadius", 5.0F);

        // The swarm center is fixed for the whole spell; later wander targets are chosen around
        // this point.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(
                level, caster, values.getFloat("targetDistance", 8.0F));

        List<TwisterState> twisters = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The angle and the distance are drawn uniformly, so spawns cluster toward the center
            // rather than spreading evenly over the disc.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = level.f_46441_.m_188500_() * spawnRadius;
            TwisterState twister = new TwisterState();
            twister.pos = center.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            twister.wanderTarget = pickWanderTarget(level, center, values.getFloat("wanderRadius", 6.0F));
            twisters.add(twister);
        }

        // The duration floor of 1 makes sure at least one tick runs.
        tick(level, caster, values, center, twisters, 0, Math.max(1, values.getInt("swarmDurationTicks", 160)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 center, List<TwisterState> twisters, int elapsed, int totalTicks) {
        if (!caster.m_6084_() || elapsed >= totalTicks) return;

        // All settings are read again on every tick, so any change to values during the swarm
        // takes effect on the next tick.
        float wanderSpeed = values.getFloat("wanderSpeed", 0.06F);
        float wanderRadius = values.getFloat("wanderRadius", 6.0F);
        float pullRadius = values.getFloat("pullRadius", 3.0F);
        float pullStrength = values.getFloat("pullStrength", 0.12F);
        float liftStrength = values.getFloat("liftStrength", 0.08F);
        float tickDamage = values.getFloat("tickDamage", 1.0F);
        int damageTickInterval = Math.max(1, values.getInt("damageTickInterval", 10));
        boolean mergeOnCollision = values.getBoolean("mergeOnCollision", true);
        float mergeRadius = values.getFloat("mergeRadius", 1.5F);
        int mergedDuration = Math.max(1, values.getInt("mergedDurationTicks", 60));
        float mergedMultiplier = values.getFloat("mergedSizeMultiplier", 1.8F);
        String school = values.getString("school", "irons_spellbooks:wind");

        ParticleOptions vortex = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("vortexParticle", "minecraft:cloud"));

        // Elapsed starts at 0, so damage lands on the first tick; with interval 10 and duration
        // 160, damage ticks fall on 0, 10, …, 150, which is 16 in total.
        boolean damageTickNow = (elapsed % damageTickInterval) == 0;

        for (TwisterState twister : twisters) {
            if (!twister.alive) continue;

            // Wander toward a roaming target, picking a new one on arrival.
            if (twister.wanderTarget == null || twister.pos.m_82554_(twister.wanderTarget) < 0.5) {
                twister.wanderTarget = pickWanderTarget(level, center, wanderRadius);
            }
            Vec3 toTarget = twister.wanderTarget.m_82546_(twister.pos);
            // Each tick moves the twister wanderSpeed toward its target (0.06 by default); the
            // check skips a step when it is already on top of the target.
            if (toTarget.m_82556_() > 0.0001) {
                twister.pos = twister.pos.m_82549_(toTarget.m_82541_().m_82490_(wanderSpeed));
            }

            // A merged twister multiplies its ring size, pull radius, pull, lift and damage; at
            // 1.8 a pull radius of 3 becomes 5.4.
            float scale = twister.merged ? mergedMultiplier : 1.0F;
            drawVortex(level, twister.pos, scale, elapsed, vortex);

            // Pull-in acts on whatever is in range right now, every tick.
            float scaledRadius = pullRadius * scale;
            // The catch area is a box, not a sphere: ±scaledRadius horizontally, and from 2 below
            // to 4 above the twister.
            AABB box = new AABB(
                    twister.pos.f_82479_ - scaledRadius, twister.pos.f_82480_ - 2, twister.pos.f_82481_ - scaledRadius,
                    twister.pos.f_82479_ + scaledRadius, twister.pos.f_82480_ + 4, twister.pos.f_82481_ + scaledRadius);
            List<LivingEntity> caught = level.m_6443_(LivingEntity.class, box,
                    e -> e != caster && e.m_6084_());
            for (LivingEntity entity : caught) {
                Vec3 toCenter = twister.pos.m_82546_(entity.m_20182_());
                // An entity within 0.1 of the twister is skipped, which avoids normalizing a
                // near-zero vector.
                if (toCenter.m_82553_() < 0.1) continue;

                Vec3 pull = toCenter.m_82541_().m_82490_(pullStrength * scale);
                // Only the horizontal components of the pull are added; the vertical change is
                // always liftStrength × scale, so a caught entity rises even when it sits above
                // the twister.
                entity.m_20256_(entity.m_20184_().m_82520_(pull.f_82479_, liftStrength * scale, pull.f_82481_));
                entity.f_19864_ = true;

                // An entity inside two overlapping twisters on a damage tick is damaged once by
                // each of them.
                if (damageTickNow) {
                    SpellMakerUtil.applyDamage(level, caster, caster, entity,
                            tickDamage * scale, school, values);
                }
            }

            // Merge countdown decay — when it runs out this twister returns
            // to normal strength.
            if (twister.merged) {
                // A merged twister runs its countdown but never absorbs another; when the
                // countdown ends only its own flag clears, and the twister it absorbed stays dead.
                if (--twister.mergedTicksLeft <= 0) {
                    twister.merged = false;
                }
                continue;
            }

            // Collision merge — the first other twister within mergeRadius
            // is consumed into this one.
            if (mergeOnCollision) {
                for (TwisterState other : twisters) {
                    // Dead twisters and merged twisters cannot be absorbed.
                    if (other == twister || !other.alive || other.merged) continue;
                    if (twister.pos.m_82554_(other.pos) <= mergeRadius) {
                        // The absorbed twister is marked dead at once, so later iterations of this
                        // same tick skip it.
                        other.alive = false;
                        twister.merged = true;
                        twister.mergedTicksLeft = mergedDuration;
                        break;
                    }
                }
            }
        }

        // The same list and center are handed to the next tick, one step later.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, values, center, twisters, elapsed + 1, totalTicks), 1);
    }

    /**
     * Returns a point at the center's height in a random direction, at a uniformly drawn distance
     * below wanderRadius.
     */
    private Vec3 pickWanderTarget(ServerLevel level, Vec3 center, float wanderRadius) {
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double dist = level.f_46441_.m_188500_() * wanderRadius;
        return center.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
    }

    /**
     * Draws 8 points spaced π/4 apart on two rings of radius 0.5 × scale; nothing is drawn when
     * the particle is null.
     */
    private void drawVortex(ServerLevel level, Vec3 center, float scale, int tick, ParticleOptions particle) {
        if (particle == null) return;
        int ringPoints = 8;
        double radius = 0.5 * scale;
        // The rings turn 20 degrees per tick, which completes a full turn every 18 ticks.
        double spin = Math.toRadians(tick * 20.0);
        // Each point draws a particle on both the lower and the upper ring.
        for (int p = 0; p < ringPoints; p++) {
            double a = (Math.PI / 4) * p + spin;
            double x = center.f_82479_ + Math.cos(a) * radius;
            double z = center.f_82481_ + Math.sin(a) * radius;
            SpellParticles.send(level, particle, x, center.f_82480_ + 0.2, z, 1, 0.0, 0.0, 0.0, 0.0);
            // The upper ring sits 1.2 × scale above the twister, so a merged twister at 1.8 draws
            // it about 2.16 up.
            SpellParticles.send(level, particle, x, center.f_82480_ + 1.2 * scale, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
