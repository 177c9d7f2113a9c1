/*
 * Builds a scorpion constellation spell as a chain of scheduled steps. cast fixes a center in
 * front of the caster and two in-plane axes. drawStep then draws a few edges per call and
 * reschedules itself through DelayedTaskScheduler until every edge is lit. After the hold delay,
 * flare damages entities touching any line; four ticks later stingerStrike bolts one entity near
 * vertex 28, and fadeOut redraws the outline with fewer particles each tick. Center, axes and
 * params are captured once and passed unchanged down the chain, and every scheduled step returns
 * without scheduling more once the caster is not alive.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 전갈자리 — 선이 차례로 그려진 뒤 번쩍이고, 꼬리 끝 침에서 대상에게 섬광을 꽂는 스펠.
 *
 * <p>발동 순서: 가이드 꼭짓점을 잇는 선이 몇 개씩 차례로 그려지고, 완성 후 잠시 유지되었다가
 * 플레어하며 선 가까이 있는 대상에게 피해를 준다. 직후 꼬리 끝 침(28번 꼭짓점) 주변 범위에서
 * 찾은 대상 하나에게 섬광이 꽂히고, 선은 서서히 소멸한다. {@code {x,y}} 꼭짓점은 {@code +x=오른쪽,
 * +y=위} 기준의 로컬 좌표다.</p>
 */
public class ConstellationScorpionSpellTemplate implements SpellMakerTemplate {

    /**
     * 로컬 좌표 기준 가이드 꼭짓점. {@code {x,y}}: x=오른쪽(+)/왼쪽(-), y=위(+).
     *
     * <p>몸통(6개)·중심(1개)·집게발 2갈래(각 4개)·다리(6개)·꼬리(8개) 순서로 배치.</p>
     */
    private static final double[][] POINTS = {
            // 0..5 몸통 윤곽
            {-2.4, 0.8}, {0.0, 1.4}, {2.4, 0.8}, {2.0, -1.0}, {0.0, -1.6}, {-2.0, -1.0},
            // 6 몸통 중심
            {0.0, -0.2},
            // 7,8,9,10 왼쪽 집게발
            {-4.0, 2.0}, {-5.8, 3.2}, {-7.2, 4.2}, {-6.8, 2.4},
            // 11,12,13,14 오른쪽 집게발
            {4.0, 2.0}, {5.8, 3.2}, {7.2, 4.2}, {6.8, 2.4},
            // 15..20 몸통에서 뻗은 다리
            {-3.4, 0.2}, {-3.6, -0.6},
            {-3.0, -1.4}, {3.4, 0.2},
            {3.6, -0.6}, {3.0, -1.4},
            // 21..27 꼬리 — 아래로 내려갔다가 오른쪽으로 휘어 위로 말려 올라감
            {-0.4, -2.6},
            {-0.2, -4.0},
            {0.6, -4.8},
            {1.8, -4.4},
            {2.6, -3.0},
            {2.4, -1.2},
            {1.6, 0.4},
            // 28 꼬리 끝, 침
            {0.8, 1.6},
    };

    /** 36개 가이드 선(edge). 이 순서대로 그려진다. */
    private static final int[][] EDGES = {
            // 몸통 윤곽
            {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0},
            // 중심과 몸통 꼭짓점을 잇는 선
            {6, 0}, {6, 1}, {6, 2}, {6, 3}, {6, 4}, {6, 5},
            // 왼쪽 집게발
            {0, 7}, {7, 8}, {8, 9}, {8, 10}, {9, 10},
            // 오른쪽 집게발
            {2, 11}, {11, 12}, {12, 13}, {12, 14}, {13, 14},
            // 다리
            {0, 15}, {5, 16}, {5, 17}, {2, 18},
            {3, 19}, {4, 20},
            // 꼬리
            {4, 21},
            {21, 22}, {22, 23}, {23, 24}, {24, 25}, {25, 26}, {26, 27}, {27, 28},
    };

    /** 꼬리 끝 침의 꼭짓점 인덱스. */
    private static final int STINGER_TIP_INDEX = 28;

    @Override
    public String id() {
        return "constellation_scorpion";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONSTELLATION;
    }

    @Override
    public String displayName() {
        return "Constellation: Scorpion";
    }

