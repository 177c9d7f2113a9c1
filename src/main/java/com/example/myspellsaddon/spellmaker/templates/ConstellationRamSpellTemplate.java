/*
 * Runs a spell template as a chain of delayed tasks. cast fixes an origin and a right/up/forward
 * basis. drawStep emits the edges in batches, flare damages entities whose grown boxes meet any
 * line, chargeStep moves the shape along forward and damages around the muzzle, and fadeOut
 * redraws the final frame for a set number of ticks. Each stage reschedules itself or the next one
 * through DelayedTaskScheduler, passing origin, basis and ParamValues by closure, so no state
 * lives on the instance. Every stage first checks the caster and ends the whole chain when that
 * check fails.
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
 * Template: {@code constellation_ram}.
 *
 * <p>A ram constellation is drawn edge by edge in front of the caster. Once drawn it holds briefly,
 * then flares, damaging entities touching its lines. The whole shape then charges forward step by step,
 * damaging around its muzzle point each step, ends with a headbutt impact and fades out.
 */
public class ConstellationRamSpellTemplate implements SpellMakerTemplate {

    /** Local-space constellation vertices (x = right, y = up). */
    private static final double[][] POINTS = {
            {0.0, 0.0},
            {-1.0, 1.2},
            {0.0, 1.8},
            {1.0, 1.2},
            {0.0, -1.0},
            {-1.0, -0.4},
            {1.0, -0.4},
            {-1.2, 1.6},
            {-2.4, 2.4},
            {-3.2, 1.6},
            {-3.0, 0.4},
            {-2.0, -0.2},
            {1.2, 1.6},
            {2.4, 2.4},
            {3.2, 1.6},
            {3.0, 0.4},
            {2.0, -0.2}
    };

    /** Edges of the fixed star-map, drawn in this order during the draw stage. */
    private static final int[][] EDGES = {
            {0, 1}, {0, 2}, {0, 3}, {1, 2}, {2, 3}, {0, 4}, {1, 5}, {3, 6}, {5, 6},
            {1, 7}, {7, 8}, {8, 9}, {9, 10}, {10, 11}, {3, 12}, {12, 13}, {13, 14}, {14, 15}, {15, 16}
    };

    /** Point index of the muzzle, where charge and headbutt damage are centred. */
    private static final int MUZZLE_INDEX = 4;

    @Override
    public String id() {
        return "constellation_ram";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONSTELLATION;
    }

    @Override
    public String displayName() {
        return "Constellation: Ram";
    }

