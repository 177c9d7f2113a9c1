/*
 * Builds a serpent constellation spell as a chain of scheduled steps. cast fixes a center in front
 * of the caster and two in-plane axes; drawStep draws a batch of edges per call and reschedules
 * itself until all 21 are drawn. After the hold delay, ribVolley fires seven straight bolts, one
 * along each rib, then fadeOut redraws the outline with fewer particles each tick. Center, axes
 * and params are captured once and passed unchanged down the chain, and drawStep, ribVolley and
 * fadeOut each stop when the caster is not alive. Damage comes only from the volley, at the far
 * end of each bolt.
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
 * 뱀자리 — 뱀 모양 선이 그려진 뒤 일곱 갈비뼈 방향으로 볼트를 쏘는 스펠.
 *
 * <p>발동 순서: 21개 가이드 꼭짓점을 잇는 선이 차례로 그려지고, 완성 후 대기 시간을 두고
 * 일곱 갈비뼈마다 척추 부착점에서 갈비뼈 끝 방향으로 볼트가 발사되어 끝점 주변의 대상에게
 * 피해를 준다. 이후 선은 서서히 소멸한다. {@code {x,y}} 꼭짓점은 {@code +x=오른쪽, +y=위}
 * 기준의 로컬 좌표다.</p>
 */
public class ConstellationSerpentSpellTemplate implements SpellMakerTemplate {

    /**
     * Local vertices with x to the right and y up: 0-4 head, 5-12 spine zigzagging downward, 13
     * tail tip, 14-17 right rib tips, 18-20 left rib tips. The head reaches y = 8.8, so at scale
     * 0.55 it sits about 4.84 blocks above center, while the tail ends about 0.77 below.
     */
    private static final double[][] POINTS = {
            // 0..4 머리
            {0.0, 8.0}, {-0.6, 8.8}, {0.6, 8.8},
            {0.0, 7.2},
            {0.9, 8.3},
            // 5..12 척추(몸통), 머리에서 꼬리 방향
            {0.6, 6.4}, {-0.7, 5.6}, {0.7, 4.6}, {-0.7, 3.6},
            {0.6, 2.6}, {-0.6, 1.6}, {0.4, 0.6},
            {-0.3, -0.4},
            // 13 꼬리 끝, 14..17 오른쪽 갈비뼈 끝
            {0.0, -1.4}, {2.2, 6.2},
            {2.6, 4.4}, {2.4, 2.4}, {2.0, 0.4},
            // 18..20 왼쪽 갈비뼈 끝
            {-2.4, 5.4}, {-2.6, 3.4}, {-2.2, 1.4},
    };

    /** 21개 가이드 선(edge). 이 순서대로 그려진다. */
    private static final int[][] EDGES = {
            // 머리와 목
            {0, 1}, {0, 2}, {1, 3}, {2, 3}, {2, 4}, {3, 5},
            // 척추
            {5, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 10}, {10, 11}, {11, 12}, {12, 13},
            // 갈비뼈 — 오른쪽 4개, 왼쪽 3개
            {5, 14}, {7, 15}, {9, 16}, {11, 17},
            {6, 18}, {8, 19}, {10, 20},
    };

    /** 일곱 갈비뼈의 척추 부착점 인덱스. */
    private static final int[] RIB_SPINE_POINTS = {5, 6, 7, 8, 9, 10, 11};
    /** 일곱 갈비뼈의 끝점 인덱스, RIB_SPINE_POINTS 순서와 대응한다. */
    private static final int[] RIB_TIP_POINTS = {14, 18, 15, 19, 16, 20, 17};

    @Override
    public String id() {
        return "constellation_serpent";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONSTELLATION;
    }

    @Override
    public String displayName() {
        return "Constellation: Serpent";
    }