    @Override
    public List<ParamDef> params() {
        // Each key is read back later with a fallback default that repeats the value given here,
        // so changing a default means editing both the definition and the matching read call.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("flareParticle", "minecraft:flash", "Flare Particle"),
                ParamDef.particleParam("stingerParticle", "minecraft:soul_fire_flame", "Stinger Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.5f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.5f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.0f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 10, "Ticks the Complete Shape Holds Before Flaring"),
                ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness (for the flare hit)"),
                ParamDef.floatParam("flareDamage", 10.0f, "Damage Dealt on the Flare Pulse"),
                ParamDef.floatParam("stingerRange", 16.0f, "Stinger Target Acquire Range"),
                ParamDef.floatParam("stingerDamage", 9.0f, "Stinger Bolt Damage"),
                ParamDef.boolParam("damageOverTime", true, "Poison DoT On Stinger Hit"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"),
                ParamDef.intParam("fadeDurationTicks", 20, "Fade-Out Duration After The Stinger (ticks)")
        ));
        // The shared spell-only parameters are appended after the template's own, so the
        // template-specific entries come first in the returned list.
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports that it handled the cast, nothing is drawn or
        // scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float distanceFromCaster = params.getFloat("distanceFromCaster", 6.5f);
        float heightOffset = params.getFloat("heightOffset", 2.0f);

        Vec3 look = caster.m_20154_();
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_);
        // The look vector is flattened to the horizontal plane before normalising. If its squared
        // length is under 1.0E-4 (looking almost straight up or down), forward falls back to +Z
        // rather than normalising a near-zero vector.
        Vec3 forward = horiz.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : horiz.m_82541_();
        // The center lies distanceFromCaster blocks along forward from the caster's position, then
        // rises by heightOffset; the defaults give 6.5 blocks ahead and 2.0 up.
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(distanceFromCaster)).m_82520_(0, heightOffset, 0);

        boolean lieFlat = params.getBoolean("lieFlatOnGround", false);
        // axisX is forward turned a quarter turn in the horizontal plane. For forward (0,0,1) it
        // is (-1,0,0), the caster's right, matching +x in POINTS.
        Vec3 axisX = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Standing, local y maps to world up. Lying flat, local y maps to forward, so the figure's
        // top points away from the caster.
        Vec3 axisY = lieFlat ? forward : new Vec3(0, 1, 0);

        // The chain starts at edge 0 with totalEdges equal to EDGES.length, so all 36 lines are
        // drawn before the flare.
        drawStep(level, caster, params, center, axisX, axisY, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 center, Vec3 axisX, Vec3 axisY, int startEdge, int totalEdges) {
        // Every scheduled step repeats this liveness check. Returning here schedules nothing
        // further, so the rest of the sequence is dropped.
        if (!caster.m_6084_()) return;

        // Scale is re-read in each step with the same 0.5 fallback. Vertices land in the same
        // place across steps only while these reads agree.
        float scale = params.getFloat("scale", 0.5f);
        // resolveParticle can yield null; every use below is guarded, so that effect is simply
        // skipped.
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("starParticle", "minecraft:glow"));

        // Clamping to at least 1 keeps a zero or negative setting from rescheduling the same
        // startEdge forever.
        int perStep = Math.max(1, params.getInt("edgesPerDrawStep", 3));
        // endEdge is capped at totalEdges. With 36 edges and 3 per step, the batches are 0-2, 3-5
        // … 33-35, twelve steps in all; with 5 per step, the last step draws only edge 35.
        int endEdge = Math.min(totalEdges, startEdge + perStep);

        // Each edge gets a particle line from a to b with 5 as its count argument, plus a small
        // twinkle burst at b, the vertex the line ends on.
        for (int i = startEdge; i < endEdge; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, axisX, axisY, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, axisX, axisY, POINTS[edge[1]], scale);
            if (lineParticle != null) SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            if (starParticle != null) {
                SpellParticles.send(level, starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // After the final batch, the flare is scheduled instead of another draw step. holdTicks is
        // clamped to 0 or more so a negative setting cannot reach the scheduler.
        if (endEdge >= totalEdges) {
            int holdTicks = Math.max(0, params.getInt("holdTicksAfterDraw", 10));
            DelayedTaskScheduler.schedule(
                    () -> flare(level, caster, params, center, axisX, axisY),
                    holdTicks);
            return;
        }

        // With a spacing of at least one tick between batches, the default settings finish the
        // outline over twelve steps one tick apart.
        int interval = Math.max(1, params.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(
                () -> drawStep(level, caster, params, center, axisX, axisY, endEdge, totalEdges),
                interval);
    }

    // ── Flare pulse — damage every target near any line ───────────────────────

    private void flare(ServerLevel level, LivingEntity caster, ParamValues params,
                       Vec3 center, Vec3 axisX, Vec3 axisY) {
        // Runs once after the hold: a single flash at the center, one damage pass over the
        // finished outline, then the stinger is scheduled.
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.5f);
        float thickness = params.getFloat("lineHitboxThickness", 0.35f);
        float damage = params.getFloat("flareDamage", 10.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");

        ParticleOptions flareParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("flareParticle", "minecraft:flash"));
        if (flareParticle != null) {
            SpellParticles.send(level, flareParticle, center.f_82479_, center.f_82480_, center.f_82481_,
                    1, 0, 0, 0, 0);
        }

        // Damage check happens once, here, against the fully-lit outline — mid-draw partial lines
        // are not in play yet, so no one can be caught by a line that is still growing.
        List<Vec3[]> segments = new ArrayList<>(EDGES.length);
        // Segment endpoints are rebuilt from POINTS with the current scale rather than carried
        // over from the draw steps.
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(center, axisX, axisY, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, axisX, axisY, POINTS[edge[1]], scale);
            segments.add(new Vec3[]{a, b});
        }

        // A radius of 9 local units covers the farthest vertex, the left claw tip {-7.2,4.2} at
        // about 8.3 units from center. At scale 0.5, that is 4.5 blocks.
        float searchRadius = 9.0f * scale;
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, center, searchRadius, caster);
        for (LivingEntity target : targets) {
            // Lines are tested against the entity's bounding box grown by thickness, so a line
            // crossing any part of the body counts, not only the feet.
            AABB box = target.m_20191_().m_82400_(thickness);
            for (Vec3[] segment : segments) {
                // A segment counts if its start lies inside the grown box or the clip between its
                // endpoints meets the box. The break ends the loop at the first hit, so each
                // target takes flare damage at most once however many lines cross it.
                if (box.m_82390_(segment[0]) || box.m_82371_(segment[0], segment[1]).isPresent()) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                    break;
                }
            }
        }

        // The stinger follows 4 ticks after the flare; this delay is fixed, not a parameter.
        DelayedTaskScheduler.schedule(
                () -> stingerStrike(level, caster, params, center, axisX, axisY),
                4);
    }

    // ── Stinger strike — one bolt into the first target found in range ────────

    private void stingerStrike(ServerLevel level, LivingEntity caster, ParamValues params,
                               Vec3 center, Vec3 axisX, Vec3 axisY) {
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.5f);
        // The tip is placed with the same center, axes and scale as the outline, so the bolt
        // leaves the drawn end of the tail.
        Vec3 stingerTip = worldPoint(center, axisX, axisY, POINTS[STINGER_TIP_INDEX], scale);
        ParticleOptions stingerParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("stingerParticle", "minecraft:soul_fire_flame"));
        double acquireRange = params.getFloat("stingerRange", 16.0f);
        // acquireRange is a half-width, so the search is a cube 2 × range on a side (32 blocks at
        // the default 16) centered on the tip, not a sphere.
        AABB acquireBox = new AABB(
                stingerTip.f_82479_ - acquireRange, stingerTip.f_82480_ - acquireRange, stingerTip.f_82481_ - acquireRange,
                stingerTip.f_82479_ + acquireRange, stingerTip.f_82480_ + acquireRange, stingerTip.f_82481_ + acquireRange);
        List<LivingEntity> found = level.m_6443_(LivingEntity.class, acquireBox,
                candidate -> candidate != caster && candidate.m_6084_());
        // findFirst takes whichever entity the query lists first, not the nearest. If none is
        // found, there is no bolt and no damage, but the fade below still runs.
        LivingEntity target = found.stream().findFirst().orElse(null);
        if (target != null) {
            // The bolt aims one block above the target's position rather than at its feet.
            Vec3 targetCenter = target.m_20182_().m_82520_(0, 1.0, 0);
            if (stingerParticle != null) {
                // drawPath receives a function mapping progress to a point on the straight line
                // from the tip to targetCenter, with 16 as its count argument.
                BranchingParticleUtil.drawPath(level, stingerParticle,
                        progress -> stingerTip.m_165921_(targetCenter, progress), 16);
                SpellParticles.send(level, stingerParticle, targetCenter.f_82479_, targetCenter.f_82480_, targetCenter.f_82481_,
                        25, 0.3, 0.3, 0.3, 0.03);
            }
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    params.getFloat("stingerDamage", 9.0f),
                    params.getString("school", "irons_spellbooks:evocation"), params);
        }

        // fadeTicks is at least 1 so fadeOut draws at least one frame. Frame 0 runs one tick
        // later.
        int fadeTicks = Math.max(1, params.getInt("fadeDurationTicks", 20));
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, axisX, axisY, fadeTicks, 0),
                1);
    }

    // ── Fade-out — outline dims frame by frame ────────────────────────────────

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params,
                         Vec3 center, Vec3 axisX, Vec3 axisY, int totalTicks, int tick) {
        // The fade stops when tick reaches totalTicks or the caster is no longer alive.
        if (!caster.m_6084_() || tick >= totalTicks) return;

        float scale = params.getFloat("scale", 0.5f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float progress = Mth.m_14036_((float) tick / (float) totalTicks, 0f, 1f);
        // Particles per line shrink as the fade advances, with a floor of 1. With 20 frames: frame
        // 0 gives 5; frame 10 gives (int)(5 × 0.5) = 2; frame 19 gives (int)0.25 = 0, raised to 1.
        int pointsThisFrame = Math.max(1, (int) (5 * (1f - progress)));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, axisX, axisY, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, axisX, axisY, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, pointsThisFrame);
            }
        }

        // Each frame schedules the next one tick later, so the fade spans totalTicks ticks.
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, axisX, axisY, totalTicks, tick + 1),
                1);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private Vec3 worldPoint(Vec3 center, Vec3 axisX, Vec3 axisY, double[] local, float scale) {
        // Computes center + axisX·x·scale + axisY·y·scale. For example, the stinger {0.8,1.6} at
        // scale 0.5 lands 0.4 along axisX and 0.8 along axisY from center.
        return center
                .m_82549_(axisX.m_82490_(local[0] * scale))
                .m_82549_(axisY.m_82490_(local[1] * scale));
    }
}
