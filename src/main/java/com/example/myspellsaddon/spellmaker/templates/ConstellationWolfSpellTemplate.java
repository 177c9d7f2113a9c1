package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Constellation: Wolf — draws an 18-point wolf constellation in front of the caster edge by edge,
 * flares it to damage anything touching its lines, then leaps it along an arc onto a target for a
 * landing bite and fades it out.
 * Shared {@link SpellMakerUtil#spellOnlyParams()} are appended to the parameter list.
 *
 * Every phase is a chain of DelayedTaskScheduler-scheduled steps.
 */
public class ConstellationWolfSpellTemplate implements SpellMakerTemplate {

    // 2D points of the wolf figure on the constellation's local plane.
    private static final double[][] POINTS = {
            {0.0, 0.0},
            {-1.4, 1.0},
            {0.0, 1.6},
            {1.4, 1.0},
            {0.0, -1.2},
            {-1.3, -0.6},
            {1.3, -0.6},
            {0.0, 2.4},
            {-0.3, 2.0},
            {0.3, 2.0},
            {-0.8, 2.2},
            {0.8, 2.2},
            {-1.6, -1.8},
            {1.6, -1.8},
            {-1.0, -2.4},
            {1.0, -2.4},
            {-1.8, 0.6},
            {-3.0, 1.4},
    };

    // Each entry is one line segment (point index pair).
    private static final int[][] EDGES = {
            {1, 2}, {2, 3}, {3, 6}, {6, 4}, {4, 5}, {5, 1},
            {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6},
            {2, 7}, {7, 8}, {7, 9},
            {8, 9},
            {1, 10}, {3, 11},
            {5, 12}, {6, 13}, {4, 14}, {4, 15}, {5, 16}, {16, 17},
    };

    // POINTS index where the landing bite of the pounce hits.
    private static final int MUZZLE_INDEX = 7;

    @Override
    public String id() { return "constellation_wolf"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }

    @Override
    public String displayName() { return "Constellation: Wolf"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> ps = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("flareParticle", "minecraft:flash", "Flare Particle"),
                ParamDef.particleParam("pounceParticle", "minecraft:crit", "Pounce Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 5.5f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 1.6f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before Flaring"),
                ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness"),
                ParamDef.floatParam("flareDamage", 6.0f, "Damage Dealt on the Flare Pulse"),
                ParamDef.floatParam("pounceRange", 14.0f, "Pounce Target Acquire Range"),
                ParamDef.intParam("pounceSteps", 10, "Pounce Arc Steps"),
                ParamDef.floatParam("pounceArcHeight", 2.5f, "Peak Height Of The Pounce Arc"),
                ParamDef.floatParam("fallbackDistance", 7.0f, "Leap Distance If No Target Found"),
                ParamDef.floatParam("biteDamage", 18.0f, "Landing Bite Damage"),
                ParamDef.boolParam("damageOverTime", true, "Bleed DoT On Landing Bite"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"),
                ParamDef.intParam("fadeDurationTicks", 16, "Fade-Out Duration After The Pounce (ticks)")
        ));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // Returns early when a bound spell handled the cast, so none of the constellation phases
        // are scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float distance = p.getFloat("distanceFromCaster", 5.5f);
        float heightOffset = p.getFloat("heightOffset", 1.6f);

        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking nearly straight up or down leaves almost no horizontal component; below a
        // squared length of 1.0e-4 the figure falls back to facing +Z instead of normalizing a
        // near-zero vector.
        Vec3 lookDir = flatLook.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flatLook.m_82541_();
        // Constellation center sits in front of the caster, raised by heightOffset.
        Vec3 center = caster.m_20182_().m_82549_(lookDir.m_82490_(distance)).m_82520_(0.0, heightOffset, 0.0);

        // The wolf's plane faces the caster, expressed as a frame so POINTS can be mapped into world
        // space. lieFlatOnGround instead lays the wolf flat by swapping the vertical axis for the
        // forward axis.
        Vec3 axisX = new Vec3(-lookDir.f_82481_, 0.0, lookDir.f_82479_); // horizontal, perpendicular to lookDir
        // With lieFlatOnGround, local Y runs forward along lookDir, so the wolf's head (positive Y
        // points) extends away from the caster on the horizontal plane.
        Vec3 axisY = p.getBoolean("lieFlatOnGround", false) ? lookDir : new Vec3(0.0, 1.0, 0.0);

        // Starts the draw at edge 0; every later phase runs through the scheduler and captures
        // center and the axes as they were computed at cast time.
        drawStep(level, caster, p, center, axisX, axisY, lookDir, 0, EDGES.length);
    }

    /**
     * Draws a slice of EDGES, then schedules either the next slice or, once all edges are drawn,
     * the flare.
     */
    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                          Vec3 axisX, Vec3 axisY, Vec3 lookDir, int startEdge, int endEdge) {
        // Every phase checks that the caster is alive; if the caster dies, the chain stops and no
        // later flare, pounce or fade runs.
        if (!caster.m_6084_()) return;
        float scale = p.getFloat("scale", 0.55f);

        ParticleOptions line = SpellMakerUtil.resolveParticle(p.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions star = SpellMakerUtil.resolveParticle(p.getResourceLocation("starParticle", "minecraft:glow"));

        // edgesPerDrawStep is clamped to at least 1 so each step moves forward. With the default
        // of 2 and 24 edges, the shape takes 12 draw steps.
        int drawTo = Math.min(endEdge, startEdge + Math.max(1, p.getInt("edgesPerDrawStep", 2)));
        for (int e = startEdge; e < drawTo; e++) {
            int[] edge = EDGES[e];
            Vec3 a = worldPoint(center, axisX, axisY, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, axisX, axisY, POINTS[edge[1]], scale);
            if (line != null) {
                SpellMakerUtil.spawnParticleLine(level, line, a, b, 5);
            }
            // The twinkle is placed only on each edge's second point, so a point that only appears
            // as edge[0] (point 0, for example) gets no twinkle.
            if (star != null) SpellParticles.send(level, star, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        }

        // The last slice schedules the flare rather than another draw; a negative hold is clamped
        // to 0 ticks.
        if (drawTo >= endEdge) {
            // Shape complete; hold it before the flare.
            int hold = Math.max(0, p.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(() -> flare(level, caster, p, center, axisX, axisY, lookDir), hold);
        } else {
            // The interval is clamped to at least 1 tick so a zero or negative value still spaces
            // the draw steps apart.
            int interval = Math.max(1, p.getInt("drawIntervalTicks", 1));
            DelayedTaskScheduler.schedule(() ->
                    drawStep(level, caster, p, center, axisX, axisY, lookDir, drawTo, endEdge), interval);
        }
    }

    private void flare(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                       Vec3 axisX, Vec3 axisY, Vec3 lookDir) {
        if (!caster.m_6084_()) return;
        float scale = p.getFloat("scale", 0.55f);
        float thickness = p.getFloat("lineHitboxThickness", 0.35f);
        float flareDamage = p.getFloat("flareDamage", 6.0f);
        String school = p.getString("school", "irons_spellbooks:nature");

        ParticleOptions flare = SpellMakerUtil.resolveParticle(p.getResourceLocation("flareParticle", "minecraft:flash"));
        if (flare != null) SpellParticles.send(level, flare, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);

        List<Vec3[]> segments = new ArrayList<>(EDGES.length);
        for (int[] edge : EDGES) {
            segments.add(new Vec3[]{
                    worldPoint(center, axisX, axisY, POINTS[edge[0]], scale),
                    worldPoint(center, axisX, axisY, POINTS[edge[1]], scale)
            });
        }
        // Damage anything standing close to a line at the moment of flaring — the lines themselves
        // are the hitbox.
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, center, 7.0f * scale, caster)) {
            // Lines are tested against the entity's bounding box grown by thickness, so a line
            // crossing any part of the body counts, not only the feet.
            AABB box = hit.m_20191_().m_82400_(thickness);
            for (Vec3[] segment : segments) {
                if (box.m_82390_(segment[0]) || box.m_82371_(segment[0], segment[1]).isPresent()) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, flareDamage, school, p);
                    // The break ensures that an entity touching several lines takes the flare
                    // damage only once.
                    break;
                }
            }
        }

        // Acquire the pounce target: the first living entity (other than the caster) in range, or a
        // forward leap if nothing is found.
        double range = p.getFloat("pounceRange", 14.0f);
        // The search box is a cube around the constellation center, not the caster, and takes
        // whichever entity the level returns first, not the nearest one.
        LivingEntity found = level.m_6443_(LivingEntity.class,
                        new AABB(center.f_82479_ - range, center.f_82480_ - range, center.f_82481_ - range,
                                center.f_82479_ + range, center.f_82480_ + range, center.f_82481_ + range),
                        other -> other != caster && other.m_6084_())
                .stream().findFirst().orElse(null);
        // The target is captured once, so the leap lands where the entity stood at flare time,
        // even if it moves during the pounce.
        Vec3 target = found != null
                ? found.m_20182_()
                : center.m_82549_(lookDir.m_82490_(p.getFloat("fallbackDistance", 7.0f)));

        // start and center are the same here; pounceStep moves only the drawn figure and keeps the
        // original center untouched.
        DelayedTaskScheduler.schedule(() ->
                pounceStep(level, caster, p, center, axisX, axisY, center, target, 0), 2);
    }

    /**
     * One step along the quadratic-bezier pounce arc, then reschedules itself until the final step,
     * which lands the bite and hands off to the fade-out.
     */
    private void pounceStep(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                            Vec3 axisX, Vec3 axisY, Vec3 start, Vec3 target, int step) {
        if (!caster.m_6084_()) return;
        int totalSteps = Math.max(1, p.getInt("pounceSteps", 10));
        // t runs from 0 to 1 over totalSteps + 1 calls. With the default of 10 that is 11 steps, t
        // = 0.0, 0.1 … 1.0.
        double t = Math.min(1.0, step / (double) totalSteps);
        double arcHeight = p.getFloat("pounceArcHeight", 2.5f);

        // Quadratic bezier with its control point raised above the midpoint of start and target.
        Vec3 mid = start.m_165921_(target, 0.5).m_82520_(0.0, arcHeight, 0.0);
        // De Casteljau: lerp(lerp(start, mid, t), lerp(mid, target, t), t) gives the point on the
        // curve at t.
        Vec3 newCenter = start.m_165921_(mid, t).m_165921_(mid.m_165921_(target, t), t);

        float scale = p.getFloat("scale", 0.55f);
        ParticleOptions trail = SpellMakerUtil.resolveParticle(p.getResourceLocation("pounceParticle", "minecraft:crit"));
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(newCenter, axisX, axisY, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(newCenter, axisX, axisY, POINTS[edge[1]], scale);
            if (trail != null) SpellMakerUtil.spawnParticleLine(level, trail, a, b, 3);
        }

        // Only the final step bites and hands off to the fade; every earlier step just redraws the
        // figure one step further along the arc.
        if (step >= totalSteps) {
            // The bite lands at the muzzle point of the landed figure, offset from newCenter, not
            // at the target position itself.
            Vec3 bitePoint = worldPoint(newCenter, axisX, axisY, POINTS[MUZZLE_INDEX], scale);
            if (trail != null) {
                SpellParticles.send(level, trail, bitePoint.f_82479_, bitePoint.f_82480_, bitePoint.f_82481_,
                        40, 0.6, 0.5, 0.6, 0.05);
            }
            // The bite radius is fixed at 2.0 and does not follow scale.
            for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, bitePoint, 2.0, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, p.getFloat("biteDamage", 18.0f),
                        p.getString("school", "irons_spellbooks:nature"), p);
            }
            DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, p, newCenter, axisX, axisY,
                    Math.max(1, p.getInt("fadeDurationTicks", 16)), 0), 1);
        } else {
            DelayedTaskScheduler.schedule(() ->
                    pounceStep(level, caster, p, center, axisX, axisY, start, target, step + 1), 1);
        }
    }

    /** Thins the particle line count over fadeDurationTicks so the lines appear to vanish. */
    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 finalCenter,
                         Vec3 axisX, Vec3 axisY, int duration, int step) {
        // The fade ends after duration steps; duration was clamped to at least 1 by the caller.
        if (!caster.m_6084_() || step >= duration) return;
        float scale = p.getFloat("scale", 0.55f);
        ParticleOptions line = SpellMakerUtil.resolveParticle(p.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float fade = step / (float) duration;
        // The particle count per line falls from 5 toward 1. With duration 16, step 8 gives fade
        // 0.5, which yields 2 per line; it never drops below 1.
        int perLine = Math.max(1, (int) (5 * (1.0f - Mth.m_14036_(fade, 0.0f, 1.0f))));
        if (line != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(finalCenter, axisX, axisY, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(finalCenter, axisX, axisY, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, line, a, b, perLine);
            }
        }
        DelayedTaskScheduler.schedule(() ->
                fadeOut(level, caster, p, finalCenter, axisX, axisY, duration, step + 1), 1);
    }

    /** Maps a 2D point on the constellation's local plane into world space. */
    private Vec3 worldPoint(Vec3 center, Vec3 axisX, Vec3 axisY, double[] localPoint, float scale) {
        return center.m_82549_(axisX.m_82490_(localPoint[0] * scale)).m_82549_(axisY.m_82490_(localPoint[1] * scale));
    }
}
