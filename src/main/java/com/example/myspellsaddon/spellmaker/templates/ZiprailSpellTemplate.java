/*
 * Builds a ride spell that seats the caster and carries them in a straight line to a point just
 * short of where they aim, damaging living things along the path. cast computes the end anchor and
 * the number of travel ticks, creates the seat, and starts rideTick. rideTick reschedules itself
 * one tick later until the ride ends or the caster leaves the seat, then releases the seat. One
 * hit set is shared by every tick of a ride, so each victim is damaged at most once.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ziprail (Rides): a wire runs between the caster and the targeted point and the caster is
 * hauled along it, damaging everything it passes, then is released at the far end.
 */
public class ZiprailSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "ziprail"; }
    @Override public TemplateCategory category() { return TemplateCategory.RIDES; }
    @Override public String displayName() { return "Ziprail"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(SpellSeats.seatParams("minecraft:chain", "Hanging Seat Visual"));
        out.addAll(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Wire Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 32.0F, "Wire Range"),
                ParamDef.floatParam("rideSpeed", 1.0F, "Ride Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 6.0F, "Damage to Anything on the Line"),
                ParamDef.floatParam("lineWidth", 1.0F, "Hit Width")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // If a bound spell override handles the cast, no ride happens.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 from = caster.position();
        Vec3 target = SpellMakerUtil.getTargetedPoint(level, caster, params.getFloat("range", 32.0F));
        Vec3 toTarget = target.subtract(caster.getEyePosition());
        // Distance is measured from the eye; a target under one block away ends the cast before
        // any seat or sound.
        if (toTarget.length() < 1.0) return;
        // End a short step before the targeted point, slightly lowered so the rider hangs below the wire.
        Vec3 anchor = target.subtract(toTarget.normalize().scale(0.8)).subtract(0, 0.5, 0);

        // Ticks are distance over speed, rounded up, with speed floored at 0.2 so zero or negative
        // values cannot divide by zero; 10 blocks at 1.0 gives 10 ticks, and at 0.1 the speed is
        // treated as 0.2, giving 50.
        int travelTicks = (int) Math.ceil(from.distanceTo(anchor)
                / Math.max(0.2F, params.getFloat("rideSpeed", 1.0F)));
        // The seat is given ten ticks beyond the planned travel time; a null seat aborts before
        // the sound plays.
        SpellVisualProp seat = SpellSeats.seat(level, caster, params, "minecraft:chain", travelTicks + 10);
        if (seat == null) return;

        SpellMakerUtil.playSoundId(level, from, "minecraft:block.chain.place", 1.2F, 1.4F);
        // The ride starts at step 0 with an empty hit set.
        rideTick(level, caster, params, seat, from, anchor, 0, travelTicks, new HashSet<>());
    }

    private void rideTick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp seat,
                          Vec3 from, Vec3 anchor, int step, int travelTicks, Set<LivingEntity> hit) {
        // Steps run 0..travelTicks inclusive, so there are travelTicks + 1 placements and the last
        // lands exactly on the anchor; the seat is also released early if the caster is no longer
        // on it.
        if (!SpellSeats.isSeated(seat, caster) || step > travelTicks) {
            SpellSeats.release(seat);
            return;
        }
        // Math.max(1, ...) avoids dividing by zero when travelTicks is 0, where step 0 gives t = 0
        // and the next tick ends the ride.
        double t = Math.min(1.0, (double) step / Math.max(1, travelTicks));
        Vec3 position = from.lerp(anchor, t);
        // Position one step back, clamped to the start, so at step 0 the sweep is a zero-length
        // segment at from.
        Vec3 previous = from.lerp(anchor, Math.max(0.0, (double) (step - 1) / Math.max(1, travelTicks)));
        // The seat is passed the whole-ride direction, which is the same on every tick.
        SpellSeats.place(seat, caster, position, anchor.subtract(from));

        // Hit everything along the segment travelled since the previous tick, each target once.
        String school = params.getString("school", "irons_spellbooks:lightning");
        // Both ends are raised one block so the sweep runs above the path's base height.
        for (LivingEntity victim : SpellMakerUtil.gatherAlongLine(level,
                previous.add(0, 1, 0), position.add(0, 1, 0),
                caster, params.getFloat("lineWidth", 1.0F))) {
            // Set.add returns false for a victim already hit on an earlier tick, which limits
            // damage to once per ride.
            if (hit.add(victim)) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        params.getFloat("damage", 6.0F), school, params);
            }
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:electric_spark"));
        // Every third tick a wire of particles runs 2.2 blocks up from the rider to the anchor,
        // using at least 4 points or one per whole block remaining.
        if (particle != null && step % 3 == 0) {
            SpellMakerUtil.spawnParticleLine(level, particle, position.add(0, 2.2, 0), anchor.add(0, 2.2, 0),
                    Math.max(4, (int) position.distanceTo(anchor)));
        }
        // Chain step sound every sixth tick, starting at step 0.
        if (step % 6 == 0) {
            SpellMakerUtil.playSoundId(level, position, "minecraft:block.chain.step", 0.6F, 1.6F);
        }
        DelayedTaskScheduler.schedule(
                () -> rideTick(level, caster, params, seat, from, anchor, step + 1, travelTicks, hit), 1);
    }
}
