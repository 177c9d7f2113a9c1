/*
 * Launches a volley of block-visual missiles from just in front of the caster's eyes, giving each
 * missile a target picked from entities gathered around the caster. Each missile flies in two
 * phases, and both reschedule themselves one tick at a time through DelayedTaskScheduler. In the
 * first, climbTick lets it rise straight up for climbTicks ticks. In the second, bankAndHome
 * re-aims its velocity at the target's mid-height each tick, until the missile is gone, the flight
 * limit is reached or the target fails m_6084_. Both phases detonate the missile early if the
 * caster fails m_6084_. The damage, splash radius and burst particle are handed to the projectile
 * through setImpactStats.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EyesOfTomorrowSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper limit for missileCount; cast clamps the value to 1..8.
     */
    private static final int MAX_MISSILE_COUNT = 8;
    /**
     * Upper limit for maxFlightTicks, applied when the homing phase starts.
     */
    private static final int MAX_FLIGHT_TICKS = 200;

    @Override public String id() { return "eyes_of_tomorrow"; }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override public String displayName() { return "Eyes of Tomorrow"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("missileBlockVisual", "minecraft:iron_block", "Missile Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:end_rod", "Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:explosion", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("missileCount", 6, "Missiles Launched At Once (real weapon: 6, capped at 8)"),
                ParamDef.floatParam("seekRadius", 30.0f, "Target Search Radius (\"globally across the arena\")"),
                ParamDef.floatParam("climbSpeed", 0.8f, "Straight-Up Climb Speed (blocks/tick)"),
                ParamDef.intParam("climbTicks", 10, "Ticks Spent Climbing Straight Up Before Banking"),
                ParamDef.floatParam("homingSpeed", 1.3f, "Homing Speed Once It Banks Toward Its Target"),
                ParamDef.intParam("maxFlightTicks", 100, "Max Ticks a Missile Chases Before Giving Up (capped at 200)"),
                ParamDef.floatParam("damage", 12.0f, "Damage Per Missile"),
                ParamDef.floatParam("splashRadius", 3.0f, "Per-Missile Splash Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // A missileCount of 0 gives 1, and 12 gives 8.
        int missileCount = Math.min(MAX_MISSILE_COUNT, Math.max(1, params.getInt("missileCount", 6)));
        float seekRadius = params.getFloat("seekRadius", 30.0f);
        // Launch origin: half a block in front of the caster's eyes; each missile is offset
        // slightly from it in launchMissile.
        Vec3 origin = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(0.5));
        // Candidates are gathered once, around the caster's m_20182_ position, while pickTarget
        // ranks them by distance from the launch origin.
        List<LivingEntity> candidates = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), seekRadius, caster);
        // Each missile claims the nearest unclaimed candidate; once every candidate is claimed,
        // further missiles fall back to the nearest candidate overall.
        Set<LivingEntity> chosen = new HashSet<>();
        // With three candidates and the default six missiles, missiles 0 to 2 take distinct
        // targets and missiles 3 to 5 all go to the nearest one. An empty list makes the first
        // pick null, so nothing is launched.
        for (int i = 0; i < missileCount; i++) {
            LivingEntity target = pickTarget(candidates, chosen, origin);
            if (target == null) {
                break;
            }
            // Adding a target that was already claimed leaves the set unchanged, so fallback picks
            // do not alter later choices.
            chosen.add(target);
            launchMissile(level, caster, params, origin, target, i, missileCount);
        }
    }

    /**
     * Nearest unclaimed candidate first; if all are claimed, nearest candidate overall.
     */
    private LivingEntity pickTarget(List<LivingEntity> candidates, Set<LivingEntity> alreadyChosen, Vec3 origin) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            if (alreadyChosen.contains(candidate)) {
                continue;
            }
            // Squared distance is enough for ranking and avoids a square root.
            double dist = candidate.m_20182_().m_82557_(origin);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        if (best != null) {
            return best;
        }
        // bestDist is still Double.MAX_VALUE here because the first loop found nothing, so this
        // loop takes the nearest candidate overall; the method returns null only for an empty
        // list.
        for (LivingEntity candidate : candidates) {
            double dist = candidate.m_20182_().m_82557_(origin);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    private void launchMissile(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin, LivingEntity target, int index,
                                int total) {
        // Small angular offset so the missiles of a volley don't all spawn in the same spot.
        double angle = (Math.PI * 2 * index) / Math.max(1, total);
        Vec3 spawn = origin.m_82549_(new Vec3(Math.cos(angle) * 0.3, 0, Math.sin(angle) * 0.3));

        // The climb speed is floored at 0.05, so a zero or negative value still moves the missile.
        float climbSpeed = Math.max(0.05f, params.getFloat("climbSpeed", 0.8f));
        CraftedBlockBoltProjectile missile = new CraftedBlockBoltProjectile(level, caster);
        missile.configure(params, "missileBlockVisual", "minecraft:iron_block");
        missile.setImpactStats(
            params.getFloat("damage", 12.0f),
            params.getFloat("splashRadius", 3.0f),
            SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:explosion"))
        );
        // No gravity: the flight path is driven entirely by the velocity set here and while homing.
        missile.m_20242_(true);
        ParticleOptions trail = SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:end_rod"));
        missile.setTrailParticle(trail);
        missile.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // The initial motion is straight up along (0, 1, 0) at climbSpeed, with 0 as the final
        // argument.
        missile.m_6686_(0, 1, 0, climbSpeed, 0);
        level.m_7967_(missile);

        // The climb phase starts right away at tick 0; climbTicks is floored at 1.
        climbTick(level, caster, params, missile, target, 0, Math.max(1, params.getInt("climbTicks", 10)));
    }

    /** Phase 1: let the missile climb straight up for the configured number of ticks. */
    private void climbTick(ServerLevel level, LivingEntity caster, ParamValues params, CraftedBlockBoltProjectile missile,
                            LivingEntity target, int tick, int climbTicks) {
        // Once m_213877_ is true, this missile's chain stops with no further action.
        if (missile.m_213877_()) {
            return;
        }
        if (!caster.m_6084_()) {
            missile.detonateNow(level);
            return;
        }
        // With climbTicks 10, the calls for ticks 0 to 9 each schedule the next, and the call for
        // tick 10 hands over to bankAndHome in that same tick, with maxFlightTicks clamped to
        // 1..200.
        if (tick >= climbTicks) {
            bankAndHome(level, caster, params, missile, target, 0, Math.min(MAX_FLIGHT_TICKS, Math.max(1, params.getInt(
                "maxFlightTicks", 100))));
            return;
        }
        DelayedTaskScheduler.schedule(() -> climbTick(level, caster, params, missile, target, tick + 1, climbTicks), 1);
    }

    /** Phase 2: set the velocity straight at this missile's own target every tick, until the
     *  missile is gone or the flight times out. */
    private void bankAndHome(ServerLevel level, LivingEntity caster, ParamValues params, CraftedBlockBoltProjectile missile,
                              LivingEntity target, int tick, int maxTicks) {
        if (missile.m_213877_()) {
            return;
        }
        if (!caster.m_6084_()) {
            missile.detonateNow(level);
            return;
        }
        if (tick >= maxTicks || !target.m_6084_()) {
            // Flight timed out (or target died) -- detonate wherever it is.
            missile.detonateNow(level);
            return;
        }
        float homingSpeed = Math.max(0.05f, params.getFloat("homingSpeed", 1.3f));
        Vec3 missilePos = missile.m_20182_();
        // Aim at the target's torso, not its feet.
        Vec3 targetCenter = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 toTarget = targetCenter.m_82546_(missilePos);
        // When the offset is near zero, the previous velocity is kept instead of passing a
        // vanishing vector through m_82541_.
        if (toTarget.m_82556_() > 1.0E-4) {
            // Each tick the direction is recomputed from the target's current position at
            // homingSpeed, so the missile follows a moving target with no turn limit.
            missile.m_20256_(toTarget.m_82541_().m_82490_(homingSpeed));
        }
        // With the default of 100, the missile is steered for at most 100 ticks before tick
        // reaches maxTicks and it detonates.
        DelayedTaskScheduler.schedule(() -> bankAndHome(level, caster, params, missile, target, tick + 1, maxTicks), 1);
    }
}
