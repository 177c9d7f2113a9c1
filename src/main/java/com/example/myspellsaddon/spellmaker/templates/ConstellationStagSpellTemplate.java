package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
 * Draws a stag constellation in line-particles: body, neck, head and a branching antler on
 * each side — 21 points, 22 edges in all. After a short hold the antler tips fire a fan
 * volley of bolts — each tip launches {@code boltsPerTine} bolts, the whole volley spread
 * evenly across a half circle — which home in on nearby targets or fly blind when there are
 * none. Then the whole shape fades out.
 */
public class ConstellationStagSpellTemplate implements SpellMakerTemplate {

    /**
     * Normalized points (units × the {@code scale} param): body at the origin, neck and
     * head above it, tail and legs below, then a left and a right antler, each a main beam
     * with two side branches.
     */
    private static final double[][] POINTS = {
            {0, 0},      // 0  body
            {-1, 1.4},   // 1  neck
            {0, 2.2},    // 2  head
            {1, 1.4},    // 3  neck mirror
            {0, -1.2},   // 4  tail tip
            {-1.2, -0.6},// 5  rear leg
            {1.2, -0.6}, // 6  rear leg mirror
            {-1, 1.8},   // 7  left antler base
            {-1.8, 3.2}, // 8  left antler beam
            {-2.4, 4.8}, // 9  left antler beam
            {-2.6, 6.4}, // 10 left antler beam tip
            {-3.8, 4.2}, // 11 left antler branch
            {-4.2, 5.6}, // 12 left antler branch tip
            {-3.4, 6.8}, // 13 left antler secondary branch tip
            {1, 1.8},    // 14 right antler base
            {1.8, 3.2},  // 15
            {2.4, 4.8},  // 16
            {2.6, 6.4},  // 17 right antler beam tip
            {3.8, 4.2},  // 18 right antler branch
            {4.2, 5.6},  // 19 right antler branch tip
            {3.4, 6.8},  // 20 right antler secondary branch tip
    };
    /** 22 edges connecting the points, in draw order: body and head, then the left antler,
     *  then the right antler. */
    private static final int[][] EDGES = {
            {0, 1}, {0, 2}, {0, 3}, {1, 2}, {2, 3}, {0, 4}, {1, 5}, {3, 6},
            {1, 7}, {7, 8}, {8, 9}, {9, 10},
            {8, 11}, {11, 12}, {9, 13},
            {3, 14}, {14, 15}, {15, 16}, {16, 17},
            {15, 18}, {18, 19}, {16, 20},
    };
    /** Antler tips the volley fires from: left antler first, then the right. */
    private static final int[] FIRE_POINTS = {10, 12, 13, 17, 19, 20};
    /** Upper bound on bolts fired from each antler tip. */
    private static final int MAX_BOLTS_PER_TINE = 12;

    @Override public String id() { return "constellation_stag"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation: Stag"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark",
                        "Fan Volley Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.0f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.5f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Rack Holds Before Firing"),
                ParamDef.floatParam("volleyRange", 12.0f, "Fan Volley Bolt Range"),
                ParamDef.intParam("boltsPerTine", 3,
                        "Bolts Fired Per Tine Tip (Spread Across The Fan)"),
                ParamDef.floatParam("boltDamage", 5.0f, "Per-Bolt Impact Damage"),
                ParamDef.floatParam("boltCollisionRadius", 1.1f, "Bolt Impact Collision Thickness"),
                ParamDef.floatParam("boltSpeed", 2.0f, "Homing Bolt Speed (Blocks/Tick)"),
                ParamDef.floatParam("boltTurnStrength", 0.35f, "Homing Turn Strength (0-1)"),
                ParamDef.intParam("boltMaxLifeTicks", 30, "Max Homing Bolt Lifetime (ticks)"),
                ParamDef.intParam("fadeDurationTicks", 18,
                        "Fade-Out Duration After The Volley (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Parameters shared by every spell are appended after the template's own.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound-spell override replaces this cast entirely, and nothing is drawn.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float distance = params.getFloat("distanceFromCaster", 6.0f);
        float height = params.getFloat("heightOffset", 2.5f);

        Vec3 look = caster.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A caster looking straight up or down has almost no horizontal look. Normalizing that
        // would be unstable, so +Z is used instead.
        Vec3 forward = horizontal.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : horizontal.m_82541_();
        // The anchor is distance blocks ahead along the horizontal forward and height blocks above
        // the caster's feet. Every point, bolt origin and fade is measured from it.
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(distance)).m_82520_(0, height, 0);

