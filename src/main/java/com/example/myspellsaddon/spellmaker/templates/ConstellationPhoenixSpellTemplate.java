/*
 * Casts a 24-point phoenix figure in front of the caster and runs it as a chain of stages, each
 * scheduled by the previous one through DelayedTaskScheduler: drawStep draws the edges a few at a
 * time, then firstFlare, rebirthRedraw, rebirthFlare and fadeOut follow in that order. Every stage
 * gets the same center, axes and ParamValues captured at cast time and reads its settings again
 * from params. Damage happens only in doFlare, which treats the drawn edges as hitboxes. The chain
 * ends early if the caster check at the top of a stage fails.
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
 * Constellation: Phoenix — 24-point decorative phoenix (spirit + head + neck + wings
 * + tail feathers). The points are connected as a point-to-point LINE network, which is drawn,
 * flares, is redrawn for a rebirth flare and then fades out.
 */
public class ConstellationPhoenixSpellTemplate implements SpellMakerTemplate {

    /**
     * Model-space coordinates as (u, v) pairs, in figure units before scaling; the widest point,
     * index 18 at (5.4, -0.4), sits about 5.41 units from the center.
     */
    private static final double[][] POINTS = {
            {0.0,  3.4},   //  0 spirit/flame cresting
            {-1.0, 4.4},   //  1 spirit upper-left vane
            {0.0,  5.0},   //  2 spirit peak
            {1.0,  4.4},   //  3 spirit upper-right vane
            {0.6,  2.6},   //  4 spirit lower-right
            {-0.6, 2.6},   //  5 spirit lower-left
            {0.0,  0.6},   //  6 head + neck
            {-1.5, 2.0},   //  7 left wing root
            {1.5,  2.0},   //  8 right wing root
            {1.3, -0.8},   //  9 body lower-right
            {0.0, -1.6},   // 10 crop / underbelly
            {-1.3,-0.8},   // 11 body lower-left
            {-1.9, 1.6},   // 12 left wing high
            {-4.2, 1.2},   // 13 left wing tip top
            {-5.4,-0.4},   // 14 left wing dihedral
            {-3.4,-0.8},   // 15 left wing tip bottom
            {1.9,  1.6},   // 16 right wing high
            {4.2,  1.2},   // 17 right wing tip top
            {5.4, -0.4},   // 18 right wing dihedral
            {3.4, -0.8},   // 19 right wing tip bottom
            {0.0, -2.8},   // 20 spine bend
            {-0.8,-4.0},   // 21 tail fluke lower-left
            {0.0, -4.6},   // 22 tail fluke center
            {0.8, -4.0},   // 23 tail fluke lower-right
    };

    /**
     * The 37 index pairs into POINTS, listed in draw order (spirit, body, links, wings, tail);
     * both the draw and the rebirth redraw walk this array from index 0.
     */
    private static final int[][] EDGES = {
            {0, 1}, {0, 2}, {0, 3}, {1, 2}, {2, 3}, {0, 4}, {0, 5}, {4, 5},
            {6, 7}, {6, 8}, {6, 9}, {6, 10}, {6, 11},
            {7, 8}, {8, 9}, {9, 10}, {10, 11}, {11, 7},
            {0, 6}, {4, 7}, {5, 11},
            {7, 12}, {12, 13}, {13, 14}, {14, 15}, {15, 7}, {7, 14},
            {8, 16}, {16, 17}, {17, 18}, {18, 19}, {19, 8}, {8, 18},
            {10, 20}, {20, 21}, {20, 22}, {20, 23},
    };

