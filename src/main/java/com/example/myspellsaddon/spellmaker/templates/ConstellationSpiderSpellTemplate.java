package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.Vec3;

/**
 * "Constellation: Spider" — a 29-point spider figure placed in front of the caster. The edges are
 * drawn a few at a time, a vertex "twinkle" particle pops at each newly reached point, and the
 * orientation is fixed at cast time. Once the figure is complete it holds briefly, then stomps
 * each of its eight feet in turn, damaging entities around each foot. After the last stomp a
 * horizontal 360° web burst fires strands outward from the center (drawn with the shared
 * branching-particle utility), damaging entities near each strand's end, and the figure fades out.
 */
public class ConstellationSpiderSpellTemplate implements SpellMakerTemplate {

    /** Upper bound for the configurable web strand count. */
    private static final int MAX_WEB_STRAND_COUNT = 64;

    /** Module-local coordinates: x = right (+) / left (-), y = up (+). Point 0 is the hub of the
     *  first fan (ring 1-5); point 6 is the hub of the second fan (ring 7-12); 13-28 are leg points. */
    private static final double[][] POINTS = {
            {0.0, 2.2},                        // 0  hub of the first fan
            {-1.0, 3.0}, {0.0, 3.4}, {1.0, 3.0}, {0.8, 1.6}, {-0.8, 1.6}, // 1-5: first ring
            {0.0, -0.6},                       // 6  hub of the second fan
            {-1.8, 1.2}, {0.0, 1.8}, {1.8, 1.2}, {2.2, -1.4}, {0.0, -2.8}, {-2.2, -1.4}, // 7-12: second ring
            {-2.6, 0.6}, {-4.6, 0.2}, {-2.8, -0.4}, {-4.8, -1.0}, {-2.4, -1.4}, {-4.2, -2.4}, {-1.6, -2.2}, {-2.8, -3.8}, // 13-20: left legs
            {2.6, 0.6}, {4.6, 0.2}, {2.8, -0.4}, {4.8, -1.0}, {2.4, -1.4}, {4.2, -2.4}, {1.6, -2.2}, {2.8, -3.8}, // 21-28: right legs
    };

    /** Drawn in order; each draw step reveals the next group of edges. Legs are two segments each
     *  (ring vertex -> knee -> foot). */
    private static final int[][] EDGES = {
            {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5},   // first fan
            {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 1},    // first ring
            {6, 7}, {6, 8}, {6, 9}, {6, 10}, {6, 11}, {6, 12}, // second fan
            {7, 8}, {8, 9}, {9, 10}, {10, 11}, {11, 12}, {12, 7}, // second ring
            {0, 6},                                      // connects the two hubs
            {4, 8}, {5, 8},                              // connects first ring to second ring
            {7, 13}, {13, 14},                           // left legs
            {7, 15}, {15, 16},
            {12, 17}, {17, 18}, {12, 19}, {19, 20},
            {9, 21}, {21, 22}, {9, 23}, {23, 24},        // right legs
            {10, 25}, {25, 26}, {10, 27}, {27, 28},
    };

    /** Foot indices into POINTS in stomp order: the four left feet, then the four right feet. */
    private static final int[] LEG_FEET = {14, 16, 18, 20, 22, 24, 26, 28};

    @Override
    public String id() {
        return "constellation_spider";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONSTELLATION;
    }

