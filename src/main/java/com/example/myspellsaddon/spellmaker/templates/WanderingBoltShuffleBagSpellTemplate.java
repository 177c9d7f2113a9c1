package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each cast draws a trajectory from a per-caster bag (a shuffled permutation
 * of all 5), so every 5 casts use each trajectory exactly once. The bolt flies
 * that path, damaging each entity it passes through once, until it has covered
 * the distance to the first block along the cast direction (or the max range).
 * Curved trajectories bend a fixed step each tick during the curve ramp.
 */
public class WanderingBoltShuffleBagSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wandering_bolt_shufflebag"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Wandering Bolt II"; }

    private enum Trajectory { STRAIGHT, ARC_UP, ARC_DOWN, DRIFT_LEFT, DRIFT_RIGHT }

    /** Per-caster bag of un-drawn trajectories — one shuffled permutation of
     *  all 5 at a time (see {@link #drawFromBag}), never an independent roll. */
    private static final Map<UUID, Deque<Trajectory>> BAGS = new ConcurrentHashMap<>();

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("maxRange", 30f, "Max Travel Distance"),
                ParamDef.floatParam("travelSpeed", 1.6f, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 10f, "Damage Per Entity (piercing, once per flight)"),
                ParamDef.floatParam("collisionRadius", 0.5f, "Bolt Collision Thickness"),
                ParamDef.floatParam("curveStrengthDegrees", 35f, "Total Bend Angle Applied Over the Ramp (degrees)"),
                ParamDef.intParam("curveRampTicks", 14, "Ticks Over Which the Curve Ramps In"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        UUID casterId = caster.m_20148_();
        // The draw happens before travel starts, so a cast that ends at once still uses up a
        // trajectory from the bag.
        Trajectory trajectory = drawFromBag(casterId, level.f_46441_);

        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        float maxRange = v.getFloat("maxRange", 30f);
        // The flight length is fixed at cast time from a block raycast along the straight look.
        // Curved paths therefore still stop after that distance, not at a wall.
        HitResult clip = level.m_45547_(new ClipContext(
                start, start.m_82549_(look.m_82490_(maxRange)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        double blockDist = clip.m_6662_() == HitResult.Type.MISS
                ? maxRange : start.m_82554_(clip.m_82450_());

        travelTick(level, caster, v, start, look, trajectory, blockDist, 0, 0, new HashSet<>());
    }

    /** Pulls the next trajectory out of {@code caster}'s bag — refilling it
     *  with a fresh Fisher-Yates shuffle of all 5 trajectories first if it's
     *  run dry. Every 5 draws guarantees each trajectory comes up exactly once. */
    private Trajectory drawFromBag(UUID caster, RandomSource rng) {
        // A bag is refilled only when empty, so a cycle of five finishes before any trajectory can
        // repeat. Across cycles, the same one can still come up twice in a row.
        Deque<Trajectory> bag = BAGS.computeIfAbsent(caster, k -> new ArrayDeque<>());
        if (bag.isEmpty()) {
            List<Trajectory> shuffled = new ArrayList<>(Arrays.asList(Trajectory.values()));
            // Each index i swaps with a random j in [0, i], which makes every ordering of the five
            // equally likely.
            for (int i = shuffled.size() - 1; i > 0; i--) {
                int j = rng.m_188503_(i + 1);
                Trajectory tmp = shuffled.get(i);
                shuffled.set(i, shuffled.get(j));
                shuffled.set(j, tmp);
            }
            bag.addAll(shuffled);
        }
        // The bag was just filled if it was empty, so this never returns null.
        return bag.poll();
    }

    private void travelTick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 start,
                            Vec3 baseLook, Trajectory trajectory,
                            double totalDist, double traveled, int ticks, Set<LivingEntity> hit) {
        // Flight stops at once if the caster dies, and once distance covered reaches the block
        // distance.
        if (!caster.m_6084_() || traveled >= totalDist) return;

        float speed = v.getFloat("travelSpeed", 1.6f);
        float damage = v.getFloat("damage", 10f);
        float radius = v.getFloat("collisionRadius", 0.5f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        boolean dot = v.getBoolean("damageOverTime", false);
        int dotDur = v.getInt("dotDurationTicks", 60);
        int dotInt = v.getInt("dotTickInterval", 10);
        ParticleOptions part = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:end_rod"));

        // The step's start point is the previous step's end, passed on as start.
        // The direction is turned once per tick and passed on, so the bends add up over the ramp.
        Vec3 curvedLook = applyCurve(baseLook, trajectory, v, ticks);
        Vec3 nextPos = start.m_82549_(curvedLook.m_82490_(speed));

        // The hit set is shared across ticks, so piercing damages each entity only once per
        // flight.
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, start, nextPos, caster, radius)) {
            if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, dot, dotDur, dotInt);
        }
        if (part != null) SpellMakerUtil.spawnParticleLine(level, part, start, nextPos, 4);

        // Each step adds its own length, travelSpeed, since curvedLook is normalised.
        double newTraveled = traveled + start.m_82554_(nextPos);
        int newTicks = ticks + 1;
        DelayedTaskScheduler.schedule(
                () -> travelTick(level, caster, v, nextPos, curvedLook, trajectory, totalDist, newTraveled, newTicks, hit), 1);
    }

    /** Turns {@code look} by one step of the configured total angle per tick
     *  while {@code ticks} is below the curve ramp; afterwards the direction
     *  stays as it is. */
    private Vec3 applyCurve(Vec3 look, Trajectory trajectory, ParamValues v, int ticks) {
        if (trajectory == Trajectory.STRAIGHT) return look;
        float totalDegrees = v.getFloat("curveStrengthDegrees", 35f);
        // The ramp is clamped to at least 1 tick, which avoids dividing by zero.
        int rampTicks = Math.max(1, v.getInt("curveRampTicks", 14));
        if (ticks >= rampTicks) return look;
        // The total angle is split evenly per tick. Example: 35 degrees over 14 ticks turns 2.5
        // degrees each tick.
        double stepRadians = Math.toRadians(totalDegrees / rampTicks);
        return switch (trajectory) {
            case ARC_UP -> pitch(look, stepRadians);
            case ARC_DOWN -> pitch(look, -stepRadians);
            case DRIFT_LEFT -> yaw(look, stepRadians);
            case DRIFT_RIGHT -> yaw(look, -stepRadians);
            default -> look;
        };
    }

    /** Rotates {@code look} up (positive) or down (negative) by {@code radians},
     *  keeping the same horizontal facing. */
    private Vec3 pitch(Vec3 look, double radians) {
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        // With a look straight up or down there is no horizontal facing to pivot around, so the
        // direction is returned unchanged.
        if (horizontal.m_82556_() < 1.0e-8) return look;
        horizontal = horizontal.m_82541_();
        // This is a horizontal vector perpendicular to the facing; crossing it with look gives the
        // turn direction.
        Vec3 right = new Vec3(-horizontal.f_82481_, 0, horizontal.f_82479_);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return look.m_82490_(cos).m_82549_(right.m_82537_(look).m_82490_(sin)).m_82541_();
    }

    /** Rotates {@code look} left (positive) or right (negative) around the
     *  world vertical axis by {@code radians}, keeping the same height. */
    private Vec3 yaw(Vec3 look, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // This is a rotation about the Y axis. The vertical part is kept, and the result is
        // renormalised.
        double nx = look.f_82479_ * cos + look.f_82481_ * sin;
        double nz = -look.f_82479_ * sin + look.f_82481_ * cos;
        return new Vec3(nx, look.f_82480_, nz).m_82541_();
    }
}