    @Override
    public List<ParamDef> params() {
        // Fallback defaults in the later read calls repeat these values, so changing a default
        // means editing both places.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("volleyParticle", "minecraft:electric_spark", "Rib Volley Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.5f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.0f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Serpent Holds Before Striking"),
                ParamDef.floatParam("volleyRange", 8.0f, "Rib Volley Bolt Range"),
                ParamDef.floatParam("volleyDamage", 5.5f, "Per-Bolt Impact Damage"),
                ParamDef.floatParam("volleyCollisionRadius", 1.1f, "Bolt Impact Collision Thickness"),
                ParamDef.intParam("fadeDurationTicks", 18, "Fade-Out Duration After The Volley (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A handled bound-spell override ends the cast before any drawing or scheduling.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float distanceFromCaster = params.getFloat("distanceFromCaster", 6.5f);
        float heightOffset = params.getFloat("heightOffset", 2.0f);

        Vec3 look = caster.m_20154_();
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A nearly vertical look, with squared horizontal length under 1.0E-4, falls back to +Z
        // instead of normalising a near-zero vector.
        Vec3 forward = horiz.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : horiz.m_82541_();
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(distanceFromCaster)).m_82520_(0, heightOffset, 0);

        boolean lieFlat = params.getBoolean("lieFlatOnGround", false);
        Vec3 axisX = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Lying flat turns local y toward forward, so the head points away from the caster on a
        // horizontal plane.
        Vec3 axisY = lieFlat ? forward : new Vec3(0, 1, 0);

        drawStep(level, caster, params, center, axisX, axisY, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 center, Vec3 axisX, Vec3 axisY, int startEdge, int totalEdges) {
        // A dead caster ends the chain here, since nothing further is scheduled.
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("starParticle", "minecraft:glow"));

        int perStep = Math.max(1, params.getInt("edgesPerDrawStep", 2));
        // With 21 edges and 2 per step, the batches are 0-1, 2-3 … 18-19, then a final step
        // drawing only edge 20: eleven steps in all.
        int endEdge = Math.min(totalEdges, startEdge + perStep);

        for (int i = startEdge; i < endEdge; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, axisX, axisY, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, axisX, axisY, POINTS[edge[1]], scale);
            if (lineParticle != null) SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            if (starParticle != null) {
                SpellParticles.send(level, starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // Once all edges are drawn, the volley is scheduled after holdTicks, clamped to 0 or more.
        if (endEdge >= totalEdges) {
            int holdTicks = Math.max(0, params.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(
                    () -> ribVolley(level, caster, params, center, axisX, axisY),
                    holdTicks);
            return;
        }

        int interval = Math.max(1, params.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(
                () -> drawStep(level, caster, params, center, axisX, axisY, endEdge, totalEdges),
                interval);
    }

    // ── Rib volley — seven bolts, one along each rib ──────────────────────────

    private void ribVolley(ServerLevel level, LivingEntity caster, ParamValues params,
                           Vec3 center, Vec3 axisX, Vec3 axisY) {
        // Runs once after the hold. Each rib fires a bolt and damages entities at its end, then
        // the fade is scheduled.
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions volleyParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("volleyParticle", "minecraft:electric_spark"));
        double range = params.getFloat("volleyRange", 8.0f);
        float collisionRadius = params.getFloat("volleyCollisionRadius", 1.1f);

        // The two rib arrays pair by position: rib 0 joins vertex 5 to 14, rib 1 joins 6 to 18,
        // alternating right and left down the spine.
        for (int rib = 0; rib < RIB_SPINE_POINTS.length; rib++) {
            Vec3 spine = worldPoint(center, axisX, axisY, POINTS[RIB_SPINE_POINTS[rib]], scale);
            Vec3 tip = worldPoint(center, axisX, axisY, POINTS[RIB_TIP_POINTS[rib]], scale);
            // The direction is tip minus spine point. A squared length under 1.0E-4 falls back to
            // +X rather than normalising a degenerate vector.
            Vec3 ribDirection = tip.m_82546_(spine);
            if (ribDirection.m_82556_() < 1.0E-4) {
                ribDirection = new Vec3(1, 0, 0);
            } else {
                ribDirection = ribDirection.m_82541_();
            }
            // The bolt runs range blocks from the spine point, far past the rib tip. For rib 0,
            // the local direction (1.6,-0.2)/1.61 at range 8 ends about 7.94 along axisX and 0.99
            // down axisY. Scale does not change this direction, since both axes are unit length
            // and perpendicular.
            Vec3 end = spine.m_82549_(ribDirection.m_82490_(range));

            if (volleyParticle != null) {
                BranchingParticleUtil.drawPath(level, volleyParticle,
                        progress -> spine.m_165921_(end, progress), 12);
                SpellParticles.send(level, volleyParticle, end.f_82479_, end.f_82480_, end.f_82481_,
                        10, 0.2, 0.2, 0.2, 0.02);
            }

            // Only a cube of half-width collisionRadius around the bolt's end is tested, 2.2
            // blocks on a side at the default 1.1. Entities along the path before the end are not
            // hit.
            AABB box = new AABB(
                    end.f_82479_ - collisionRadius, end.f_82480_ - collisionRadius, end.f_82481_ - collisionRadius,
                    end.f_82479_ + collisionRadius, end.f_82480_ + collisionRadius, end.f_82481_ + collisionRadius);
            // Each rib queries and damages on its own, so an entity inside several end cubes is
            // damaged once per rib that reaches it.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                    t -> t != caster && t.m_6084_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        params.getFloat("volleyDamage", 5.5f),
                        params.getString("school", "irons_spellbooks:evocation"), params);
            }
        }

        // The fade lasts at least one frame and starts one tick after the volley.
        int fadeTicks = Math.max(1, params.getInt("fadeDurationTicks", 18));
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, axisX, axisY, fadeTicks, 0),
                1);
    }

    // ── Fade-out — outline dims frame by frame ────────────────────────────────

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params,
                         Vec3 center, Vec3 axisX, Vec3 axisY, int totalTicks, int tick) {
        // The fade stops at totalTicks frames or when the caster dies.
        if (!caster.m_6084_() || tick >= totalTicks) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float progress = Mth.m_14036_((float) tick / (float) totalTicks, 0f, 1f);
        // With 18 frames, frame 0 draws 5 particles per line, frame 9 draws (int)(5 × 0.5) = 2,
        // and late frames fall to the floor of 1.
        int pointsThisFrame = Math.max(1, (int) (5 * (1f - progress)));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, axisX, axisY, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, axisX, axisY, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, pointsThisFrame);
            }
        }

        // Each frame schedules the next one tick later.
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, axisX, axisY, totalTicks, tick + 1),
                1);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private Vec3 worldPoint(Vec3 center, Vec3 axisX, Vec3 axisY, double[] local, float scale) {
        // Maps a local vertex to world space as center + axisX·x·scale + axisY·y·scale, so all
        // vertices scale uniformly about the center.
        return center
                .m_82549_(axisX.m_82490_(local[0] * scale))
                .m_82549_(axisY.m_82490_(local[1] * scale));
    }
}
