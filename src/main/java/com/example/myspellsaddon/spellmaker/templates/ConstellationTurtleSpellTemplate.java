/*
 * Builds a fixed turtle-shaped figure of 23 points and 37 edges at a spot in front of the caster.
 * It draws the figure a few edges per scheduled step, then holds the finished shape. It then
 * flares once, hitting each nearby entity whose hitbox lies within the line thickness of any edge,
 * and fades the lines over a set number of ticks. Each phase schedules the next through
 * DelayedTaskScheduler and passes the same centre and axis vectors along, so the figure never
 * moves after the cast. Each phase ends the chain when the caster check fails.
 */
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
 * Constellation: Turtle — a constellation that draws itself a few edges at a time in
 * front of the caster, holds its shape for a moment, then the whole turtle flares at
 * once, dealing a single hit to anything the lines touch before fading in place.
 * The shape is a constant point/edge table.
 */
public class ConstellationTurtleSpellTemplate implements SpellMakerTemplate {
    /** Outline vertices in the art's own local space: x = horizontal, y = vertical. */
    private static final double[][] POINTS = {
            {0, 9},
            {-0.8, 8},
            {0.8, 8},
            {0, 7.2},
            {-1.6, 6.6},
            {1.6, 6.6},
            {-3.6, 6.9},
            {-3.2, 5.6},
            {3.6, 6.9},
            {3.2, 5.6},
            {-1.9, 5.6},
            {1.9, 5.6},
            {0, 6.1},
            {-2.1, 3.6},
            {2.1, 3.6},
            {0, 4},
            {-1.6, 1.6},
            {1.6, 1.6},
            {-2.6, 1.9},
            {2.6, 1.9},
            {-0.6, 0.9},
            {0.6, 0.9},
            {0, -0.6},
    };

    /** Edges as {vertexA, vertexB} index pairs into {@link #POINTS}, drawn in order. */
    private static final int[][] EDGES = {
            {0, 1}, {0, 2},
            {1, 3}, {2, 3},
            {3, 4}, {3, 5},
            {4, 5}, {4, 6}, {4, 7}, {6, 7},
            {5, 8}, {5, 9}, {8, 9},
            {4, 10}, {5, 11}, {10, 12}, {11, 12}, {3, 12},
            {10, 11}, {10, 13}, {11, 14}, {12, 15}, {13, 15}, {14, 15}, {13, 14},
            {13, 16}, {14, 17}, {13, 18}, {16, 18}, {14, 19}, {17, 19}, {16, 17},
            {16, 20}, {17, 21}, {20, 21},
            {20, 22}, {21, 22},
    };