    @Override public String id() { return "constellation_phoenix"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation: Phoenix"; }

    /**
     * Each getter further down passes the same default as its fallback, so these values and those
     * fallbacks should be changed together.
     */
    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("flareParticle", "minecraft:flame", "Flare Particle"),
                ParamDef.particleParam("rebirthParticle", "minecraft:soul_fire_flame", "Rebirth Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.5f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.4f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before First Flare"),
                ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness"),
                ParamDef.floatParam("firstFlareDamage", 8.0f, "Damage Dealt On The First Flare"),
                ParamDef.intParam("rebirthDelayTicks", 6, "Delay Between First Flare And Rebirth Redraw"),
                ParamDef.intParam("rebirthRedrawTicks", 8, "Ticks For The Fast Rebirth Redraw"),
                ParamDef.floatParam("rebirthFlareDamage", 20.0f, "Damage Dealt On The Second (Rebirth) Flare"),
                ParamDef.intParam("fadeDurationTicks", 20, "Fade-Out Duration After The Rebirth Flare (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters are appended after the template's own list.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the override call returns true, nothing is drawn and no stage is scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float distance = params.getFloat("distanceFromCaster", 6.5f);
        float heightOffset = params.getFloat("heightOffset", 2.4f);

        Vec3 look = caster.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        // If the flattened look vector's m_82556_ is below 1.0e-4, forward falls back to (0, 0, 1)
        // so the figure still gets a usable direction.
        Vec3 forward = horizontal.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : horizontal.m_82541_();
        // With defaults, the center is 6.5 blocks along forward from the caster's m_20182_
        // position and 2.4 blocks higher.
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(distance)).m_82520_(0, heightOffset, 0);

        boolean flat = params.getBoolean("lieFlatOnGround", false);
        // uAxis is forward turned a quarter turn in the horizontal plane; for forward (0, 0, 1) it
        // is (-1, 0, 0).
        Vec3 uAxis = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Upright, v is world up; when lying flat, v is forward, so the spirit peak points away
        // from the caster.
        Vec3 vAxis = flat ? forward : new Vec3(0, 1, 0);

        // Starts the draw at edge 0 with the full edge count; all later stages are reached only
        // through the scheduler.
        drawStep(level, caster, params, center, uAxis, vAxis, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 center, Vec3 uAxis, Vec3 vAxis, int edgeStart, int totalEdges) {
        // Returning here schedules nothing, which ends the whole chain, not just this step.
        if (!caster.m_6084_()) return;
        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions line = SpellMakerUtil.resolveParticle(params.getResourceLocation("lineParticle",
                "minecraft:end_rod"));
        ParticleOptions star = SpellMakerUtil.resolveParticle(params.getResourceLocation("starParticle",
                "minecraft:glow"));
        // Clamped to at least 1 so a zero or negative setting cannot leave end equal to edgeStart
        // and reschedule the same step forever.
        int perTick = Math.max(1, params.getInt("edgesPerDrawStep", 3));
        // With the default 3 per step, the 37 edges take 13 steps: 12 of three edges and a last
        // one covering only edge 36.
        int end = Math.min(totalEdges, edgeStart + perTick);

        for (int i = edgeStart; i < end; i++) {
            int[] e = EDGES[i];
            Vec3 a = worldPoint(center, uAxis, vAxis, POINTS[e[0]], scale);
            Vec3 b = worldPoint(center, uAxis, vAxis, POINTS[e[1]], scale);
            if (line != null) SpellMakerUtil.spawnParticleLine(level, line, a, b, 5);
            // The twinkle burst goes at the second endpoint b of each edge, so shared vertices get
            // several bursts.
            if (star != null) SpellParticles.send(level, star, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        }

        // A hold of 0 is allowed here, unlike the draw interval, which is clamped to at least 1.
        if (end >= totalEdges) {
            int hold = Math.max(0, params.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(() -> firstFlare(level, caster, params, center, uAxis, vAxis), hold);
        } else {
            int interval = Math.max(1, params.getInt("drawIntervalTicks", 1));
            DelayedTaskScheduler.schedule(
                    () -> drawStep(level, caster, params, center, uAxis, vAxis, end, totalEdges),
                    interval);
        }
    }

    private void firstFlare(ServerLevel level, LivingEntity caster, ParamValues params,
                            Vec3 center, Vec3 uAxis, Vec3 vAxis) {
        if (!caster.m_6084_()) return;
        ParticleOptions flare = SpellMakerUtil.resolveParticle(params.getResourceLocation("flareParticle",
                "minecraft:flame"));
        doFlare(level, caster, params, center, uAxis, vAxis,
                params.getFloat("firstFlareDamage", 8.0f), flare);
        // The rebirth delay is clamped to at least 1 tick; the redraw starts at tickIndex 0.
        DelayedTaskScheduler.schedule(
                () -> rebirthRedraw(level, caster, params, center, uAxis, vAxis, 0),
                Math.max(1, params.getInt("rebirthDelayTicks", 6)));
    }

    private void rebirthRedraw(ServerLevel level, LivingEntity caster, ParamValues params,
                               Vec3 center, Vec3 uAxis, Vec3 vAxis, int tickIndex) {
        if (!caster.m_6084_()) return;
        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions rebirth = SpellMakerUtil.resolveParticle(params.getResourceLocation("rebirthParticle",
                "minecraft:soul_fire_flame"));
        // redrawTicks is the target number of redraw steps, one scheduled per tick.
        int redrawTicks = Math.max(1, params.getInt("rebirthRedrawTicks", 8));
        // Round up so every edge is covered within redrawTicks steps
        int perTick = Math.max(1, (EDGES.length + redrawTicks - 1) / redrawTicks);
        int start = tickIndex * perTick;
        int end = Math.min(EDGES.length, start + perTick);
        for (int i = start; i < end; i++) {
            int[] e = EDGES[i];
            Vec3 a = worldPoint(center, uAxis, vAxis, POINTS[e[0]], scale);
            Vec3 b = worldPoint(center, uAxis, vAxis, POINTS[e[1]], scale);
            if (rebirth != null) SpellMakerUtil.spawnParticleLine(level, rebirth, a, b, 4);
        }
        // The end check stops early when perTick rounding finishes the edges first, for example
        // 100 redraw ticks give 1 edge per tick and stop after tickIndex 36; either way the last
        // step hands over to the flare.
        if (tickIndex < redrawTicks - 1 && end < EDGES.length) {
            DelayedTaskScheduler.schedule(
                    () -> rebirthRedraw(level, caster, params, center, uAxis, vAxis, tickIndex + 1), 1);
        } else {
            // The rebirth flare follows 2 ticks after the last redraw step.
            DelayedTaskScheduler.schedule(
                    () -> rebirthFlare(level, caster, params, center, uAxis, vAxis), 2);
        }
    }

    private void rebirthFlare(ServerLevel level, LivingEntity caster, ParamValues params,
                              Vec3 center, Vec3 uAxis, Vec3 vAxis) {
        if (!caster.m_6084_()) return;
        ParticleOptions rebirth = SpellMakerUtil.resolveParticle(params.getResourceLocation("rebirthParticle",
                "minecraft:soul_fire_flame"));
        doFlare(level, caster, params, center, uAxis, vAxis,
                params.getFloat("rebirthFlareDamage", 20.0f), rebirth);
        // Fade starts one tick after the rebirth flare, at index 0, with its duration clamped to
        // at least 1 tick.
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, uAxis, vAxis,
                        Math.max(1, params.getInt("fadeDurationTicks", 20)), 0),
                1);
    }

    /**
     * Deals one hit of damage to each target whose body lies within thickness of any edge. The
     * break stops a target that touches several edges from being hit more than once per flare.
     */
    private void doFlare(ServerLevel level, LivingEntity caster, ParamValues params,
                         Vec3 center, Vec3 uAxis, Vec3 vAxis, float damage, ParticleOptions flare) {
        float scale = params.getFloat("scale", 0.55f);
        float thickness = params.getFloat("lineHitboxThickness", 0.35f);
        String school = params.getString("school", "irons_spellbooks:evocation");

        // The flare particle is a single one at the figure's center; the edges are not redrawn
        // here.
        if (flare != null) SpellParticles.send(level, flare, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);

        // Lines are the hitbox: targets near any edge are damaged once.
        List<Vec3[]> segs = new ArrayList<>(EDGES.length);
        for (int[] e : EDGES) {
            Vec3 a = worldPoint(center, uAxis, vAxis, POINTS[e[0]], scale);
            Vec3 b = worldPoint(center, uAxis, vAxis, POINTS[e[1]], scale);
            segs.add(new Vec3[]{a, b});
        }

        // With scale 0.55 the gather radius is 4.95 blocks, which covers the farthest vertex at
        // about 5.41 × 0.55 ≈ 2.98 blocks from the center.
        float radius = 9.0f * scale;
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // The test uses the target's bounding box grown by thickness, so any part of the body
            // near a line counts, not only the feet.
            AABB box = target.m_20191_().m_82400_(thickness);
            for (Vec3[] s : segs) {
                // A target counts as touched when either test against its grown box passes for
                // this segment.
                if (box.m_82390_(s[0]) || box.m_82371_(s[0], s[1]).isPresent()) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                    break;
                }
            }
        }
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params,
                         Vec3 center, Vec3 uAxis, Vec3 vAxis, int totalTicks, int tickIndex) {
        // Runs for tickIndex 0 to totalTicks − 1; reaching totalTicks, or a failed caster check,
        // ends the chain with nothing further scheduled.
        if (!caster.m_6084_() || tickIndex >= totalTicks) return;
        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions line = SpellMakerUtil.resolveParticle(params.getResourceLocation("lineParticle",
                "minecraft:end_rod"));
        // t is the fraction of the fade already elapsed, from 0 up toward 1.
        float t = (float) tickIndex / totalTicks;
        // Particles per edge shrink from 5 toward a floor of 1; with 20 ticks, index 0 gives 5,
        // index 10 gives (int) 2.5 = 2, and from index 17 on the value falls below 1 and is held
        // at 1.
        int perEdge = Math.max(1, (int) (5 * (1.0f - Mth.m_14036_(t, 0.0f, 1.0f))));
        if (line != null) {
            for (int[] e : EDGES) {
                Vec3 a = worldPoint(center, uAxis, vAxis, POINTS[e[0]], scale);
                Vec3 b = worldPoint(center, uAxis, vAxis, POINTS[e[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, line, a, b, perEdge);
            }
        }
        // The next fade frame is scheduled even when line is null, so the fade still takes its
        // full duration.
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, uAxis, vAxis, totalTicks, tickIndex + 1), 1);
    }

    /**
     * Maps a model point to the world as center + u·x·scale + v·y·scale; for point 2 at (0, 5.0)
     * and scale 0.55 that is 2.75 blocks along vAxis, which is straight up for an upright figure.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 uAxis, Vec3 vAxis, double[] model, float scale) {
        return center.m_82549_(uAxis.m_82490_(model[0] * scale)).m_82549_(vAxis.m_82490_(model[1] * scale));
    }
}
