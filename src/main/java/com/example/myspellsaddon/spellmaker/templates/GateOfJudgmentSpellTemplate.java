/*
 * Draws a figure of lines in front of the caster, then releases a widening frontal damage cone.
 * cast builds a frame from a centre point, a right axis and an up axis, which becomes the forward
 * vector when lieFlatOnGround is set. drawStep then reveals EDGES a few per step. unleash grows
 * the cone over coneExpansionSteps scheduled frames, and fadeOut redraws the whole figure with
 * thinning particles until total ticks pass. Each stage passes the frame vectors and ParamValues
 * to the next through DelayedTaskScheduler and stops once caster.m_6084_() is false. unleash
 * carries a set of entities already hit, so each is damaged by the cone at most once per cast.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A constellation drawn in the air in front of the caster (optionally on the ground),
 * which then bursts into a frontal cone of damage that expands to full range and fades.
 */
public class GateOfJudgmentSpellTemplate implements SpellMakerTemplate {

    /** Line-constellation points (x, y) in the gate's plane, before scaling. */
    private static final double[][] POINTS = {
            {-4.2, -3.0}, {-2.8, -3.0}, {-2.8, -0.5}, {-4.2, -0.5},
            {-3.0, -0.1}, {-4.0, -0.1}, {-3.5, 0.3},
            {4.2, -3.0}, {2.8, -3.0}, {2.8, -0.5}, {4.2, -0.5},
            {3.0, -0.1}, {4.0, -0.1}, {3.5, 0.3},
            {-2.8, 0.5}, {-2.0, 2.0}, {-1.0, 3.0}, {0.0, 3.4},
            {1.0, 3.0}, {2.0, 2.0}, {2.8, 0.5},
            {-2.2, 0.6}, {-1.6, 1.8}, {0.0, 2.6}, {1.6, 1.8}, {2.2, 0.6},
            {0.0, 4.4}, {-0.6, 3.6}, {0.6, 3.6},
            {-1.6, 3.4}, {1.6, 3.4}
    };

