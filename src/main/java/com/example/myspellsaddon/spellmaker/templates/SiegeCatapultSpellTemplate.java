/*
 * Places a catapult prop at the caster's position and then, once per tick for its lifetime,
 * launches living entities standing on it along a gravity arc to a ground-snapped target point.
 * padTick reschedules itself every tick through DelayedTaskScheduler. It shares one cooldown map
 * across all of its calls for the cast, and it calls launch for each eligible entity. launch seats
 * the rider on a SpellSeats prop, solves the starting velocity and hands off to flyTick. flyTick
 * moves the seat one step per tick and calls land when the flight ends. land damages the rider
 * only if it is an Enemy, then damages and knocks back Enemy entities around the landing point.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellSeats;
import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

/** Ride template: places a catapult visual at the caster's feet that sits
 *  there for a duration and launches anything standing on it (enemies only
 *  when {@code launchEnemies} is set) in an arc to the targeted point, with
 *  a per-entity cooldown between launches. The landing sends out a
 *  shockwave that damages and knocks back nearby enemies.
 *
 *  Reuses {@link com.example.myspellsaddon.entity.SpellSeats} so an entity
 *  lifted by the catapult actually rides the visual in flight. */
public class SiegeCatapultSpellTemplate implements SpellMakerTemplate {
    /**
     * The same constant is subtracted each tick in flyTick and used in launch's velocity formula,
     * so the arc ends where launch aimed it.
     */
    private static final double GRAVITY = 0.06;

    @Override
    public String id() {
        return "siege_catapult";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.RIDES;
    }

    @Override
    public String displayName() {
        return "Siege Catapult";
    }

    @Override
    public List<ParamDef> params() {
        // The seat params come first, then this template's own defs, then the shared DoT,
        // particle-slot and spell-only defs.
        List<ParamDef> defs = new ArrayList<>(SpellSeats.seatParams("minecraft:hay_block", "Flying Seat Visual"));
        defs.addAll(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:piston", "Catapult Visual"),
            ParamDef.particleParam("particle", "minecraft:cloud", "Flight Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 40f, "Max Launch Distance"),
            ParamDef.intParam("catapultDurationTicks", 300, "Catapult Lifetime (ticks)"),
            ParamDef.intParam("flightTicks", 40, "Flight Time (ticks)"),
            ParamDef.boolParam("launchEnemies", false, "Also Launch Enemies"),
            ParamDef.floatParam("enemyLandingDamage", 10f, "Landing Damage for Launched Enemies"),
            ParamDef.floatParam("shockwaveRadius", 3.0f, "Landing Shockwave Radius"),
            ParamDef.floatParam("shockwaveDamage", 4f, "Landing Shockwave Damage")
        ));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The pad position is fixed at the caster's position at cast time. It does not follow the
        // caster afterwards.
        Vec3 catapultPos = caster.m_20182_();
        Vec3 launchTarget = SpellMakerUtil.groundSnap(
            level, caster, SpellMakerUtil.getTargetedPoint(level, caster, params.getFloat("range", 40f)));
        // The lifetime is floored at 1. The prop is spawned with five extra ticks, so it is still
        // there when padTick removes it on the final call.
        int totalTicks = Math.max(1, params.getInt("catapultDurationTicks", 300));
        SpellVisualProp catapult = SpellVisualProp.spawn(level, catapultPos.m_82520_(0, 0.3, 0), params, "mainVisual", "minecraft:piston", totalTicks + 5);
        SpellMakerUtil.playSoundId(level, catapultPos, "minecraft:block.piston.contract", 1f, 0.6f);
        // The map is keyed by entity UUID and holds the game time before which that entity may not
        // be launched again. It is shared by every padTick call of this one cast.
        Map<UUID, Long> cooldowns = new HashMap<>();
        padTick(level, caster, params, catapult, catapultPos, launchTarget, cooldowns, 0, totalTicks);
    }

