/*
 * Seats the creatures closest to the caster, spreads them at equal angles on a ring, and spins
 * that ring once per tick. spinTick reschedules itself through DelayedTaskScheduler, carrying
 * forward the angle, the elapsed count and the shared riders list. The angular step grows as the
 * ride progresses, and each time the angle crosses a multiple of 2π every current rider takes
 * damage. When time runs out, the caster's m_6084_ is false, or no riders remain, release frees
 * each remaining seat and pushes its rider outward and along the spin. Phases are fixed at cast
 * and do not change if riders leave.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Seats the nearest creatures on a rising, spinning ring around the caster,
 * damages the riders on every full lap, then flings them off when the ride
 * winds down.
 */
public class CarouselSeatsSpellTemplate implements SpellMakerTemplate {

    /**
     * maxRiders is clamped into 1..MAX_RIDERS, so 15 becomes 10.
     */
    private static final int MAX_RIDERS = 10;

    @Override public String id() { return "carousel_seats"; }
    @Override public TemplateCategory category() { return TemplateCategory.RIDES; }
    @Override public String displayName() { return "Carousel Seats"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(SpellSeats.seatParams("minecraft:saddle", "Seat Visual"));
        list.addAll(List.of(
                ParamDef.particleParam("particle", "minecraft:enchant", "Carousel Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("grabRadius", 8f, "Grab Radius"),
                ParamDef.intParam("maxRiders", 6, "Max Riders (capped at " + MAX_RIDERS + ")"),
                ParamDef.floatParam("orbitRadius", 4f, "Carousel Radius"),
                ParamDef.floatParam("riseHeight", 2.5f, "How High It Rises"),
                ParamDef.intParam("spinTicks", 80, "Ride Duration (ticks)"),
                ParamDef.floatParam("damagePerLap", 3f, "Damage Per Lap"),
                ParamDef.floatParam("flingStrength", 1.4f, "Release Fling Strength")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchant"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    /**
     * phase is the rider's fixed angular offset, added to the shared spin angle on each tick and
     * again at release.
     */
    private record Rider(LivingEntity entity, SpellVisualProp seat, double phase) {}

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(),
                values.getFloat("grabRadius", 8f), caster);
        // Sorting by m_20280_ to the caster makes the rider cap keep the nearest creatures.
        targets.sort(Comparator.comparingDouble(t -> t.m_20280_(caster)));

        int maxRiders = Math.min(MAX_RIDERS, Math.max(1, values.getInt("maxRiders", 6)));
        int spinTicks = Math.max(1, values.getInt("spinTicks", 80));

        List<Rider> riders = new ArrayList<>();
        for (LivingEntity target : targets) {
            if (riders.size() >= maxRiders) break;
            // A null seat is skipped and does not count toward maxRiders.
            SpellVisualProp seat = SpellSeats.seat(level, target, values, "minecraft:saddle", spinTicks + 10);
            if (seat != null) {
                riders.add(new Rider(target, seat, 0.0)); // phase set below once count known
            }
        }
        if (riders.isEmpty()) return;

        // Spread riders evenly around the ring.
        List<Rider> spaced = new ArrayList<>();
        // Phase i is 2πi/n over the riders actually seated, so 4 riders sit at 0, π/2, π and 3π/2.
        // Records cannot be changed, which is why new ones are built here.
        for (int i = 0; i < riders.size(); i++) {
            spaced.add(new Rider(riders.get(i).entity(), riders.get(i).seat(),
                    (2.0 * Math.PI * i) / riders.size()));
        }

        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.note_block.chime", 1.2f, 0.8f);
        // The loop starts at angle 0 and elapsed 0.
        spinTick(level, caster, values, spaced, caster.m_20182_(), 0.0, 0, spinTicks);
    }

    private void spinTick(ServerLevel level, LivingEntity caster, ParamValues values,
                          List<Rider> riders, Vec3 center, double angle, int elapsed, int totalTicks) {
        riders.removeIf(rider -> {
            if (!SpellSeats.isSeated(rider.seat(), rider.entity())) {
                SpellSeats.release(rider.seat());
                return true;
            }
            return false;
        });
        // Every end case passes through release; riders dropped by removeIf above were released
        // already and are not flung.
        if (!caster.m_6084_() || elapsed >= totalTicks || riders.isEmpty()) {
            release(level, caster, values, riders, angle);
            return;
        }
        float progress = (float) elapsed / totalTicks;
        // Spin faster as the ride nears the end, like a wind-up.
        double step = 0.08 + 0.35 * progress;
        // Example: step is 0.08 rad at the start, 0.255 at halfway, and nears 0.43 at the end.
        double nextAngle = angle + step;
        // Radius is re-read every tick. The rise below reaches full height at halfway: at progress
        // 0.25 with riseHeight 2.5 it is 1.25.
        float radius = values.getFloat("orbitRadius", 4f);
        // Ease in from ground height so the rise feels smooth, not instant.
        double rise = values.getFloat("riseHeight", 2.5f) * Math.min(1.0, progress * 2.0f);
        // The ring follows the caster's current position.
        Vec3 pivot = caster.m_20182_();

        for (Rider rider : riders) {
            double theta = nextAngle + rider.phase();
            Vec3 seatPos = pivot.m_82520_(Math.cos(theta) * radius, rise, Math.sin(theta) * radius);
            // The tangent is the derivative of (cos θ, sin θ) and points in the direction of
            // increasing angle; it becomes the seat's heading.
            Vec3 tangent = new Vec3(-Math.sin(theta), 0.0, Math.cos(theta));
            SpellSeats.place(rider.seat(), rider.entity(), seatPos, tangent);
        }

        // Damage every rider once each time the ring completes a full lap.
        int lapsNow = (int) (nextAngle / (Math.PI * 2));
        // Both angles are non-negative, so the int cast floors the lap count: going from 6.20 to
        // 6.35 crosses 2π ≈ 6.283 and counts one lap. Because step stays below 2π, at most one lap
        // completes per tick.
        int lapsBefore = (int) (angle / (Math.PI * 2));
        if (lapsNow > lapsBefore) {
            String school = values.getString("school", "irons_spellbooks:evocation");
            for (Rider rider : riders) {
                SpellMakerUtil.applyDamage(level, caster, caster, rider.entity(),
                        values.getFloat("damagePerLap", 3f), school, values);
            }
            // Bell pitch climbs with progress, from 0.8 toward 1.8.
            SpellMakerUtil.playSoundId(level, pivot, "minecraft:block.note_block.bell", 0.8f, 0.8f + progress);
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:enchant"));
        // A ring is drawn every third tick, using the larger of 12 points or 6 per block of radius
        // (24 at radius 4).
        if (elapsed % 3 == 0) {
            SpellMakerUtil.spawnParticleRing(level, particle, pivot.m_82520_(0.0, rise, 0.0), radius, Math.max(12, (int) (radius * 6)));
        }

        // nextAngle becomes the next call's angle, so the angle only grows.
        DelayedTaskScheduler.schedule(
                () -> spinTick(level, caster, values, riders, center, nextAngle, elapsed + 1, totalTicks), 1);
    }

    /**
     * angle is the last angle a tick reached, so each fling direction matches where that rider was
     * left.
     */
    private void release(ServerLevel level, LivingEntity caster, ParamValues values, List<Rider> riders, double angle) {
        float fling = values.getFloat("flingStrength", 1.4f);
        for (Rider rider : riders) {
            SpellSeats.release(rider.seat());
            double theta = angle + rider.phase();
            Vec3 radial = new Vec3(Math.cos(theta), 0.0, Math.sin(theta));
            // The push is the radial unit vector plus 0.6 of the tangent, normalized and scaled by
            // flingStrength. At 1.4 the horizontal speed is 1.4, with about 1.4/√1.36 ≈ 1.20
            // outward. m_20334_ then receives that x and z with 0.45 as y.
            Vec3 out = radial.m_82549_(new Vec3(-Math.sin(theta), 0.0, Math.cos(theta)).m_82490_(0.6)).m_82541_().m_82490_(fling);
            rider.entity().m_20334_(out.f_82479_, 0.45, out.f_82481_);
            rider.entity().f_19864_ = true;
        }
        // The burst and the sweep sound happen only when at least one rider was released here.
        if (!riders.isEmpty()) {
            ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:enchant"));
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(), values, particle);
            }
            SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.player.attack.sweep", 1.2f, 0.6f);
        }
    }
}