    /**
     * Index pairs into POINTS, each one line segment; every index must be below POINTS.length
     * (31). drawStep reveals the 46 pairs in array order, so at 3 per step it takes 16 steps, the
     * last drawing one edge. fadeOut redraws all of them every tick.
     */
    private static final int[][] EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {1, 3}, {2, 4}, {3, 5}, {4, 5}, {4, 6}, {5, 6},
            {7, 8}, {8, 9}, {9, 10}, {10, 7}, {7, 9}, {8, 10}, {9, 11}, {10, 12}, {11, 12}, {11, 13}, {12, 13},
            {6, 14}, {14, 15}, {15, 16}, {16, 17}, {17, 18}, {18, 19}, {19, 20}, {20, 13},
            {21, 22}, {22, 23}, {23, 24}, {24, 25}, {14, 21}, {20, 25}, {17, 23},
            {27, 17}, {28, 17}, {27, 26}, {28, 26}, {27, 28},
            {15, 29}, {16, 29}, {19, 30}, {18, 30},
    };

    @Override public String id() { return "gate_of_judgment"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Gate of Judgment"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and addAll below would throw on it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("coneParticle", "minecraft:soul_fire_flame", "Cone Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("scale", 0.6f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Gate Holds Before Opening"),
                ParamDef.floatParam("coneRange", 14f, "Max Cone Range"),
                ParamDef.floatParam("coneHalfAngleDegrees", 32f, "Cone Half-Angle (Full Spread = Double This)"),
                ParamDef.floatParam("coneVerticalTolerance", 4f, "Cone Vertical Tolerance"),
                ParamDef.intParam("coneExpansionSteps", 8, "Steps For The Cone To Reach Full Range"),
                ParamDef.intParam("coneStepDelayTicks", 2, "Delay Between Expansion Steps"),
                ParamDef.floatParam("coneDamage", 18f, "Damage Dealt Once To Anything The Wave Passes Over"),
                ParamDef.intParam("fadeDurationTicks", 20, "Fade-Out Duration After The Blast (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override reports true, it replaced this cast and nothing below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float distance = v.getFloat("distanceFromCaster", 6f);
        float height = v.getFloat("heightOffset", 2f);

        Vec3 look = caster.m_20154_();
        // The y part of the look vector is dropped so the gate and cone stay level. If the flat
        // vector is near zero, which happens when looking nearly straight up or down, fwd falls
        // back to +z.
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 fwd = horizontal.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : horizontal.m_82541_();

        Vec3 center = caster.m_20182_().m_82549_(fwd.m_82490_(distance)).m_82520_(0, height, 0);
        // A horizontal vector at right angles to fwd: fwd (0,0,1) gives (-1,0,0). It is the gate's
        // x axis.
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // When lying flat, the figure's y axis runs along fwd instead of world up, so the shape
        // lies horizontally at center.
        Vec3 up = v.getBoolean("lieFlatOnGround", false) ? fwd : new Vec3(0, 1, 0);

        // Starts drawing at edge 0. Everything later is driven by scheduled tasks, so cast returns
        // at once.
        drawStep(level, caster, v, center, right, up, fwd, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center,
                          Vec3 right, Vec3 up, Vec3 fwd, int fromEdge, int totalEdges) {
        if (!caster.m_6084_()) return;

        float scale = v.getFloat("scale", 0.6f);
        ParticleOptions line = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions star = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("starParticle", "minecraft:glow"));

        // Drawing never runs past totalEdges, and at least one edge is drawn per step. With
        // fromEdge 45 and 3 per step, toEdge is 46.
        int toEdge = Math.min(totalEdges, fromEdge + Math.max(1, v.getInt("edgesPerDrawStep", 3)));
        for (int e = fromEdge; e < toEdge; e++) {
            Vec3 a = worldPoint(center, right, up, POINTS[EDGES[e][0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[EDGES[e][1]], scale);
            if (line != null) SpellMakerUtil.spawnParticleLine(level, line, a, b, 5);
            // The twinkle goes only on each edge's second endpoint b.
            if (star != null) {
                SpellParticles.send(level, star, b.f_82479_, b.f_82480_, b.f_82481_,
                        3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // After the last batch, the finished figure holds for hold ticks, which may be 0. unleash
        // then starts at frame 0 with an empty hit set.
        if (toEdge >= totalEdges) {
            int hold = Math.max(0, v.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(
                    () -> unleash(level, caster, v, center, right, up, fwd, 0, new HashSet<>()), hold);
        } else {
            // At least 1 tick, so drawing never runs again within the same tick.
            int interval = Math.max(1, v.getInt("drawIntervalTicks", 1));
            DelayedTaskScheduler.schedule(
                    () -> drawStep(level, caster, v, center, right, up, fwd, toEdge, totalEdges), interval);
        }
    }

    private void unleash(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center,
                         Vec3 right, Vec3 up, Vec3 fwd, int frame, Set<LivingEntity> alreadyHit) {
        if (!caster.m_6084_()) return;

        int expansionSteps = Math.max(1, v.getInt("coneExpansionSteps", 8));
        double coneRange = v.getFloat("coneRange", 14f);
        // The radius grows linearly and reaches coneRange on the last frame. With range 14 and 8
        // steps, frame 0 gives 1.75 and frame 7 gives 14.
        double radius = coneRange * (frame + 1) / expansionSteps;
        double halfAngle = Math.toRadians(v.getFloat("coneHalfAngleDegrees", 32f));
        double verticalTolerance = v.getFloat("coneVerticalTolerance", 4f);

        ParticleOptions cone = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("coneParticle", "minecraft:soul_fire_flame"));
        if (cone != null) {
            int ringPoints = 24;
            // The loop is inclusive, so it places 25 points across the full arc from -halfAngle to
            // +halfAngle at the current radius.
            for (int i = 0; i <= ringPoints; i++) {
                double a = -halfAngle + (halfAngle * 2) * ((double) i / ringPoints);
                Vec3 point = center.m_82549_(rotateAroundUp(fwd, a).m_82490_(radius));
                SpellParticles.send(level, cone, point.f_82479_, point.f_82480_, point.f_82481_,
                        2, 0.15, 0.15, 0.15, 0.01);
            }
        }

        // The query box always spans the full coneRange; the radius and angle checks below narrow
        // it to the current wave front.
        AABB box = new AABB(center.f_82479_ - coneRange, center.f_82480_ - verticalTolerance, center.f_82481_ - coneRange,
                center.f_82479_ + coneRange, center.f_82480_ + verticalTolerance, center.f_82481_ + coneRange);
        // A copy, so entities hit this frame reach later frames without changing the set that was
        // passed in.
        Set<LivingEntity> hit = new HashSet<>(alreadyHit);

        for (LivingEntity t : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_() && !alreadyHit.contains(e))) {
            Vec3 toTarget = t.m_20182_().m_82546_(center);
            double horizontalDistance = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
            // Range is checked on the horizontal plane only. Height is a separate band of plus or
            // minus verticalTolerance around center.
            if (horizontalDistance > radius || Math.abs(toTarget.f_82480_) > verticalTolerance) continue;

            Vec3 horizontalToTarget = new Vec3(toTarget.f_82479_, 0, toTarget.f_82481_);
            // An entity almost exactly above or below center has no usable horizontal direction
            // and is skipped.
            if (horizontalToTarget.m_82556_() < 1e-4) continue;

            // Angle in radians between fwd and the horizontal direction to the entity. At a
            // 32-degree half-angle, an entity 40 degrees off-axis is not hit.
            double angle = Math.acos(Mth.m_14008_(fwd.m_82526_(horizontalToTarget.m_82541_()), -1.0, 1.0));
            if (angle <= halfAngle) {
                SpellMakerUtil.applyDamage(level, caster, caster, t,
                        v.getFloat("coneDamage", 18f),
                        v.getString("school", "irons_spellbooks:ender"), v);
                hit.add(t);
            }
        }

        // After the last frame, fading starts one tick later with fade at least 1. fwd is no
        // longer needed and is not passed on.
        if (frame >= expansionSteps - 1) {
            int fade = Math.max(1, v.getInt("fadeDurationTicks", 20));
            DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, v, center, right, up, fade, 0), 1);
        } else {
            int delay = Math.max(1, v.getInt("coneStepDelayTicks", 2));
            DelayedTaskScheduler.schedule(
                    () -> unleash(level, caster, v, center, right, up, fwd, frame + 1, hit), delay);
        }
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center,
                         Vec3 right, Vec3 up, int total, int tick) {
        // Runs total times, with tick 0..total-1, and stops once tick reaches total.
        if (!caster.m_6084_() || tick >= total) return;

        float scale = v.getFloat("scale", 0.6f);
        ParticleOptions line = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("lineParticle", "minecraft:end_rod"));
        // Particles per edge drop from 5 toward a floor of 1. With total 20: tick 0 gives 5, tick
        // 10 gives 2 (2.5 truncated) and tick 19 gives 1.
        int density = Math.max(1, (int) (5 * (1 - Mth.m_14036_((float) tick / total, 0.0F, 1.0F))));
        if (line != null) {
            for (int[] e : EDGES) {
                SpellMakerUtil.spawnParticleLine(level, line,
                        worldPoint(center, right, up, POINTS[e[0]], scale),
                        worldPoint(center, right, up, POINTS[e[1]], scale), density);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, v, center, right, up, total, tick + 1), 1);
    }

    /**
     * Maps a plane point to the world as center + right*x*scale + up*y*scale. POINTS[26], which is
     * (0, 4.4), at scale 0.6 ends 2.64 along up.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] plane, float scale) {
        return center.m_82549_(right.m_82490_(plane[0] * scale)).m_82549_(up.m_82490_(plane[1] * scale));
    }

    /**
     * Turns a vector about the vertical axis by angle radians and drops its y part: (0,0,1) turned
     * by π/2 gives (-1,0,0).
     */
    private static Vec3 rotateAroundUp(Vec3 v, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, 0, v.f_82479_ * sin + v.f_82481_ * cos);
    }
}