    private void padTick(ServerLevel level, LivingEntity caster, ParamValues params,
                         SpellVisualProp catapult, Vec3 catapultPos, Vec3 launchTarget,
                         Map<UUID, Long> cooldowns, int elapsed, int totalTicks) {
        // The loop ends when m_6084_ is false for the caster or when the lifetime is used up.
        // Returning here without rescheduling is what stops the tick chain, after m_146870_ is
        // called on the prop.
        if (!caster.m_6084_() || elapsed >= totalTicks) {
            catapult.m_146870_();
            return;
        }
        // Rings appear at the pad and at the landing point on elapsed 0, 4, 8 and so on.
        if (elapsed % 4 == 0) {
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123810_, catapultPos, 1.0, 10);
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123810_, launchTarget, 1.5, 12);
        }
        // No launches happen until elapsed reaches 21, so the first 21 ticks only show the rings.
        if (elapsed > 20) {
            long gameTime = level.m_46467_();
            boolean launchEnemies = params.getBoolean("launchEnemies", false);
            // The search is centered 0.5 above the pad with radius 1.0. The exclusion is null, so
            // the caster can be launched too.
            List<LivingEntity> onPad = SpellMakerUtil.gatherInRadius(level, catapultPos.m_82520_(0, 0.5, 0), 1.0, null);
            for (LivingEntity mount : onPad) {
                if (mount.m_20159_()) continue;
                if (!launchEnemies && mount instanceof Enemy) continue;
                Long last = cooldowns.get(mount.m_20148_());
                // Cooldown example: an entity launched at game time 1000 stores 1040. It is
                // skipped while the stored time is greater than the current time, so it can launch
                // again at 1040.
                if (last != null && last > gameTime) continue;
                // The cooldown is written before launch, so an entity whose seat comes back null
                // still waits 40 ticks.
                cooldowns.put(mount.m_20148_(), gameTime + 40);
                launch(level, caster, params, mount, catapultPos, launchTarget);
            }
        }
        // Each call schedules the next one a tick later with elapsed plus one. This recursion is
        // the only thing that drives the pad.
        DelayedTaskScheduler.schedule(
            () -> padTick(level, caster, params, catapult, catapultPos, launchTarget, cooldowns, elapsed + 1, totalTicks), 1);
    }

    private void launch(ServerLevel level, LivingEntity caster, ParamValues params,
                        LivingEntity rider, Vec3 start, Vec3 end) {
        // Flight time is floored at 5 ticks. The seat lives 10 ticks longer than the flight so it
        // outlasts the final flyTick.
        int flightTicks = Math.max(5, params.getInt("flightTicks", 40));
        SpellVisualProp seat = SpellSeats.seat(level, rider, params, "minecraft:hay_block", flightTicks + 10);
        if (seat == null) return;
        // The first move uses the starting velocity, and GRAVITY is removed after each move. After
        // T moves the vertical offset is therefore T*vy - GRAVITY*T*(T-1)/2, and vy solves that
        // for the end height. Example: T=40 on level ground gives vy = 0.5*0.06*40*39/40 = 1.17. A
        // 40-block horizontal distance moves 1 block per tick, and the velocity turns downward
        // after about 20 ticks.
        double vx = (end.f_82479_ - start.f_82479_) / flightTicks;
        double vz = (end.f_82481_ - start.f_82481_) / flightTicks;
        double vy = (end.f_82480_ - start.f_82480_ + 0.5 * GRAVITY * flightTicks * (flightTicks - 1)) / flightTicks;
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.firework_rocket.launch", 1.2f, 0.7f);
        flyTick(level, caster, params, seat, rider, start, new Vec3(vx, vy, vz), end, 0, flightTicks);
    }

    private void flyTick(ServerLevel level, LivingEntity caster, ParamValues params,
                         SpellVisualProp seat, LivingEntity rider, Vec3 pos, Vec3 velocity,
                         Vec3 end, int tick, int totalTicks) {
        // If the rider is no longer seated, the seat is released and the flight ends with no
        // landing damage or shockwave.
        if (!SpellSeats.isSeated(seat, rider)) {
            SpellSeats.release(seat);
            return;
        }
        // After the last step the rider is set exactly on end through m_6021_, whatever
        // floating-point drift has built up, and then land runs.
        if (tick >= totalTicks) {
            SpellSeats.release(seat);
            rider.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
            land(level, caster, params, rider, end);
            return;
        }
        // The seat is placed at the new position with the current velocity. Trail particles spawn
        // every other tick, 0.5 above that position.
        Vec3 nextPos = pos.m_82549_(velocity);
        SpellSeats.place(seat, rider, nextPos, velocity);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:cloud"));
        if (particle != null && tick % 2 == 0) {
            SpellParticles.send(level, particle, nextPos.f_82479_, nextPos.f_82480_ + 0.5, nextPos.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
        }
        // Gravity is applied after the move. This order matches the formula in launch, and
        // swapping it would make every arc land short and low.
        Vec3 nextVel = velocity.m_82492_(0, GRAVITY, 0);
        DelayedTaskScheduler.schedule(
            () -> flyTick(level, caster, params, seat, rider, nextPos, nextVel, end, tick + 1, totalTicks), 1);
    }

    private void land(ServerLevel level, LivingEntity caster, ParamValues params,
                      LivingEntity rider, Vec3 landing) {
        rider.f_19789_ = 0f;
        // The school is read once and used for both the rider damage and the shockwave damage.
        String school = params.getString("school", "irons_spellbooks:evocation");
        // only enemies near the landing point take any landing shockwave —
        // the lifted rider itself only takes damage if it was an enemy
        if (rider instanceof Enemy) {
            SpellMakerUtil.applyDamage(level, caster, caster, rider,
                params.getFloat("enemyLandingDamage", 10f), school, params);
        }
        // The caster is excluded by the call and the rider by the check below. Only Enemy entities
        // in the radius take damage or knockback.
        List<LivingEntity> shock = SpellMakerUtil.gatherInRadius(level, landing,
            params.getFloat("shockwaveRadius", 3.0f), caster);
        for (LivingEntity hit : shock) {
            if (hit == rider) continue;
            if (hit instanceof Enemy) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit,
                    params.getFloat("shockwaveDamage", 4f), school, params);
                Vec3 away = hit.m_20182_().m_82546_(landing);
                // Offsets whose m_165925_ value is at most 1.0E-4 skip the knockback, which avoids
                // normalizing a near-zero vector. Otherwise the offset is flattened, normalized
                // and scaled to 0.7, with 0.35 passed as the middle argument. Example: an entity 2
                // blocks along the first axis gets (0.7, 0.35, 0).
                if (away.m_165925_() > 1.0E-4) {
                    Vec3 knock = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_().m_82490_(0.7);
                    hit.m_5997_(knock.f_82479_, 0.35, knock.f_82481_);
                    hit.f_19864_ = true;
                }
            }
        }
        // The landing burst and sound play even when no entity is hit.
        SpellParticles.send(level, ParticleTypes.f_123759_,
            landing.f_82479_, landing.f_82480_ + 0.2, landing.f_82481_, 20, 0.8, 0.1, 0.8, 0.05);
        SpellMakerUtil.playSoundId(level, landing, "minecraft:entity.generic.big_fall", 1f, 0.8f);
    }
}