    @Override
    public String displayName() {
        return "Constellation: Spider";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("stompParticle", "minecraft:poof", "Leg Stomp Particle"),
                ParamDef.particleParam("webParticle", "minecraft:electric_spark", "Web Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.5f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.0f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before Stomping"),
                ParamDef.floatParam("stompRadius", 1.6f, "Per-Leg Stomp Radius"),
                ParamDef.floatParam("stompDamage", 3.5f, "Per-Leg Stomp Damage"),
                ParamDef.intParam("stompDelayTicks", 3, "Delay Between Each Leg's Stomp"),
                ParamDef.intParam("webStrandCount", 16, "Web Burst Strand Count (360\u00b0)"),
                ParamDef.floatParam("webRange", 8.0f, "Web Burst Strand Range"),
                ParamDef.floatParam("webDamage", 6.0f, "Web Burst Impact Damage"),
                ParamDef.floatParam("webCollisionRadius", 1.3f, "Web Strand Impact Collision Thickness"),
                ParamDef.intParam("fadeDurationTicks", 20, "Fade-Out Duration After The Web Burst (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only parameters are appended after the template's own parameters.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // If a bound spell override handles the cast, none of the figure stages run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float distance = params.getFloat("distanceFromCaster", 6.5f);
        float heightOffset = params.getFloat("heightOffset", 2.0f);
        Vec3 look = caster.m_20154_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look vector that is almost straight up or down has no usable horizontal part, so it
        // falls back to +Z instead of normalizing a near-zero vector. The threshold is on the
        // squared length, so horizontal lengths below 0.01 take the fallback.
        Vec3 forward = horizontalLook.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : horizontalLook.m_82541_();
        // Fixed once at cast: the shape never rotates to track the caster's view after this point.
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(distance)).m_82520_(0.0, heightOffset, 0.0);
        boolean lieFlatOnGround = params.getBoolean("lieFlatOnGround", false);
        // side = module local +X, up = module local +Y; lying flat uses the horizontal forward
        // direction as local +Y so the figure lies in the horizontal plane.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 up = lieFlatOnGround ? forward : new Vec3(0.0, 1.0, 0.0);

        // The whole figure is drawn from edge 0 to the end of EDGES; center, side and up are
        // captured here and reused by every later stage.
        drawStep(level, caster, params, center, side, up, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                          Vec3 side, Vec3 up, int fromEdge, int toEdge) {
        // Every scheduled stage checks this first, so once the caster is gone the chain stops and
        // nothing further is scheduled.
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("starParticle", "minecraft:glow"));

        // Each step reveals at least one edge even when edgesPerDrawStep is zero or negative, and
        // never goes past toEdge. With the default 3 and 41 edges, the figure completes in 14
        // steps, the last one drawing 2 edges.
        int edgesThisStep = Math.min(toEdge, fromEdge + Math.max(1, params.getInt("edgesPerDrawStep", 3)));

        for (int i = fromEdge; i < edgesThisStep; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, side, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, side, up, POINTS[edge[1]], scale);
            if (lineParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            }
            // A small pop at each newly reached vertex as the figure draws itself.
            if (starParticle != null) {
                // The pop uses b, the second index of the edge, which is the point this edge
                // reaches in the drawing order.
                SpellParticles.send(level, starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // Only the step that reaches the final edge schedules the stomp chain, so stomping never
        // begins while the figure is still drawing.
        if (edgesThisStep >= toEdge) {
            int holdTicks = Math.max(0, params.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(
                    () -> stompLeg(level, caster, params, center, side, up, 0), holdTicks);
        } else {
            // At least one tick between steps, so a zero or negative interval cannot reschedule
            // the next step in the same tick.
            int interval = Math.max(1, params.getInt("drawIntervalTicks", 1));
            DelayedTaskScheduler.schedule(
                    () -> drawStep(level, caster, params, center, side, up, edgesThisStep, toEdge), interval);
        }
    }

    private void stompLeg(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                          Vec3 side, Vec3 up, int legIndex) {
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions stompParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("stompParticle", "minecraft:poof"));

        // legIndex stays within 0..7 because it starts at 0 and only advances while it is below
        // LEG_FEET.length - 1.
        Vec3 foot = worldPoint(center, side, up, POINTS[LEG_FEET[legIndex]], scale);
        if (stompParticle != null) {
            SpellParticles.send(level, stompParticle, foot.f_82479_, foot.f_82480_, foot.f_82481_, 14, 0.3, 0.1, 0.3, 0.02);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, foot,
                params.getFloat("stompRadius", 1.6f), caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    params.getFloat("stompDamage", 3.5f), params.getString("school", "irons_spellbooks:evocation"), params);
        }

        // After the last foot (index 7), the chain moves on to the web burst; the same clamped
        // delay separates every stomp and the burst.
        if (legIndex >= LEG_FEET.length - 1) {
            int delay = Math.max(1, params.getInt("stompDelayTicks", 3));
            DelayedTaskScheduler.schedule(
                    () -> webBurst(level, caster, params, center, side, up), delay);
        } else {
            int delay = Math.max(1, params.getInt("stompDelayTicks", 3));
            DelayedTaskScheduler.schedule(
                    () -> stompLeg(level, caster, params, center, side, up, legIndex + 1), delay);
        }
    }

    private void webBurst(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                          Vec3 side, Vec3 up) {
        if (!caster.m_6084_()) return;

        ParticleOptions webParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("webParticle", "minecraft:electric_spark"));
        // Clamped to 1..64. The lower bound keeps the angle division by count away from zero, and
        // the upper bound limits particle and damage work.
        int count = Math.min(MAX_WEB_STRAND_COUNT, Math.max(1, params.getInt("webStrandCount", 16)));
        double range = params.getFloat("webRange", 8.0f);
        float collisionRadius = params.getFloat("webCollisionRadius", 1.3f);

        for (int i = 0; i < count; i++) {
            // Strands are evenly spaced through a full turn. With 16 strands they are 22.5 degrees
            // apart.
            double angle = i * Math.PI * 2.0 / count;
            // Strands always spread in the world horizontal plane around the center, whatever the
            // side and up directions or the lieFlatOnGround setting are.
            Vec3 strandEnd = center.m_82520_(Math.cos(angle) * range, 0.0, Math.sin(angle) * range);
            if (webParticle != null) {
                BranchingParticleUtil.drawPath(level, webParticle, t -> center.m_165921_(strandEnd, t), 12);
                SpellParticles.send(level, webParticle, strandEnd.f_82479_, strandEnd.f_82480_, strandEnd.f_82481_, 10, 0.2, 0.2, 0.2, 0.02);
            }
            // Impact is checked around the strand's end point.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, strandEnd, collisionRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        params.getFloat("webDamage", 6.0f), params.getString("school", "irons_spellbooks:evocation"), params);
            }
        }