    @Override
    public List<ParamDef> params() {
        // Built as a mutable ArrayList because the shared spell-only params are appended below.
        // Each default here matches the fallback passed to the same key's getter in the stage
        // methods, so the two should be changed together.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("flareParticle", "minecraft:flash", "Flare Particle"),
                ParamDef.particleParam("chargeParticle", "minecraft:crit", "Charge Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("scale", 0.6f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 5.0f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.0f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before Flaring"),

                ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness (for the flare hit)"),
                ParamDef.floatParam("flareDamage", 8.0f, "Damage Dealt on the Flare Pulse"),

                ParamDef.intParam("chargeSteps", 8, "Charge Dash Steps"),
                ParamDef.floatParam("chargeStepDistance", 1.8f, "Distance Traveled Per Charge Step"),
                ParamDef.intParam("chargeStepDelayTicks", 1, "Delay Between Charge Steps"),
                ParamDef.floatParam("chargeDamage", 3.0f, "Per-Step Charge Damage"),
                ParamDef.floatParam("chargeCollisionRadius", 1.6f, "Charge Muzzle Collision Thickness"),
                ParamDef.floatParam("headbuttDamage", 20.0f, "Final Headbutt Impact Damage"),
                ParamDef.floatParam("headbuttRadius", 2.5f, "Final Headbutt Impact Radius"),
                ParamDef.intParam("fadeDurationTicks", 16, "Fade-Out Duration After The Headbutt (ticks)"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override handles the cast it returns true, and none of the
        // constellation stages run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        float distance = p.getFloat("distanceFromCaster", 5.0f);
        float height = p.getFloat("heightOffset", 2.0f);

        Vec3 look = caster.m_20154_();
        // Zeroing the middle (y) component keeps forward horizontal, so the shape's charge travels
        // level with the ground.
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A horizontal vector below the 1.0E-4 threshold gives no usable direction, so forward
        // falls back to the fixed vector (0, 0, 1).
        Vec3 forward = horizontal.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : horizontal.m_82541_();
        // With defaults the origin sits 5 blocks along forward and 2 blocks above the caster's
        // position.
        Vec3 origin = caster.m_20182_().m_82549_(forward.m_82490_(distance)).m_82520_(0, height, 0);
        boolean lying = p.getBoolean("lieFlatOnGround", false);

        // Fixed local basis for the entire effect's rigid-body orientation: points are projected as
        // origin + right*x + up*y hanging off the caster's forward direction, once, and never recomputed.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // Right is forward turned a quarter in the horizontal plane: forward (0, 0, 1) gives right
        // (-1, 0, 0), and the dot product -fx*fz + fz*fx is always zero. Lying flat reuses forward
        // as up, so local y points away from the caster and the shape spans the horizontal plane.
        Vec3 up = lying ? forward : new Vec3(0, 1, 0);

        // Starts the draw at edge 0 and covers all 19 edges; the same origin and basis are handed
        // to every later stage.
        drawStep(level, caster, p, origin, right, up, forward, 0, EDGES.length);
    }

    /** Draws the next batch of edges of the constellation, then schedules the flare once done. */
    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues p,
                          Vec3 origin, Vec3 right, Vec3 up, Vec3 forward, int fromEdge, int toEdge) {
        // Failing this caster check drops the task without rescheduling, so no later stage of the
        // spell ever runs.
        if (!caster.m_6084_()) {
            return;
        }
        float scale = p.getFloat("scale", 0.6f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions star = SpellMakerUtil.resolveParticle(p.getResourceLocation("starParticle", "minecraft:glow"));

        // Values below 1 are raised to 1 so each call advances. With the default 2, the 19 edges
        // take 10 calls, and the last call draws only edge 18.
        int edgesPerStep = Math.max(1, p.getInt("edgesPerDrawStep", 2));
        int endEdge = Math.min(toEdge, fromEdge + edgesPerStep);

        for (int edgeIndex = fromEdge; edgeIndex < endEdge; edgeIndex++) {
            int[] edge = EDGES[edgeIndex];
            Vec3 a = worldPoint(origin, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(origin, right, up, POINTS[edge[1]], scale);
            // A particle that fails to resolve only skips drawing; the chain still goes on to the
            // flare.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, a, b, 5);
            }
            if (star != null) {
                // The end point of each newly drawn edge twinkles.
                SpellParticles.send(level, star, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // Once the batch reaches toEdge the shape is complete, and the flare waits
        // holdTicksAfterDraw ticks, with negatives clamped to 0. Otherwise the next batch starts
        // at endEdge after at least one tick.
        if (endEdge >= toEdge) {
            int hold = Math.max(0, p.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(() -> flare(level, caster, p, origin, right, up, forward), hold);
        } else {
            int interval = Math.max(1, p.getInt("drawIntervalTicks", 1));
            DelayedTaskScheduler.schedule(() -> drawStep(level, caster, p, origin, right, up, forward, endEdge, toEdge), interval);
        }
    }

    /** Flares the full shape, damaging entities close to any of its lines, then starts the charge. */
    private void flare(ServerLevel level, LivingEntity caster, ParamValues p,
                       Vec3 origin, Vec3 right, Vec3 up, Vec3 forward) {
        if (!caster.m_6084_()) {
            return;
        }
        float scale = p.getFloat("scale", 0.6f);
        float thickness = p.getFloat("lineHitboxThickness", 0.35f);
        float flareDamage = p.getFloat("flareDamage", 8.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");

        ParticleOptions flare = SpellMakerUtil.resolveParticle(p.getResourceLocation("flareParticle", "minecraft:flash"));
        if (flare != null) {
            SpellParticles.send(level, flare, origin.f_82479_, origin.f_82480_, origin.f_82481_, 1, 0, 0, 0, 0);
        }

        // Segments are built once, so every gathered target is tested against the same 19
        // world-space lines.
        List<Vec3[]> segments = new ArrayList<>(EDGES.length);
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(origin, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(origin, right, up, POINTS[edge[1]], scale);
            segments.add(new Vec3[]{a, b});
        }

        // The radius only preselects candidates; the line test below decides who is hit. The
        // farthest vertex, (3.2, 1.6), lies about 3.58 local units from the origin, within the 6
        // units used here. At the default scale of 0.6 the radius is 3.6.
        float flareRadius = 6.0f * scale;
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, origin, flareRadius, caster)) {
            // Each segment is tested against the target's bounding box grown by the thickness, so a
            // line crossing any part of the body counts, not only the feet.
            AABB box = target.m_20191_().m_82400_(thickness);
            boolean hit = segments.stream().anyMatch(seg ->
                    box.m_82390_(seg[0]) || box.m_82371_(seg[0], seg[1]).isPresent());
            // A target touching several lines is still damaged once, because anyMatch stops at the
            // first segment that hits.
            if (hit) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, flareDamage, school, p);
            }
        }

        // The charge begins 2 ticks after the flare, at step 0 and from the unmoved origin.
        DelayedTaskScheduler.schedule(() -> chargeStep(level, caster, p, origin, right, up, forward, 0), 2);
    }

    /**
     * Advances the whole form forward one step, damaging around its muzzle point, and at the final
     * step triggers the headbutt impact and begins fading out.
     */
    private void chargeStep(ServerLevel level, LivingEntity caster, ParamValues p,
                            Vec3 origin, Vec3 right, Vec3 up, Vec3 forward, int step) {
        if (!caster.m_6084_()) {
            return;
        }
        float scale = p.getFloat("scale", 0.6f);
        float stepDistance = p.getFloat("chargeStepDistance", 1.8f);
        // The shape moves before it is drawn, so even step 0 appears one chargeStepDistance ahead.
        // The moved origin passes on to the next step, giving chargeSteps times the distance in
        // all: 8 * 1.8 = 14.4 blocks with defaults.
        Vec3 newOrigin = origin.m_82549_(forward.m_82490_(stepDistance));
        float collisionThickness = p.getFloat("chargeCollisionRadius", 1.6f);
        String school = p.getString("school", "irons_spellbooks:evocation");

        ParticleOptions charge = SpellMakerUtil.resolveParticle(p.getResourceLocation("chargeParticle", "minecraft:crit"));

        // Clamped to at least 1, so zero or negative chargeSteps still runs one step, and that
        // step is also the final headbutt step.
        int totalSteps = Math.max(1, p.getInt("chargeSteps", 8));
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(newOrigin, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(newOrigin, right, up, POINTS[edge[1]], scale);
            if (charge != null) {
                SpellMakerUtil.spawnParticleLine(level, charge, a, b, 3);
            }
        }

        // Charge damage is applied around the muzzle point each step.
        Vec3 muzzlePoint = worldPoint(newOrigin, right, up, POINTS[MUZZLE_INDEX], scale);
        // Point 4 is (0, -1), so when upright the muzzle sits one scale below the moved origin
        // (0.6 with defaults), or that far back toward the caster when lying flat, since up equals
        // forward. A target is hit again on every step it stays inside the radius; nothing tracks
        // earlier hits.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, muzzlePoint, collisionThickness, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("chargeDamage", 3.0f), school, p);
        }

        // On the last step a target near the muzzle takes both this step's charge damage and the
        // headbutt damage, because both loops run.
        if (step >= totalSteps - 1) {
            // Final step: headbutt impact at the muzzle, then fade out.
            if (charge != null) {
                SpellParticles.send(level, charge, muzzlePoint.f_82479_, muzzlePoint.f_82480_, muzzlePoint.f_82481_, 60, 0.8, 0.6, 0.8, 0.06);
            }
            float headbuttRadius = p.getFloat("headbuttRadius", 2.5f);
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, muzzlePoint, headbuttRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("headbuttDamage", 20.0f), school, p);
            }
            int fadeTicks = Math.max(1, p.getInt("fadeDurationTicks", 16));
            // The fade keeps the final origin and drops forward, because the shape no longer
            // moves.
            DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, p, newOrigin, right, up, fadeTicks, 0), 1);
            return;
        }

        // Delays below 1 are raised to 1 tick, so each step lands on a later tick.
        int delay = Math.max(1, p.getInt("chargeStepDelayTicks", 1));
        DelayedTaskScheduler.schedule(() -> chargeStep(level, caster, p, newOrigin, right, up, forward, step + 1), delay);
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues p,
                         Vec3 origin, Vec3 right, Vec3 up, int totalTicks, int tick) {
        // tick counts up from 0, so the fade draws totalTicks frames, one per tick, and stops once
        // tick reaches totalTicks. A null particle still runs the full count of empty ticks.
        if (!caster.m_6084_() || tick >= totalTicks) {
            return;
        }
        float scale = p.getFloat("scale", 0.6f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float progress = Mth.m_14036_((float) tick / totalTicks, 0.0f, 1.0f);
        // The last argument to spawnParticleLine shrinks from 5 toward 1 as progress grows. With
        // 16 ticks, tick 4 gives (int)(5 * 0.75) = 3, and tick 13 gives (int)0.9375 = 0, which is
        // raised to 1.
        int step = Math.max(1, (int) (5 * (1.0f - progress)));

        if (particle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(origin, right, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(origin, right, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, particle, a, b, step);
            }
        }
        DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, p, origin, right, up, totalTicks, tick + 1), 1);
    }

    private Vec3 worldPoint(Vec3 origin, Vec3 right, Vec3 up, double[] local, float scale) {
        // Maps a local (x, y) to origin + right*x*scale + up*y*scale. For point (-2.4, 2.4) at
        // scale 0.6 that is -1.44 along right and 1.44 along up.
        return origin.m_82549_(right.m_82490_(local[0] * scale)).m_82549_(up.m_82490_(local[1] * scale));
    }
}
