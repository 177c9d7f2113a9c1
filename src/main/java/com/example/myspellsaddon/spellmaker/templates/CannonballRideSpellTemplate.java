/*
 * Implements a ride spell: the caster is seated on a shell prop, drawn backwards over a windup,
 * then flown along a steered, gravity-affected path until it strikes a block or entity or runs out
 * of time, where a blast damages nearby living entities and throws the rider clear. cast seats the
 * prop and starts windupTick, which reschedules itself one tick at a time through
 * DelayedTaskScheduler and then hands off to flyTick, which reschedules itself until it calls
 * impact. Every scheduled step captures the same ParamValues, caster and shell; the template
 * instance itself holds no per-cast state.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CannonballRideSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on flyTick steps: flight ends in impact at step 100 even with no collision, and
     * the bound also sizes the seat duration passed in cast.
     */
    private static final int MAX_FLIGHT_TICKS = 100;

    @Override public String id() { return "cannonball_ride"; }
    @Override public TemplateCategory category() { return TemplateCategory.RIDES; }
    @Override public String displayName() { return "Cannonball Ride"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(SpellSeats.seatParams("minecraft:tnt", "Shell Visual"));
        out.addAll(List.of(
                ParamDef.particleParam("particle", "minecraft:large_smoke", "Flight Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("windupTicks", 15, "Slingshot Draw Time (ticks)"),
                ParamDef.floatParam("drawDistance", 1.5f, "Slingshot Draw Distance"),
                ParamDef.floatParam("launchSpeed", 1.6f, "Launch Speed (blocks/tick)"),
                ParamDef.floatParam("gravity", 0.03f, "Gravity Per Tick"),
                ParamDef.floatParam("steering", 0.08f, "In-Flight Steering (0-1)"),
                ParamDef.floatParam("blastRadius", 4.0f, "Impact Blast Radius"),
                ParamDef.floatParam("blastDamage", 16.0f, "Impact Blast Damage")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:large_smoke"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override reports true it has handled the cast, so nothing below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // Windup is clamped to at least 1 so the pull fraction in windupTick never divides by
        // zero.
        int windup = Math.max(1, p.getInt("windupTicks", 15));
        // The last argument is windup plus the flight cap plus a 10-tick margin, 15 + 100 + 10 =
        // 125 with defaults; a null seat aborts before any sound or scheduling.
        SpellVisualProp shell = SpellSeats.seat(level, caster, p, "minecraft:tnt",
                windup + MAX_FLIGHT_TICKS + 10);
        if (shell == null) return;

        SpellMakerUtil.playSoundId(level, caster.m_20182_(),
                "minecraft:item.crossbow.loading_middle", 1.2f, 0.6f);
        // The start position is captured once here and reused by every windup step, so the
        // draw-back is measured from where the cast began even if the caster moves.
        windupTick(level, caster, p, shell, caster.m_20182_(), 0, windup);
    }

    /** Slingshot pulled back behind the caster, then snapped. */
    private void windupTick(ServerLevel level, LivingEntity caster, ParamValues p,
                            SpellVisualProp shell, Vec3 casterPos, int tick, int windup) {
        // Each step first checks the rider is still seated; if not, the shell is released and the
        // chain ends because nothing further is scheduled.
        if (!SpellSeats.isSeated(shell, caster)) { SpellSeats.release(shell); return; }
        Vec3 look = caster.m_20154_().m_82541_();
        // When tick reaches windup the shell launches from SpellSeats.feetOf with the current look
        // direction scaled by launchSpeed, starting flight at step 0.
        if (tick >= windup) {
            SpellMakerUtil.playSoundId(level, casterPos,
                    "minecraft:entity.generic.explode", 0.8f, 1.6f);
            flyTick(level, caster, p, shell, SpellSeats.feetOf(shell, caster),
                    look.m_82490_(p.getFloat("launchSpeed", 1.6f)), 0);
            return;
        }
        // pull runs 0, 1/windup, up to (windup-1)/windup; with windup 15 and drawDistance 1.5,
        // tick 5 gives pull 1/3, so the look offset is 0.5 and the vertical term 0.2 * 1/3 is
        // about 0.067.
        double pull = (double) tick / windup;
        Vec3 pos = casterPos.m_82546_(look.m_82490_(p.getFloat("drawDistance", 1.5f) * pull))
                .m_82520_(0, 0.2 * pull, 0);
        SpellSeats.place(shell, caster, pos, look);
        // Each step queues the next one tick later with tick + 1, so the draw lasts windup ticks
        // before the launch step.
        DelayedTaskScheduler.schedule(
                () -> windupTick(level, caster, p, shell, casterPos, tick + 1, windup), 1);
    }

    /** Ballistic arc with light in-flight steering toward the caster's aim. */
    private void flyTick(ServerLevel level, LivingEntity caster, ParamValues p,
                         SpellVisualProp shell, Vec3 pos, Vec3 velocity, int ticks) {
        // Losing the seat mid-flight releases the shell and applies the same 40-tick effect impact
        // uses, but no blast or damage happens.
        if (!SpellSeats.isSeated(shell, caster)) {
            SpellSeats.release(shell);
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, false, false));
            return;
        }
        // Steering is clamped to the 0 to 1 range before being combined with the current aim, so
        // out-of-range parameter values cannot overshoot.
        float steering = Math.max(0.0f, Math.min(1.0f, p.getFloat("steering", 0.08f)));
        // Speed is measured before the direction is adjusted and reapplied after it, so steering
        // changes heading rather than pace; gravity is taken off afterwards.
        double speed = velocity.m_82553_();
        Vec3 aim = caster.m_20154_().m_82541_();
        Vec3 steered = velocity.m_82541_().m_165921_(aim, steering).m_82541_().m_82490_(speed)
                .m_82492_(0, p.getFloat("gravity", 0.03f), 0);
        Vec3 next = pos.m_82549_(steered);

        // The block ray and the entity sweep are both raised 0.9 above pos and next, testing
        // contact around the rider's body rather than at the placement points.
        HitResult hit = level.m_45547_(new ClipContext(pos.m_82520_(0, 0.9, 0), next.m_82520_(0, 0.9, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A block hit or any entity gathered within 0.8 of the raised segment counts as a strike.
        boolean struck = hit.m_6662_() != HitResult.Type.MISS
                || !SpellMakerUtil.gatherAlongLine(level, pos.m_82520_(0, 0.9, 0), next.m_82520_(0, 0.9, 0),
                        caster, 0.8).isEmpty();
        // Impact lands at the block hit point when there was one, otherwise at the raised next
        // point, which also covers the timeout with no collision.
        if (ticks >= MAX_FLIGHT_TICKS || struck) {
            impact(level, caster, p, shell,
                    hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_()
                            : next.m_82520_(0, 0.9, 0), steered);
            return;
        }
        SpellSeats.place(shell, caster, next, steered);
        // The trail particle is resolved each tick; if it resolves to null the trail is skipped
        // but flight continues.
        ParticleOptions trail = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:large_smoke"));
        if (trail != null) SpellParticles.send(level, trail, next.f_82479_,
                next.f_82480_ + 0.6, next.f_82481_, 2, 0.15, 0.15, 0.15, 0.0);
        DelayedTaskScheduler.schedule(
                () -> flyTick(level, caster, p, shell, next, steered, ticks + 1), 1);
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues p,
                        SpellVisualProp shell, Vec3 at, Vec3 velocity) {
        // Releasing first ends the ride before damage and the rider's knockback are applied.
        SpellSeats.release(shell);
        String school = p.getString("school", "irons_spellbooks:fire");
        float radius = p.getFloat("blastRadius", 4.0f);
        // Each living entity gathered in blastRadius around the impact point takes blastDamage
        // once, with the caster passed for both source arguments.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, at, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    p.getFloat("blastDamage", 16.0f), school, p);
        }
        // Bounce the rider back and up off the blast, with a cushioned landing.
        Vec3 launch = velocity.m_82556_() < 0.0001 ? Vec3.f_82478_
                : velocity.m_82541_().m_82490_(-0.6);
        // Vertical motion is fixed at 0.7 while the horizontal part comes from launch; a velocity
        // with squared length under 0.0001 gives no horizontal push instead of normalizing a
        // near-zero vector.
        caster.m_20334_(launch.f_82479_, 0.7, launch.f_82481_);
        caster.f_19864_ = true;
        caster.f_19789_ = 0f;
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, false, false));

        // One fixed particle marks the blast centre, then the configurable burst reuses the trail
        // particle id.
        SpellParticles.send(level, ParticleTypes.f_123812_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        ParticleOptions burst = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:large_smoke"));
        if (burst != null) SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, p, burst);
        SpellMakerUtil.playSoundId(level, at, "minecraft:entity.generic.explode", 2.0f, 0.8f);
    }
}