        // The fade begins one tick after the burst. Its duration is at least 1, so the fade always
        // gets at least one frame.
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, side, up,
                        Math.max(1, params.getInt("fadeDurationTicks", 20)), 0), 1);
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                         Vec3 side, Vec3 up, int durationTicks, int elapsed) {
        // The fade chain stops itself once elapsed reaches durationTicks, so it runs exactly
        // durationTicks frames.
        if (!caster.m_6084_() || elapsed >= durationTicks) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        // t runs from 0 toward 1 over the fade. The clamp keeps the count below from going
        // negative.
        float t = Mth.m_14036_((float) elapsed / durationTicks, 0.0f, 1.0f);
        // Particles per line shrink as the fade goes on. With the default 20 ticks, elapsed 0
        // gives 5 and elapsed 10 gives 2. The Math.max keeps at least 1, so the lines stay visible
        // until the final frame.
        int particleCount = Math.max(1, (int) (5.0f * (1.0f - t)));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, side, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, side, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, particleCount);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, side, up, durationTicks, elapsed + 1), 1);
    }

    /**
     * Maps a local (x, y) point onto the plane spanned by side and up around center. With the
     * default scale 0.55, hub point 0 at (0, 2.2) sits 1.21 blocks along up from center.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 side, Vec3 up, double[] pointLocal, float scale) {
        return center.m_82549_(side.m_82490_(pointLocal[0] * scale)).m_82549_(up.m_82490_(pointLocal[1] * scale));
    }
}
