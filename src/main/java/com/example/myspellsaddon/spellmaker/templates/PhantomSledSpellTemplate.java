/*
 * Seats the caster on a temporary visual prop and steers it tick by tick from the caster's
 * movement input and horizontal facing, ramming nearby entities while it moves fast enough. cast
 * seats the caster through SpellSeats and starts rideTick. rideTick reschedules itself each tick,
 * carrying the sled's own tracked position, a signed speed and a per-target last-hit map. Each
 * step derives the new speed from the throttle and moves along the heading plus a sideways strafe.
 * It then drops the point onto the surface below, cancels the move if the path is blocked at body
 * height, and places the sled there. The seat is released when the caster is no longer seated or
 * the duration runs out.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class PhantomSledSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "phantom_sled";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.RIDES;
    }

    @Override
    public String displayName() {
        return "Phantom Sled";
    }

    @Override
    public List<ParamDef> params() {
        // Seat parameters come first, with the boat as the default visual, followed by ride,
        // damage-over-time, particle-slot and spell-only parameters.
        List<ParamDef> defs = new ArrayList<>(SpellSeats.seatParams("minecraft:oak_boat", "Sled Visual"));
        defs.addAll(List.of(
                ParamDef.particleParam("particle",    "minecraft:snowflake",    "Trail Particle"),
                ParamDef.schoolParam("school",        "irons_spellbooks:ice",   "School"),
                ParamDef.intParam("durationTicks",    200,             "Ride Duration (ticks)"),
                ParamDef.floatParam("maxSpeed",       0.9f,            "Top Speed (blocks/tick)"),
                ParamDef.floatParam("acceleration",   0.05f,           "Acceleration"),
                ParamDef.floatParam("ramDamagePerSpeed", 14.0f,        "Ram Damage at Top Speed"),
                ParamDef.floatParam("ramKnockback",   1.0f,            "Ram Knockback")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, p)) return;

        int durationTicks = Math.max(1, p.getInt("durationTicks", 200));
        // The seat's lifetime is ten ticks longer than the ride; a null seat ends the cast before
        // any sound or ride loop.
        SpellVisualProp sled = SpellSeats.seat(world, caster, p, "minecraft:oak_boat", durationTicks + 10);
        if (sled == null) return;

        SpellMakerUtil.playSoundId(world, caster.m_20182_(), "minecraft:entity.boat.paddle_land", 1.0f, 1.2f);

        // The ride starts from the caster's position at zero speed with an empty hit map.
        rideTick(world, caster, p, sled, caster.m_20182_(), 0.0, new HashMap<>(), 0, durationTicks);
    }

    private void rideTick(ServerLevel world, LivingEntity caster, ParamValues p, SpellVisualProp sled,
                          Vec3 pos, double signedSpeed, Map<LivingEntity, Integer> lastHitTick,
                          int tick, int durationTicks) {
        // This is the only exit, and it releases the seat whether the rider left or time ran out.
        if (!SpellSeats.isSeated(sled, caster) || tick >= durationTicks) {
            SpellSeats.release(sled);
            return;
        }

        float maxSpeed = p.getFloat("maxSpeed", 0.9f);
        float acceleration = p.getFloat("acceleration", 0.05f);
        // Only the sign of the caster's f_20902_ value is used, choosing between accelerating,
        // braking and coasting.
        double throttle = caster.f_20902_;

        double speed;
        // Forward input adds acceleration up to maxSpeed, so the defaults reach 0.9 after 18
        // ticks. Reverse brakes at twice the rate down to a floor of -0.3 * maxSpeed (-0.27). No
        // input decays speed by 4% per tick, for example 0.9 to 0.864.
        if (throttle > 0) {
            speed = Math.min(maxSpeed, signedSpeed + acceleration);
        } else if (throttle < 0) {
            speed = Math.max(-maxSpeed * 0.3, signedSpeed - acceleration * 2);
        } else {
            speed = signedSpeed * 0.96;
        }

        Vec3 flat = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        Vec3 heading = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // The sideways axis is perpendicular to the heading, for example (1, 0, 0) for heading (0,
        // 0, 1), and the caster's f_20900_ value shifts the sled 0.15 blocks per tick along it.
        Vec3 right = new Vec3(heading.f_82481_, 0, -heading.f_82479_);
        Vec3 next = pos.m_82549_(heading.m_82490_(speed).m_82549_(right.m_82490_(caster.f_20900_ * 0.15)));

        // A vertical ray from 1.2 above to 3 below the target point stops on block colliders or
        // any fluid, so the sled rests on liquid surfaces. With no hit, the sled sinks 0.3 per
        // tick instead of snapping down.
        HitResult landing = world.m_45547_(new ClipContext(next.m_82520_(0, 1.2, 0), next.m_82520_(0, -3.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
        if (landing.m_6662_() != HitResult.Type.MISS) {
            next = landing.m_82450_();
        } else {
            next = next.m_82520_(0, -0.3, 0);
        }

        // The move is tested at 1.1 blocks up from the old to the new point, ignoring fluids; a
        // hit keeps the old position and zeroes the speed, so the next tick starts from rest.
        var wallCheck = world.m_45547_(new ClipContext(pos.m_82520_(0, 1.1, 0), next.m_82520_(0, 1.1, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (wallCheck.m_6662_() != HitResult.Type.MISS) {
            next = pos;
            speed = 0;
        }

        SpellSeats.place(sled, caster, next, heading);

        // Ramming only happens above 35% of top speed, which is 0.315 with the defaults.
        if (Math.abs(speed) > maxSpeed * 0.35) {
            String school = p.getString("school", "irons_spellbooks:ice");
            float ramBase = p.getFloat("ramDamagePerSpeed", 14.0f);
            // Damage scales linearly with speed relative to maxSpeed, so 0.9 deals 14 and 0.45
            // deals 7; the 0.01 floor avoids dividing by a zero top speed.
            float ramDamage = (float) (ramBase * Math.abs(speed) / Math.max(0.01, maxSpeed));
            float ramKnockback = p.getFloat("ramKnockback", 1.0f);

            Vec3 hitCenter = next.m_82520_(0, 0.6, 0);
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(world, hitCenter, 1.3, caster)) {
                Integer lastHit = lastHitTick.get(target);
                // Each target has a 15-tick cooldown measured in ride ticks, so staying in the
                // radius does not re-hit it every tick.
                if (lastHit != null && tick - lastHit < 15) continue;
                lastHitTick.put(target, tick);

                SpellMakerUtil.applyDamage(world, caster, caster, target, ramDamage, school, p);
                // Knockback also scales with the speed ratio plus a constant 0.3, giving 1.3 at
                // top speed with the defaults, and the push gets 0.35 of upward lift.
                Vec3 away = heading.m_82490_(ramKnockback * Math.abs(speed) / Math.max(0.01, maxSpeed) + 0.3);
                target.m_5997_(away.f_82479_, 0.35, away.f_82481_);
                target.f_19864_ = true;
                SpellMakerUtil.playSoundId(world, next, "minecraft:entity.player.attack.knockback", 1.0f, 0.8f);
            }
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:snowflake"));
        // The trail is emitted only on even ticks while the absolute speed exceeds 0.1.
        if (particle != null && Math.abs(speed) > 0.1 && tick % 2 == 0) {
            SpellParticles.send(world, particle, next.f_82479_, next.f_82480_ + 0.1, next.f_82481_, 3, 0.3, 0.05, 0.3, 0.02);
        }

        // The lambda needs effectively-final copies of the reassigned position and speed.
        final Vec3 advanced = next;
        final double advancedSpeed = speed;
        // The shared hit map travels with each rescheduled tick, so ram cooldowns persist for the
        // whole ride.
        DelayedTaskScheduler.schedule(() -> {
            rideTick(world, caster, p, sled, advanced, advancedSpeed, lastHitTick, tick + 1, durationTicks);
        }, 1);
    }
}