    @Override public String id() { return "constellation_turtle"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation: Turtle"; }

    @Override
    public List<ParamDef> params() {
        // Each key and default here matches the fallback that cast, drawStep, flare and fadeOut
        // pass to ParamValues, so both places must change together.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("flareParticle", "minecraft:flash", "Flare Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.6f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.0f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.0f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 10, "Ticks the Complete Shape Holds Before Flaring"),
                ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness (for the flare hit)"),
                ParamDef.floatParam("flareDamage", 12.0f, "Damage Dealt on the Single Flare Pulse"),
                ParamDef.intParam("fadeDurationTicks", 20, "Fade-Out Duration After the Flare (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters go after the template's own, so the template's entries
        // keep their order at the top of the list.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override handles the cast, none of the drawing or damage below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        float distance = p.getFloat("distanceFromCaster", 6.0f);
        float heightOffset = p.getFloat("heightOffset", 2.0f);

        Vec3 look = caster.m_20154_();
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A caster looking almost straight up or down leaves a horizontal part with squared length
        // under 1e-4, which cannot be normalised, so world +z is used instead.
        Vec3 fwd = horiz.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : horiz.m_82541_();
        // The centre is the caster's position moved distance blocks along the flat facing and
        // raised heightOffset, so it stays level whatever the caster's pitch.
        Vec3 center = caster.m_20182_().m_82549_(fwd.m_82490_(distance)).m_82520_(0, heightOffset, 0);

        boolean lieFlat = p.getBoolean("lieFlatOnGround", false);
        // Local x maps to the horizontal axis perpendicular to the caster's facing;
        // local y maps to world up, or to the facing direction when lying flat.
        Vec3 worldHoriz = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 worldVertOrFwd = lieFlat ? fwd : new Vec3(0, 1, 0);

        // The first step starts at edge 0 and runs immediately; every later step is scheduled.
        drawStep(level, caster, p, center, worldHoriz, worldVertOrFwd, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues p,
            Vec3 center, Vec3 horizAxis, Vec3 vertOrFwdAxis, int edgeIndex, int totalEdges) {
        // Ending here with nothing scheduled also cancels the hold, flare and fade.
        if (!caster.m_6084_()) return;

        float scale = p.getFloat("scale", 0.6f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("starParticle", "minecraft:glow"));

        // This is the exclusive end index of the batch, not a count. With edgeIndex 34 and
        // edgesPerDrawStep 2 it is min(37, 36) = 36, so edges 34 and 35 are drawn. A setting below
        // 1 still advances one edge, so the chain always finishes.
        int edgesPerStep = Math.min(totalEdges, edgeIndex + Math.max(1, p.getInt("edgesPerDrawStep", 2)));
        for (int i = edgeIndex; i < edgesPerStep; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, horizAxis, vertOrFwdAxis, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, horizAxis, vertOrFwdAxis, POINTS[edge[1]], scale);

            if (lineParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            }
            if (starParticle != null) {
                // The twinkle sits only on each edge's second vertex, so shared vertices twinkle
                // again each time an edge ends on them.
                SpellParticles.send(level, starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // With 37 edges and 2 per step, the 19th step reaches 37 and hands off to the flare.
        if (edgesPerStep >= totalEdges) {
            // A negative hold is treated as 0, so the flare is scheduled with no extra wait.
            int holdTicks = Math.max(0, p.getInt("holdTicksAfterDraw", 10));
            DelayedTaskScheduler.schedule(() -> flare(level, caster, p, center, horizAxis, vertOrFwdAxis), holdTicks);
        } else {
            // The interval is at least one tick, so one draw step never runs twice in the same
            // tick.
            int interval = Math.max(1, p.getInt("drawIntervalTicks", 1));
            DelayedTaskScheduler.schedule(
                    () -> drawStep(level, caster, p, center, horizAxis, vertOrFwdAxis, edgesPerStep, totalEdges), interval);
        }
    }

    /**
     * The segments are rebuilt from the same centre, axes and scale as the drawing, so the hit
     * test matches what the player saw.
     */
    private void flare(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, Vec3 horizAxis, Vec3 vertOrFwdAxis) {
        if (!caster.m_6084_()) return;

        float scale = p.getFloat("scale", 0.6f);
        float thickness = p.getFloat("lineHitboxThickness", 0.35f);
        float flareDamage = p.getFloat("flareDamage", 12.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");

        ParticleOptions flareParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("flareParticle", "minecraft:flash"));
        if (flareParticle != null) {
            // One flare particle goes at the figure's centre, not along the lines.
            SpellParticles.send(level, flareParticle, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        }

        // Precompute every edge's world-space segment once, then test each candidate's
        // distance to each segment.
        List<Vec3[]> segments = new ArrayList<>(EDGES.length);
        for (int[] edge : EDGES) {
            segments.add(new Vec3[] {
                    worldPoint(center, horizAxis, vertOrFwdAxis, POINTS[edge[0]], scale),
                    worldPoint(center, horizAxis, vertOrFwdAxis, POINTS[edge[1]], scale)
            });
        }

        // Every vertex lies within 9 × scale of the centre; the tip (0, 9) is the farthest. The
        // gather radius adds one more scale unit, e.g. 6 blocks at scale 0.6.
        float gatherRadius = 10.0f * scale;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, center, gatherRadius, caster)) {
            for (Vec3[] segment : segments) {
                // Measured from the entity's hitbox, so a line passing anywhere near the body counts.
                if (closestDistanceToBox(candidate.m_20191_(), segment[0], segment[1]) <= thickness) {
                    SpellMakerUtil.applyDamage(level, caster, caster, candidate, flareDamage, school, p);
                    // Leaving the segment loop on the first hit means an entity takes the flare
                    // damage once, however many edges cross it.
                    break;
                }
            }
        }

        // The fade starts in the same tick as the flare, and a duration below 1 is raised to 1, so
        // at least one fade frame is drawn.
        fadeOut(level, caster, p, center, horizAxis, vertOrFwdAxis, Math.max(1, p.getInt("fadeDurationTicks", 20)), 0);
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues p,
            Vec3 center, Vec3 horizAxis, Vec3 vertOrFwdAxis, int totalTicks, int elapsed) {
        // Each call draws one frame and schedules the next one tick later, so totalTicks frames
        // are drawn before elapsed reaches totalTicks and the chain ends.
        if (!caster.m_6084_() || elapsed >= totalTicks) return;

        float scale = p.getFloat("scale", 0.6f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float progress = (float) elapsed / totalTicks;
        // The particle count per edge drops from 5 towards 1 as progress rises, with progress
        // clamped to 0..1. With 20 ticks, elapsed 0 gives 5, elapsed 10 gives (int) 2.5 = 2, and
        // elapsed 19 gives 0, raised to 1.
        int particleCount = Math.max(1, (int) (5 * (1.0f - Mth.m_14036_(progress, 0.0f, 1.0f))));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle,
                        worldPoint(center, horizAxis, vertOrFwdAxis, POINTS[edge[0]], scale),
                        worldPoint(center, horizAxis, vertOrFwdAxis, POINTS[edge[1]], scale), particleCount);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, p, center, horizAxis, vertOrFwdAxis, totalTicks, elapsed + 1), 1);
    }

    private Vec3 worldPoint(Vec3 center, Vec3 horizAxis, Vec3 vertOrFwdAxis, double[] point, float scale) {
        // This maps the point to centre + horizAxis × x × scale + vertOrFwdAxis × y × scale.
        // Upright at scale 0.6, the tip (0, 9) lands 5.4 blocks above the centre.
        return center.m_82549_(horizAxis.m_82490_(point[0] * scale)).m_82549_(vertOrFwdAxis.m_82490_(point[1] * scale));
    }

    /** Approximate distance from a box to a segment, using the box point nearest the segment. */
    private static double closestDistanceToBox(AABB box, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double lenSqr = ab.m_82556_();
        // This projects the box centre onto the segment, with t clamped to 0..1 so it stays
        // between a and b. A segment shorter than about 0.001 blocks uses t = 0, meaning point a.
        double t = lenSqr < 1e-6 ? 0 : Mth.m_14008_(box.m_82399_().m_82546_(a).m_82526_(ab) / lenSqr, 0, 1);
        Vec3 q = a.m_82549_(ab.m_82490_(t));
        // Clamping each axis of the projected point into the box gives the box point used for the
        // measurement. For a box the segment passes through, this often gives 0.
        Vec3 inBox = new Vec3(Mth.m_14008_(q.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(q.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(q.f_82481_, box.f_82290_, box.f_82293_));
        return closestDistanceToSegment(inBox, a, b);
    }

    /** Closest distance from a point to a finite segment (clamps to the segment's own ends). */
    private static double closestDistanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double lenSqr = ab.m_82556_();
        // A segment of near-zero length is treated as the single point a, which avoids dividing by
        // zero.
        if (lenSqr < 1e-6) return point.m_82554_(a);
        Vec3 ap = point.m_82546_(a);
        // This clamp keeps the nearest point between a and b. A point beyond b measures to b
        // itself, not to the infinite line.
        double t = Mth.m_14008_(ap.m_82526_(ab) / lenSqr, 0, 1);
        return point.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