        boolean lieFlat = params.getBoolean("lieFlatOnGround", false);
        // The horizontal perpendicular to forward. It flips to the other side if the sign is
        // swapped, which would mirror the antlers.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Lying flat, the shape's "up" axis runs along forward, so the stag's y extends away from
        // the caster on the ground plane instead of upward.
        Vec3 up = lieFlat ? forward : new Vec3(0, 1, 0);

        drawStep(level, caster, params, center, right, up, forward, 0, EDGES.length);
    }

    /** Connects the next few edges, then schedules itself with the remaining range — the whole
     *  stag draws in over a series of short delays instead of all at once. */
    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 center, Vec3 right, Vec3 up, Vec3 forward, int fromEdge, int toEdge) {
        // Every scheduled stage checks the caster first. If the caster dies, the chain ends and
        // nothing more is drawn, fired or faded.
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("starParticle", "minecraft:glow"));

        // The exclusive end of this batch, capped at toEdge so the last batch never indexes past
        // EDGES. edgesPerDrawStep below 1 is treated as 1 so the draw always advances. With the
        // default 2, the 22 edges take 11 steps.
        int isLast = Math.min(toEdge, fromEdge + Math.max(1, params.getInt("edgesPerDrawStep", 2)));
        for (int i = fromEdge; i < isLast; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            if (lineParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            }
            if (starParticle != null) {
                SpellParticles.send(level, starParticle, b.f_82479_, b.f_82480_, b.f_82481_,
                        3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // Once the last edge is drawn, no further draw step is scheduled, and the chain passes to
        // the volley.
        if (isLast >= toEdge) {
            // Whole stag drawn — hold the complete constellation before it looses its bolts.
            int hold = Math.max(0, params.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(
                    () -> fanVolley(level, caster, params, center, right, up, forward), hold);
            return;
        }
        // Clamped to at least 1 tick so each step lands on a later tick.
        int step = Math.max(1, params.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(
                () -> drawStep(level, caster, params, center, right, up, forward, isLast, toEdge), step);
    }

    /**
     * The volley: each antler tip fires {@code boltsPerTine} bolts, all bolts spread evenly
     * across a half circle around the cast direction. With living targets in range the bolts
     * home in on them in turn; otherwise every bolt flies blind along its fan heading. Then
     * the whole shape fades.
     */
    private void fanVolley(ServerLevel level, LivingEntity caster, ParamValues params,
                           Vec3 center, Vec3 right, Vec3 up, Vec3 forward) {
        if (!caster.m_6084_()) return;

        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        double range = params.getFloat("volleyRange", 12.0f);
        // Clamped to 1..MAX_BOLTS_PER_TINE, so a volley is 6 to 72 bolts. Zero or negative
        // settings still fire one bolt per tip.
        int perTine = Math.min(MAX_BOLTS_PER_TINE, Math.max(1, params.getInt("boltsPerTine", 3)));
        int total = FIRE_POINTS.length * perTine;
        // atan2(z, x) matches the cos/sin heading below. At angle == baseYaw the heading is
        // cos/sin of that yaw, which is the horizontal forward again, so the fan centres on the
        // cast direction.
        double baseYaw = Math.atan2(forward.f_82481_, forward.f_82479_);
        float collisionRadius = params.getFloat("boltCollisionRadius", 1.1f);

        // Targets are picked once at launch; an empty list means every bolt flies blind.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new net.minecraft.world.phys.AABB(
                        center.f_82479_ - range, center.f_82480_ - range, center.f_82481_ - range,
                        center.f_82479_ + range, center.f_82480_ + range, center.f_82481_ + range),
                e -> e != caster && e.m_6084_());

        // Counts across all tips, so the fan spreads over the whole volley rather than restarting
        // at each tip.
        int bolt = 0;      // global bolt index — drives the fan spread
        int homeIndex = 0; // rotates homing bolts across the target list
        for (int tip : FIRE_POINTS) {
            Vec3 from = worldPoint(center, right, up, POINTS[tip], scale);
            for (int j = 0; j < perTine; j++) {
                double angle = baseYaw - Math.PI / 2
                        + Math.PI * (total == 1 ? 0.5 : (double) bolt / (total - 1));
                Vec3 heading = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                // Targets are fixed at launch, so a volley is either all blind bolts or all homing
                // bolts.
                if (targets.isEmpty()) {
                    fireBlindBolt(level, caster, params, from, heading, range, boltParticle, collisionRadius);
                } else {
                    // Homing bolts go round the target list in launch order. With 2 targets, bolts
                    // alternate between them, so each is chased by about half the volley.
                    LivingEntity target = targets.get(homeIndex % targets.size());
                    homeIndex++;
                    homeBolt(level, caster, params, from, heading, target, boltParticle, 0);
                }
                bolt++;
            }
        }

        // The volley is away — the stag fades.
        DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, params, center, right, up,
                Math.max(1, params.getInt("fadeDurationTicks", 18)), 0), 1);
    }

    /** No target to chase: the bolt flies its fan heading only, "lands" at its range, bursts
     *  there, and strikes anything within {@code radius} of the burst. */
    private void fireBlindBolt(ServerLevel level, LivingEntity caster, ParamValues params,
                               Vec3 from, Vec3 heading, double range, ParticleOptions boltParticle,
                               float radius) {
        // A blind bolt never checks for collision along its path. Damage is dealt only around the
        // end point, range blocks out along the flat heading.
        Vec3 to = from.m_82549_(heading.m_82490_(range));
        if (boltParticle != null) {
            BranchingParticleUtil.drawPath(level, boltParticle,
                    t -> from.m_165921_(to, t), 14);
            SpellParticles.send(level, boltParticle, to.f_82479_, to.f_82480_, to.f_82481_,
                    10, 0.2, 0.2, 0.2, 0.02);
        }
        // The caster is passed as the exclusion for the radius search.
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, to, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit,
                    params.getFloat("boltDamage", 5.0f),
                    params.getString("school", "irons_spellbooks:evocation"), params);
        }
    }

    /** Self-rescheduling homing bolt: steps toward the target each tick until it arrives,
     *  then bursts and damages everything within {@code boltCollisionRadius}. Stops if the
     *  caster or target dies or the bolt outlives {@code boltMaxLifeTicks}. */
    private void homeBolt(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 from, Vec3 heading, LivingEntity target, ParticleOptions boltParticle,
                          int ticksFlying) {
        // A bolt whose target dies in flight is dropped silently, with no burst or damage.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        double speed = params.getFloat("boltSpeed", 2.0f);
        float turnStrength = params.getFloat("boltTurnStrength", 0.35f);
        float collisionRadius = params.getFloat("boltCollisionRadius", 1.1f);

        HomingStepUtil.Step step = HomingStepUtil.step(from, heading,
                target.m_20182_().m_82520_(0, 1, 0), speed, turnStrength);
        Vec3 here = step.position;

        if (boltParticle != null) {
            SpellParticles.send(level, boltParticle, here.f_82479_, here.f_82480_, here.f_82481_,
                    4, 0.08, 0.08, 0.08, 0.01);
        }

        // An arriving bolt bursts and ends here. Its damage is area damage around the burst point,
        // so nearby entities other than the target can be hit too.
        if (step.arrived) {
            if (boltParticle != null) {
                SpellParticles.send(level, boltParticle, here.f_82479_, here.f_82480_, here.f_82481_,
                        10, 0.2, 0.2, 0.2, 0.02);
            }
            for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, here, collisionRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit,
                        params.getFloat("boltDamage", 5.0f),
                        params.getString("school", "irons_spellbooks:evocation"), params);
            }
            return;
        }

        // The lifetime check comes after the arrival check, so a bolt can still hit on its final
        // tick. A lifetime below 1 is treated as 1.
        if (ticksFlying >= Math.max(1, params.getInt("boltMaxLifeTicks", 30))) return;

        DelayedTaskScheduler.schedule(() -> homeBolt(level, caster, params,
                here, step.heading, target, boltParticle, ticksFlying + 1), 1);
    }

    /** Stepped fade-out: every edge is redrawn each tick with fewer particles as the fade
     *  progresses. */
    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params,
                         Vec3 center, Vec3 right, Vec3 up, int totalTicks, int tick) {
        // The tick stops at totalTicks, so the fade redraws exactly totalTicks times.
        if (!caster.m_6084_() || tick >= totalTicks) return;
        float scale = params.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("lineParticle", "minecraft:end_rod"));
        // The ratio is already in 0..1 for the ticks that run. The clamp only guards the range.
        float progress = Mth.m_14036_((float) tick / totalTicks, 0.0f, 1.0f);
        // Fewer particles per edge as it fades — the path thins out, not just dims.
        int segments = Math.max(1, (int) (5 * (1.0f - progress)));
        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, segments);
            }
        }
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, params, center, right, up, totalTicks, tick + 1), 1);
    }

    /** Maps a 2D point (x units right, y units up) onto the world basis, scaled. */
    private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] point, float scale) {
        // x runs along right and y along up. Both are scaled by the same factor, so the default
        // 0.55 places the beam tip at y 6.4 about 3.5 blocks above the centre.
        return center.m_82549_(right.m_82490_(point[0] * scale))
                .m_82549_(up.m_82490_(point[1] * scale));
    }
}
