/*
 * Runs the dart as a chain of one-tick scheduled calls: cast launches the projectile and starts
 * wanderTick, which turns the dart's velocity randomly each tick and, once the wander ticks are
 * used up, calls attemptLock. attemptLock either restarts wanderTick for another cycle, discards
 * the dart after the last cycle, or sets the shared locked flag and starts lockedFlight, which
 * re-aims the velocity at the target every tick until the target fails its check or the flight cap
 * is reached. The one-element locked array is the only state shared between this chain and the
 * entity-hit callback, and each stage returns early once the caster or the dart fails the check at
 * its top.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Wanderlust — a slow, drifting "dart". For a set number of ticks it wanders, turning
 * by a random amount each tick. It then checks the area around it; if it finds a living
 * target it snap-locks on and cuts straight for them at a higher speed, dealing a small
 * impact on contact. If it can't find anything to lock onto, it re-wanders up to a limited
 * number of cycles before giving up and burning out. The dart visual and the particles are
 * all configurable Spell Maker inputs.
 */
public class WanderlustSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceilings on the configured wander ticks, wander cycles and lock flight ticks, so
     * the chain of scheduled ticks always ends.
     */
    private static final int MAX_WANDER_TICKS = 200;
    private static final int MAX_WANDER_CYCLES = 10;
    private static final int MAX_LOCK_FLIGHT_TICKS = 200;

    @Override public String id() { return "wanderlust"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The Wanderlust"; }

    @Override
    public List<ParamDef> params() {
        // The defaults declared here are repeated as fallbacks in the getFloat and getInt calls
        // below, so keep each pair in step when changing one.
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam("dartBlockVisual", "minecraft:end_rod", "Dart Block Visual"),
            ParamDef.particleParam("dartParticle", "minecraft:end_rod", "Dart Trail Particle"),
            ParamDef.particleParam("lockParticle", "minecraft:crit", "Snap-Lock Flash Particle"),
            ParamDef.particleParam("impactParticle", "minecraft:flash", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("wanderSpeed", 0.35f, "Wander Phase Speed (blocks/tick, intentionally slow)"),
            ParamDef.floatParam("wanderDeviationDegrees", 30.0f, "Max Random Turn Per Wander Tick"),
            ParamDef.intParam("wanderTicks", 40, "Ticks Spent Wandering Before Checking for a Lock (capped at " + MAX_WANDER_TICKS + ")"),
            ParamDef.intParam("maxWanderCycles", 4, "Max Times It Re-Wanders if No Target Is Found (capped at " + MAX_WANDER_CYCLES + ")"),
            ParamDef.floatParam("lockRadius", 10.0f, "Radius to Find a Target When the Lock Check Fires"),
            ParamDef.floatParam("lockSpeed", 1.1f, "Speed After Locking On (faster than wander)"),
            ParamDef.intParam("lockMaxFlightTicks", 60, "Max Ticks to Chase After Locking Before Giving Up (capped at " + MAX_LOCK_FLIGHT_TICKS + ")"),
            ParamDef.floatParam("impactDamage", 11.0f, "Damage on Impact"),
            ParamDef.floatParam("impactRadius", 1.5f, "Small Splash Radius on Impact"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the override call returns true, the whole cast is handled elsewhere and no dart is
        // spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 baseDir = caster.m_20154_();
        // The 0.05 floor keeps a zero or negative configured speed from leaving the dart
        // motionless; wanderTick re-reads the parameter and applies the same floor every tick.
        float wanderSpeed = Math.max(0.05f, p.getFloat("wanderSpeed", 0.35f));
        // A one-element array is used because the lambda below can only capture effectively final
        // locals, yet it must see the value attemptLock writes later.
        final boolean[] locked = {false};

        CraftedBlockBoltProjectile dart = new CraftedBlockBoltProjectile(level, caster);
        dart.configure(p, "dartBlockVisual", "minecraft:end_rod");
        dart.setImpactStats(p.getFloat("impactDamage", 11.0f), p.getFloat("impactRadius", 1.5f),
            SpellMakerUtil.resolveParticle(p.getResourceLocation("impactParticle", "minecraft:flash")));
        dart.m_20242_(true);
        dart.setOnEntityHit((l, e) -> {
            // Until the dart has locked on, entity hits are skipped; afterwards the
            // default impact handling runs.
            if (!locked[0]) return true;
            return false;
        });

        // Position and starting velocity are set before the dart is added to the level, so it
        // appears at the cast origin already moving along the caster's facing.
        dart.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        dart.m_20256_(baseDir.m_82490_(wanderSpeed));
        level.m_7967_(dart);

        // The chain starts at step 0 of cycle 0, and the level's RandomSource is passed along to
        // every later step and to deviateDirection.
        wanderTick(level, caster, p, dart, baseDir, locked, 0, 0, level.f_46441_);
    }

    private void wanderTick(ServerLevel level, LivingEntity caster, ParamValues p,
                            CraftedBlockBoltProjectile dart, Vec3 heading, boolean[] locked,
                            int wanderStep, int completedCycles, RandomSource random) {
        if (!caster.m_6084_() || dart.m_213877_()) return;
        // Clamped to 1..200 and re-read each tick: a configured 0 becomes 1 and 500 becomes 200.
        int wanderTicks = Math.min(MAX_WANDER_TICKS, Math.max(1, p.getInt("wanderTicks", 40)));
        // With wanderTicks 40, steps 0 through 39 each apply one random turn, and the call at step
        // 40, about 40 ticks after the cycle began, runs the lock check instead.
        if (wanderStep >= wanderTicks) {
            // Time to stop drifting and check for something to lock onto.
            attemptLock(level, caster, p, dart, heading, locked, completedCycles, random);
            return;
        }
        float wanderSpeed = Math.max(0.05f, p.getFloat("wanderSpeed", 0.35f));
        float maxDeviation = p.getFloat("wanderDeviationDegrees", 30.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("dartParticle", "minecraft:end_rod"));

        // The new heading is derived from the previous one rather than from the cast direction, so
        // turns accumulate into a random walk.
        Vec3 newHeading = deviateDirection(heading, maxDeviation, random);
        // Only the velocity is set here; the dart's own movement carries it between these calls.
        dart.m_20256_(newHeading.m_82490_(wanderSpeed));
        if (particle != null) {
            Vec3 dartPos = dart.m_20182_();
            SpellParticles.send(level, particle,
                dartPos.f_82479_, dartPos.f_82480_, dartPos.f_82481_, 2, 0.03, 0.03, 0.03, 0.01);
        }
        // Each call schedules at most one successor one tick later, so a single cast never has two
        // wander chains running.
        DelayedTaskScheduler.schedule(() ->
            wanderTick(level, caster, p, dart, newHeading, locked, wanderStep + 1, completedCycles, random), 1);
    }

    private void attemptLock(ServerLevel level, LivingEntity caster, ParamValues p,
                             CraftedBlockBoltProjectile dart, Vec3 heading, boolean[] locked,
                             int completedCycles, RandomSource random) {
        if (!caster.m_6084_() || dart.m_213877_()) return;
        Vec3 dartPos = dart.m_20182_();
        float lockRadius = p.getFloat("lockRadius", 10.0f);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, dartPos, lockRadius, caster);

        if (target == null) {
            // Worked example with the default 4: failed checks at completedCycles 0, 1 and 2 start
            // new cycles, and at 3 the test 3 + 1 >= 4 discards the dart, giving four wander
            // cycles in all; a setting of 0 or 1 burns out after the first failed check.
            int maxWanderCycles = Math.min(MAX_WANDER_CYCLES, Math.max(1, p.getInt("maxWanderCycles", 4)));
            if (completedCycles + 1 >= maxWanderCycles) {
                dart.m_146870_(); // gave up trying to find anything to lock onto — burn out
                return;
            }
            // The next cycle starts in the same tick at step 0, keeping the last heading so the
            // path continues smoothly.
            wanderTick(level, caster, p, dart, heading, locked, 0, completedCycles + 1, random);
            return;
        }

        ParticleOptions lockParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("lockParticle", "minecraft:crit"));
        if (lockParticle != null) {
            SpellParticles.send(level, lockParticle,
                dartPos.f_82479_, dartPos.f_82480_, dartPos.f_82481_, 14, 0.2, 0.2, 0.2, 0.03);
        }
        // From here on, entity hits count as the impact — see the onEntityHit handler
        // installed in cast.
        locked[0] = true;
        // The flag is set before lockedFlight runs, so any hit from this tick onward already goes
        // to the default impact handling.
        lockedFlight(level, caster, p, dart, target, 0);
    }

    private void lockedFlight(ServerLevel level, LivingEntity caster, ParamValues p,
                              CraftedBlockBoltProjectile dart, LivingEntity target, int flightTick) {
        if (!caster.m_6084_() || dart.m_213877_()) return;
        // The flight cap is clamped to 1..200 like the wander settings; when it is reached, or the
        // target fails its check, the dart is discarded without an impact.
        if (!target.m_6084_() || flightTick >= Math.min(MAX_LOCK_FLIGHT_TICKS, Math.max(1, p.getInt("lockMaxFlightTicks", 60)))) {
            dart.m_146870_();
            return;
        }
        float lockSpeed = Math.max(0.05f, p.getFloat("lockSpeed", 1.1f));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("dartParticle", "minecraft:end_rod"));

        Vec3 dartPos = dart.m_20182_();
        // The aim point is lifted by half of the target's m_20206_ value and recomputed every
        // tick, so the dart follows a moving target.
        Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(dartPos);
        // When the dart is almost on the aim point, normalising the tiny vector would be unstable,
        // so the previous velocity is kept for that tick.
        if (toTarget.m_82556_() > 0.0001) {
            dart.m_20256_(toTarget.m_82541_().m_82490_(lockSpeed));
        }
        if (particle != null) {
            SpellParticles.send(level, particle,
                dartPos.f_82479_, dartPos.f_82480_, dartPos.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        }
        DelayedTaskScheduler.schedule(() ->
            lockedFlight(level, caster, p, dart, target, flightTick + 1), 1);
    }

    private Vec3 deviateDirection(Vec3 dir, float maxDegrees, RandomSource random) {
        // The turn angle is uniform between 0 and maxDegrees, and the spin picks which side of the
        // heading it leans toward, uniformly around the full circle.
        double turnRadians = Math.toRadians(random.m_188501_() * maxDegrees);
        double spinRadians = random.m_188501_() * Math.PI * 2.0;
        // Build a helper axis perpendicular to dir to spin the deviation around.
        Vec3 helper = Math.abs(dir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perpA = dir.m_82537_(helper).m_82541_();
        // perpA and perpB are both perpendicular to dir and to each other, so the spin angle picks
        // a direction in the plane square to the heading.
        Vec3 perpB = dir.m_82537_(perpA).m_82541_();
        Vec3 spinned = perpA.m_82490_(Math.cos(spinRadians)).m_82549_(perpB.m_82490_(Math.sin(spinRadians)));
        // For example, with maxDegrees 30 and a random value of 0.5 the new heading lies 15
        // degrees off dir, leaning toward the spun direction; the result is renormalised to unit
        // length.
        Vec3 deviated = dir.m_82490_(Math.cos(turnRadians)).m_82549_(spinned.m_82490_(Math.sin(turnRadians)));
        return deviated.m_82541_();
    }
}
