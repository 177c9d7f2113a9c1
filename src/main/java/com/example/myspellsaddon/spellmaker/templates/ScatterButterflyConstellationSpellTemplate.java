/*
 * Draws a butterfly outline of particle lines in front of the caster, holds it, then bursts it
 * into damaging shards and redraws it with thinning lines. cast builds a frame from the caster's
 * horizontal facing and starts drawStep, which draws a few edges per call and reschedules itself
 * until every edge is done, then schedules scatter after a hold. scatter picks random shard points
 * in a cone around the facing, draws a path to each and damages entities near it, then starts
 * fadeOut, which redraws every edge each tick until the fade duration ends. Each stage returns
 * without scheduling the next if the caster's m_6084_ check fails, and all stages read the same
 * params and frame vectors.
 */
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

public class ScatterButterflyConstellationSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on shards per scatter; the lower bound of 1 is applied in scatter.
     */
    private static final int MAX_SHARD_COUNT = 64;

    // Points are shape coords: x to the caster's right, y up (forward when lying flat), origin at the body center.
    private static final double[][] POINTS = {
            {0.0, 0.0},
            {-0.3, 0.8},
            {-1.5, 3.0},
            {-2.8, 4.4},
            {-4.2, 4.6},
            {-3.6, 3.2},
            {-2.4, 2.0},
            {-1.0, -0.6},
            {-2.4, -0.2},
            {-1.8, 0.6},
            {0.3, 0.8},
            {1.5, 3.0},
            {2.8, 4.4},
            {4.2, 4.6},
            {3.6, 3.2},
            {2.4, 2.0},
            {1.0, -0.6},
            {2.4, -0.2},
            {1.8, 0.6},
            {0.0, -1.2},
            {-0.3, 1.6},
            {0.3, 1.6}
    };

    // Draw order: left wing, right wing, body, then antennas. 0 = body center.
    private static final int[][] EDGES = {
            {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 1}, {1, 3}, {1, 5}, {2, 4}, {2, 6},
            {1, 7}, {7, 8}, {8, 9}, {9, 1}, {1, 8},
            {10, 11}, {11, 12}, {12, 13}, {13, 14}, {14, 15}, {15, 10}, {10, 12}, {10, 14}, {11, 13}, {11, 15},
            {10, 16}, {16, 17}, {17, 18}, {18, 10}, {10, 17},
            {1, 10}, {0, 19}, {1, 0}, {10, 0},
            {1, 20}, {10, 21}
    };

    @Override
    public String id() { return "scatter_butterfly_constellation"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }

    @Override
    public String displayName() { return "Constellation: Scatter Butterfly"; }

    @Override
    public List<ParamDef> params() {
        // Mutable copy so the shared spell override definitions can be appended.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("shardParticle", "minecraft:flash", "Scatter Shard Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.2f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before Scattering"),
                ParamDef.intParam("shardCount", 16, "Scatter Shard Count"),
                ParamDef.floatParam("scatterConeAngleDegrees", 130f, "Scatter Spread Cone (Full Angle)"),
                ParamDef.floatParam("scatterRange", 9f, "Max Shard Travel Distance"),
                ParamDef.floatParam("shardDamage", 4f, "Per-Shard Impact Damage"),
                ParamDef.floatParam("shardImpactRadius", 1.3f, "Per-Shard Impact Radius"),
                ParamDef.intParam("fadeDurationTicks", 14, "Fade-Out Duration For Any Residual Lines (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound spell override replaces the whole draw, scatter and fade sequence.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float distance = params.getFloat("distanceFromCaster", 6f);
        float height = params.getFloat("heightOffset", 2.2f);
        Vec3 forward = caster.m_20154_();
        // Vertical look is dropped so the shape faces along the ground regardless of pitch.
        Vec3 horizontal = new Vec3(forward.f_82479_, 0d, forward.f_82481_);
        // Looking almost straight up or down leaves a near-zero horizontal vector; +Z is used
        // then, since normalizing it would be meaningless.
        Vec3 planeDir = horizontal.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : horizontal.m_82541_();
        // Shape center sits distance blocks ahead along the flattened facing and height blocks
        // above the caster's position.
        Vec3 origin = caster.m_20182_().m_82549_(planeDir.m_82490_(distance)).m_82520_(0, height, 0);
        boolean flat = params.getBoolean("lieFlatOnGround", false);
        // Horizontal vector perpendicular to planeDir: for planeDir (0, 0, 1) this is (-1, 0, 0),
        // used as the shape's x axis.
        Vec3 side = new Vec3(-planeDir.f_82481_, 0d, planeDir.f_82479_);
        // Standing, shape y maps to world up; lying flat, shape y maps to the forward direction so
        // the figure lies in the horizontal plane.
        Vec3 up = flat ? planeDir : new Vec3(0, 1, 0);
        // Starts at edge 0 of the 36 edges; the frame vectors computed here are carried unchanged
        // through every later stage.
        drawStep(level, caster, params, origin, side, up, planeDir, 0, EDGES.length);
    }

    /**
     * Draws edges from index from up to the step limit, then either reschedules itself for the
     * rest or hands off to scatter; the default 3 edges per step takes 12 calls.
     */
    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin,
                          Vec3 side, Vec3 up, Vec3 planeDir, int from, int total) {
        if (!caster.m_6084_()) return;
        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions line = SpellMakerUtil.resolveParticle(params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starBurst = SpellMakerUtil.resolveParticle(params.getResourceLocation("starParticle", "minecraft:glow"));
        // Never past total and at least one edge per call, so a step size of 0 still makes
        // progress; from 33 with step 3 gives to 36.
        int to = Math.min(total, from + Math.max(1, params.getInt("edgesPerDrawStep", 3)));
        for (int i = from; i < to; i++) {
            Vec3 a = worldPoint(origin, side, up, POINTS[EDGES[i][0]], scale);
            Vec3 b = worldPoint(origin, side, up, POINTS[EDGES[i][1]], scale);
            if (line != null) SpellMakerUtil.spawnParticleLine(level, line, a, b, 5);
            // A small burst at each edge's end point makes vertices twinkle as lines reach them.
            if (starBurst != null) SpellParticles.send(level, starBurst, b.f_82479_, b.f_82480_, b.f_82481_, 3,
                    0.05, 0.05, 0.05, 0.01);
        }
        // After the last edge, scatter runs after the hold delay; the return prevents another draw
        // step being scheduled.
        if (to >= total) {
            int hold = Math.max(0, params.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(() -> scatter(level, caster, params, origin, side, up, planeDir), hold);
            return;
        }
        int interval = Math.max(1, params.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(() -> drawStep(level, caster, params, origin, side, up, planeDir, to, total), interval);
    }

    /**
     * Each shard is an instant point hit, not a projectile: the path, the burst and the damage all
     * happen within this one call.
     */
    private void scatter(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin,
                         Vec3 side, Vec3 up, Vec3 planeDir) {
        if (!caster.m_6084_()) return;
        ParticleOptions shardParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("shardParticle", "minecraft:flash"));
        int count = Math.min(MAX_SHARD_COUNT, Math.max(1, params.getInt("shardCount", 16)));
        double cone = Math.toRadians(params.getFloat("scatterConeAngleDegrees", 130f));
        double range = params.getFloat("scatterRange", 9f);
        // Yaw of planeDir measured so that cos(yaw), sin(yaw) recover its x and z, which is how
        // shard offsets are built below.
        double baseYaw = Math.atan2(planeDir.f_82481_, planeDir.f_82479_);

        for (int i = 0; i < count; i++) {
            // Yaw spreads over the full cone centered on the facing; the default 130° gives ±65°.
            double yaw = baseYaw + (level.f_46441_.m_188500_() - 0.5) * cone;
            // Vertical spread uses 60% of the cone, so the default gives ±39° of pitch.
            double pitch = (level.f_46441_.m_188500_() - 0.5) * cone * 0.6;
            // Travel is 50% to 100% of range, 4.5 to 9 blocks with the default 9.
            double distance = range * (0.5 + level.f_46441_.m_188500_() * 0.5);
            Vec3 shard = origin.m_82520_(
                    Math.cos(pitch) * Math.cos(yaw) * distance,
                    Math.sin(pitch) * distance,
                    Math.cos(pitch) * Math.sin(yaw) * distance);
            if (shardParticle != null) {
                BranchingParticleUtil.drawPath(level, shardParticle,
                        fraction -> origin.m_165921_(shard, fraction), 10);
                SpellParticles.send(level, shardParticle, shard.f_82479_, shard.f_82480_, shard.f_82481_, 14,
                        0.25, 0.25, 0.25, 0.02);
            }
            // Every shard searches its own radius, so an entity inside several shard radii takes
            // damage once per shard.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, shard,
                    params.getFloat("shardImpactRadius", 1.3f), caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("shardDamage", 4f),
                        params.getString("school", "irons_spellbooks:evocation"), params);
            }
        }
        // Floored at 1 so fadeOut draws at least one frame.
        int fade = Math.max(1, params.getInt("fadeDurationTicks", 14));
        DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, params, origin, side, up, fade, 0), 1);
    }

    /**
     * Redraws the whole shape each tick with a shrinking width argument and stops after duration
     * calls, ticks 0 to duration-1.
     */
    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin,
                         Vec3 side, Vec3 up, int duration, int elapsed) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        float progress = Mth.m_14036_((float) elapsed / duration, 0f, 1f);
        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions line = SpellMakerUtil.resolveParticle(params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        // Width falls from 5 toward 1, truncating: with fade 14, elapsed 0 gives 5, elapsed 7
        // gives 2 (2.5 truncated), elapsed 13 gives 1.
        int width = Math.max(1, (int) (5 * (1f - progress)));
        if (line != null) {
            for (int[] edge : EDGES) {
                SpellMakerUtil.spawnParticleLine(level, line,
                        worldPoint(origin, side, up, POINTS[edge[0]], scale),
                        worldPoint(origin, side, up, POINTS[edge[1]], scale), width);
            }
        }
        DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, params, origin, side, up, duration, elapsed + 1), 1);
    }

    /**
     * Maps a shape coordinate onto the frame: origin plus side times x plus up times y, all
     * scaled; point (4.2, 4.6) at scale 0.55 lands 2.31 along side and 2.53 along up.
     */
    private Vec3 worldPoint(Vec3 origin, Vec3 side, Vec3 up, double[] point, float scale) {
        return origin.m_82549_(side.m_82490_(point[0] * scale)).m_82549_(up.m_82490_(point[1] * scale));
    }
}
