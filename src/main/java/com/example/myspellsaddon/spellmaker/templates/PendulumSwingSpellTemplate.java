/*
 * Seats the caster on a prop and swings them along a circular arc around an anchor set ahead of
 * and above them. The anchor is pulled back to the first block in the way. cast works out the
 * anchor, the rope radius and a starting point, then hands off to swingTick. swingTick runs once
 * per scheduled tick. It adds gravity, snaps the position back onto the circle, bounces off walls,
 * moves the seat and hits fast-passed entities, then schedules itself with the new position and
 * velocity. One hit set is shared by every call, so each entity is damaged at most once per cast.
 * The chain ends by launching the caster when they leave the seat or maxTicks is reached.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellSeats;
import com.example.myspellsaddon.entity.SpellVisualProp;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The caster is seated on a rope anchored ahead and above, and swings along a
 * pendulum arc under gravity. Anyone struck while swinging fast enough takes
 * damage once per cast; when the swing time runs out or the caster leaves the
 * seat, the caster is launched with the swing's momentum.
 */
public class PendulumSwingSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "pendulum_swing"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.RIDES; }

    @Override
    public String displayName() { return "Pendulum Swing"; }

    @Override
    public List<ParamDef> params() {
        // Seat parameters come first in the list, and the swing-specific ones follow them.
        List<ParamDef> list = new ArrayList<>(SpellSeats.seatParams("minecraft:lead", "Seat Visual"));
        list.addAll(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Rope Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("anchorDistance", 6.0f, "Anchor Distance Ahead"),
                ParamDef.floatParam("anchorHeight", 7.0f, "Anchor Height"),
                ParamDef.intParam("maxSwingTicks", 80, "Max Swing Time (ticks)"),
                ParamDef.floatParam("gravity", 0.08f, "Swing Gravity"),
                ParamDef.floatParam("releaseBoost", 1.2f, "Release Momentum Multiplier"),
                ParamDef.floatParam("swingDamagePerSpeed", 12.0f, "Swing Hit Damage at Full Speed")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override handles the cast, no anchor, seat or swing is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Drops the vertical part so the anchor is placed ahead on the horizontal plane.
        Vec3 flatLook = new Vec3(caster.m_20154_().f_82479_, 0.0, caster.m_20154_().f_82481_);
        // A near-vertical view leaves a horizontal part with squared length under 1.0E-4, which
        // cannot be normalized, so the direction falls back to (0, 0, 1).
        Vec3 look = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        Vec3 anchor = caster.m_20182_()
                .m_82549_(look.m_82490_(params.getFloat("anchorDistance", 6.0f)))
                .m_82520_(0.0, params.getFloat("anchorHeight", 7.0f), 0.0);
        // Casts a block-only ray toward the anchor, ignoring fluids, so the rope cannot pass
        // through solid blocks.
        HitResult hit = level.m_45547_(new ClipContext(caster.m_146892_(), anchor,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // On a hit, the anchor sits half a block under the hit point instead of at the full
            // distance and height.
            anchor = hit.m_82450_().m_82492_(0.0, 0.5, 0.0);
        }

        // Clamped to at least one tick so a zero or negative setting still yields a single step
        // before release.
        int maxTicks = Math.max(1, params.getInt("maxSwingTicks", 80));
        // The seat lives 10 ticks longer than the swing so it is still present on the final tick;
        // a null seat ends the cast.
        SpellVisualProp seat = SpellSeats.seat(level, caster, params, "minecraft:lead", maxTicks + 10);
        if (seat == null) return;

        SpellMakerUtil.playSoundId(level, anchor, "minecraft:entity.leash_knot.place", 1.2f, 0.8f);

        // The rope length is the anchor's height above the caster minus 1.5, with a floor of 2.0.
        // An anchor 7 above gives 5.5; one only 3 above gives 1.5, raised to 2.0.
        double radius = Math.max(2.0, anchor.f_82480_ - caster.m_20186_() - 1.5);
        // The swing starts 60 degrees from vertical, on the near side of the anchor. With radius
        // 5.5 that is about 4.76 back along the look direction and 2.75 below the anchor, then one
        // more block down for the seat offset.
        double startAngle = Math.toRadians(60.0);
        Vec3 startPos = anchor
                .m_82549_(look.m_82490_(-Math.sin(startAngle) * radius))
                .m_82492_(0.0, Math.cos(startAngle) * radius, 0.0)
                .m_82492_(0.0, 1.0, 0.0);

        // Starts at tick 0 with a fresh hit set, which every later tick reuses.
        swingTick(level, caster, params, seat, anchor, radius,
                startPos, Vec3.f_82478_, new HashSet<>(), 0, maxTicks);
    }

    private void swingTick(ServerLevel level, LivingEntity caster, ParamValues params,
                           SpellVisualProp seat, Vec3 anchor, double radius,
                           Vec3 pos, Vec3 velocity, Set<LivingEntity> swingHit,
                           int tick, int maxTicks) {
        // The caster leaving the seat ends the swing early by the same release path as running out
        // of time.
        if (!SpellSeats.isSeated(seat, caster) || tick >= maxTicks) {
            SpellSeats.release(seat);
            Vec3 boosted = velocity.m_82490_(params.getFloat("releaseBoost", 1.2f));
            // Vertical launch speed is never below 0.2. With releaseBoost 1.2, a velocity of (0.5,
            // -0.3, 0) becomes (0.6, 0.2, 0).
            caster.m_20334_(boosted.f_82479_, Math.max(boosted.f_82480_, 0.2), boosted.f_82481_);
            caster.f_19864_ = true;
            caster.f_19789_ = 0;
            // A 30-tick effect at amplifier 0 with particles hidden.
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 30, 0, false, false));
            return;
        }

        // Gravity is taken off the vertical velocity before it moves the position.
        Vec3 gravityVel = velocity.m_82492_(0.0, params.getFloat("gravity", 0.08f), 0.0);
        Vec3 newPos = pos.m_82549_(gravityVel);
        // Positions are kept one block below the rope end, so the block is added back before
        // measuring from the anchor.
        Vec3 chord = newPos.m_82520_(0.0, 1.0, 0.0).m_82546_(anchor);
        // Skipped when the point is at the anchor, where the chord cannot be normalized.
        if (chord.m_82556_() > 1.0E-4) {
            Vec3 inward = chord.m_82541_();
            // Puts the point back on the circle of the rope radius, then reapplies the one-block
            // seat offset.
            newPos = anchor.m_82549_(inward.m_82490_(radius)).m_82492_(0.0, 1.0, 0.0);
            // Remove the radial part of velocity so the arc is constrained.
            gravityVel = gravityVel.m_82546_(inward.m_82490_(gravityVel.m_82526_(inward)));
        }
        // Wall collision: stay in place and bounce back at reduced speed.
        if (level.m_45547_(new ClipContext(pos.m_82520_(0.0, 0.5, 0.0), newPos.m_82520_(0.0, 0.5, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) {
            // The seat stays where it was and the velocity reverses at 30 percent, so a speed of
            // 1.0 becomes 0.3 the other way.
            newPos = pos;
            gravityVel = gravityVel.m_82490_(-0.3);
        }
        SpellSeats.place(seat, caster, newPos, gravityVel);

        // Damage applies only above speed 0.4 and scales linearly up to 1.2. Speed 0.6 gives 12 ×
        // 0.5 = 6; speed 1.5 is capped at the full 12.
        double speed = gravityVel.m_82553_();
        if (speed > 0.4) {
            float damage = (float) (params.getFloat("swingDamagePerSpeed", 12.0f) * Math.min(1.0, speed / 1.2));
            String school = params.getString("school", "irons_spellbooks:evocation");
            // Targets are gathered within 1.4 of a point 0.9 above the seat.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, newPos.m_82520_(0.0, 0.9, 0.0), 1.4, caster)) {
                // Set.add returns false for an entity already hit this cast, so a repeat pass does
                // nothing.
                if (swingHit.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                    Vec3 direction = gravityVel.m_82541_();
                    // Knockback follows the horizontal swing direction at 0.8, with a fixed 0.4
                    // upward.
                    target.m_5997_(direction.f_82479_ * 0.8, 0.4, direction.f_82481_ * 0.8);
                    target.f_19864_ = true;
                }
            }
        }

        ParticleOptions trail = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:crit"));
        // Drawn every other tick, from anchor to 1.5 above the seat, with at least 4 points
        // (radius 5.5 gives 5).
        if (tick % 2 == 0) {
            SpellMakerUtil.spawnParticleLine(level, trail, anchor, newPos.m_82520_(0, 1.5, 0), Math.max(4, (int) radius));
        }

        // Effectively final copies so the lambda can capture them.
        Vec3 nextPos = newPos;
        Vec3 nextVel = gravityVel;
        // The next step runs one tick later through the scheduler rather than as a direct
        // recursive call.
        DelayedTaskScheduler.schedule(
                () -> swingTick(level, caster, params, seat, anchor, radius, nextPos, nextVel, swingHit, tick + 1, maxTicks), 1);
    }
}
