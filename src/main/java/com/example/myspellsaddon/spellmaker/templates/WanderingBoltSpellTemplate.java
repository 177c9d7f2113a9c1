package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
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
 * Wandering Bolt — a travelling line attack whose path is randomised: the spell rolls one
 * of several trajectory shapes (straight, arcing up, arcing down, drifting left, or
 * drifting right) at cast time, and the same shape never repeats twice in a row for the
 * same caster. The bolt travels up to the configured maximum range, stopping early at the
 * first block in the cast direction. Any living entity the bolt passes through takes one
 * instance of piercing damage — an entity is only ever hit once per flight, no matter how
 * many ticks of flight overlap with it.
 */
public class WanderingBoltSpellTemplate implements SpellMakerTemplate {

    private enum Trajectory { STRAIGHT, ARC_UP, ARC_DOWN, DRIFT_LEFT, DRIFT_RIGHT }

    /**
     * Most recent trajectory rolled per caster, so the next cast can guarantee a different
     * shape.
     */
    private static final Map<UUID, Trajectory> LAST_TRAJECTORY = new ConcurrentHashMap<>();

    @Override public String id() { return "wandering_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Wandering Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Bolt Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("maxRange", 30.0f, "Max Travel Distance"),
            ParamDef.floatParam("travelSpeed", 1.6f, "Travel Speed (blocks/tick)"),
            ParamDef.floatParam("damage", 10.0f, "Damage Per Entity (piercing, once per flight)"),
            ParamDef.floatParam("collisionRadius", 0.5f, "Bolt Collision Thickness"),
            ParamDef.floatParam("curveStrengthDegrees", 35.0f, "Total Bend Angle Applied Over the Ramp (degrees)"),
            ParamDef.intParam("curveRampTicks", 14, "Ticks Over Which the Curve Ramps In"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Trajectory trajectory = pickTrajectoryExcludingLast(caster.m_20148_(), level.f_46441_);
        // The value is recorded per caster UUID for the next roll. Entries are never removed here.
        LAST_TRAJECTORY.put(caster.m_20148_(), trajectory);

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 baseDir = caster.m_20154_();

        float maxRange = p.getFloat("maxRange", 30.0f);
        HitResult wall = level.m_45547_(new ClipContext(origin, origin.m_82549_(baseDir.m_82490_(maxRange)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Range stops at the first collider block on the straight line. The curved path is still
        // limited to this distance, even if it would bend around the block or into another one.
        double effectiveRange = wall.m_6662_() == HitResult.Type.MISS
            ? maxRange : origin.m_82554_(wall.m_82450_());

        travelTick(level, caster, p, origin, baseDir, trajectory, effectiveRange, 0.0, 0, new HashSet<>());
    }

    private Trajectory pickTrajectoryExcludingLast(UUID casterId, RandomSource random) {
        Trajectory last = LAST_TRAJECTORY.get(casterId);
        Trajectory[] all = Trajectory.values();
        if (last == null) return all[random.m_188503_(all.length)];
        Trajectory picked;
        // This only ends because there are five shapes. With a single shape it would never stop
        // once a last value was stored.
        do { picked = all[random.m_188503_(all.length)]; } while (picked == last);
        return picked;
    }

    private void travelTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 origin,
                            Vec3 baseDir, Trajectory trajectory, double effectiveRange,
                            double traveledSoFar, int stepIndex, Set<LivingEntity> hitThisCast) {
        // This stops the chain of scheduled steps when the caster dies or the distance is used up.
        if (!caster.m_6084_() || traveledSoFar >= effectiveRange) return;

        float travelSpeed = p.getFloat("travelSpeed", 1.6f);
        float damage = p.getFloat("damage", 10.0f);
        float collisionRadius = p.getFloat("collisionRadius", 0.5f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));

        // Each step starts from origin, which after the first step is the previous stepEnd,
        // so the bent segments join end to end.
        Vec3 currentDir = applyCurve(baseDir, trajectory, p, stepIndex);
        Vec3 stepEnd = origin.m_82549_(currentDir.m_82490_(travelSpeed));

        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, origin, stepEnd, caster, collisionRadius)) {
            if (hitThisCast.add(hit)) SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, p);
        }
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, origin, stepEnd, 4);

        // Distance is measured along the bent segment, so it grows by travelSpeed each tick. With
        // 1.6 and a range of 30, about 19 steps run before the guard stops the flight.
        double nextTraveledSoFar = traveledSoFar + origin.m_82554_(stepEnd);
        int nextStep = stepIndex + 1;
        // Re-bind the next tick's base direction to what the curve produced this step, so
        // every subsequent step bends from where the last one actually steered, not from
        // the original straight-line direction every single time.
        DelayedTaskScheduler.schedule(() -> travelTick(level, caster, p, stepEnd, currentDir,
            trajectory, effectiveRange, nextTraveledSoFar, nextStep, hitThisCast), 1);
    }

    private Vec3 applyCurve(Vec3 baseDir, Trajectory trajectory, ParamValues p, int stepIndex) {
        if (trajectory == Trajectory.STRAIGHT) return baseDir;
        float curveDegrees = p.getFloat("curveStrengthDegrees", 35.0f);
        // At least 1, so the division below never divides by zero.
        int rampTicks = Math.max(1, p.getInt("curveRampTicks", 14));
        // The bend is spread evenly over the ramp. For example, 35 degrees over 14 ticks is 2.5
        // degrees per step for steps 0 to 13, then no further turning.
        float stepDegrees = curveDegrees / rampTicks;
        if (stepIndex >= rampTicks) stepDegrees = 0.0f; // curve has fully ramped in, hold the line from here
        if (stepDegrees == 0.0f) return baseDir;
        double stepRadians = Math.toRadians(stepDegrees);
        return switch (trajectory) {
            case ARC_UP -> pitch(baseDir, stepRadians);
            case ARC_DOWN -> pitch(baseDir, -stepRadians);
            case DRIFT_LEFT -> yaw(baseDir, stepRadians);
            case DRIFT_RIGHT -> yaw(baseDir, -stepRadians);
            default -> baseDir;
        };
    }

    private Vec3 pitch(Vec3 dir, double radians) {
        // Rotate around the horizontal axis exactly perpendicular to the heading, so "up"
        // remains up no matter which compass direction the caster is facing.
        Vec3 horizontal = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // A heading that is almost vertical has no horizontal component to build an axis from, so
        // it is returned unrotated.
        if (horizontal.m_82556_() < 1.0e-8) return dir;
        horizontal = horizontal.m_82541_();
        Vec3 pitchAxis = new Vec3(-horizontal.f_82481_, 0, horizontal.f_82479_);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        // The cross product of the pitch axis and dir lies perpendicular to dir in the vertical
        // plane, so mixing cos and sin of the two turns dir by the angle.
        Vec3 perpComponent = pitchAxis.m_82537_(dir);
        return dir.m_82490_(cos).m_82549_(perpComponent.m_82490_(sin)).m_82541_();
    }

    private Vec3 yaw(Vec3 dir, double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        // This rotates about the world Y axis and keeps the vertical component. Normalizing keeps
        // the direction at unit length.
        return new Vec3(dir.f_82479_ * cos + dir.f_82481_ * sin, dir.f_82480_,
            -dir.f_82479_ * sin + dir.f_82481_ * cos).m_82541_();
    }
}
