/*
 * Fires a volley of up to twelve gravity-free block pellets that fly forward from a point just
 * ahead of the caster while weaving through a square formation. cast builds a forward/right/up
 * frame from the caster's look direction and gives each pellet one of eight square points.
 * launchPellet spawns and configures each pellet. weavePellet then reschedules itself one tick at
 * a time through DelayedTaskScheduler, recomputing the pellet's target position from the tick
 * count alone. Each pellet's chain ends when the pellet is gone, the caster is no longer alive, or
 * the flight-tick budget runs out.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class TheOctoSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_PELLET_COUNT = 12;
    private static final int MAX_FLIGHT_TICKS = 60;

    // Eight (right, up) points walked around the square's perimeter; pellets past the eighth reuse them.
    private static final double[][] SQUARE_OFFSETS = {
        {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}
    };

    @Override public String id() { return "the_octo"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The Octo"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("pelletBlockVisual", "minecraft:prismarine", "Pellet Block Visual"),
            ParamDef.particleParam("pelletParticle", "minecraft:bubble", "Pellet Trail Particle"),
            ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("pelletCount", 8, "Pellet Count (real weapon fires 8, capped at 12 — extras are added to the square's own points, not a separate ring)"),
            ParamDef.floatParam("range", 20f, "Max Range Before a Pellet That Missed Everything Quietly Vanishes"),
            ParamDef.floatParam("speed", 1.6f, "Forward Travel Speed (blocks/tick)"),
            ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes the Square Spawns"),
            ParamDef.floatParam("gridSpacing", 0.6f, "Square Formation Half-Width at Full Spread"),
            ParamDef.intParam("wavePeriodTicks", 16, "Ticks for One Full Spread-Cross-Spread Weave Cycle"),
            ParamDef.floatParam("pelletDamage", 4.0f, "Damage Per Pellet (each is its own full hit, not divided across the volley)"),
            ParamDef.floatParam("splashRadius", 0.8f, "Small Per-Pellet Splash Radius on Hit"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 forward = caster.m_20154_();
        // Crossing forward with world up gives a sideways axis, but when the look is nearly
        // vertical (|y| >= 0.99) that cross product shrinks toward zero and normalizing it would
        // be unstable, so the X axis is used instead.
        Vec3 right = forward.m_82537_(Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = forward.m_82537_(right).m_82541_();
        float spawnOffset = p.getFloat("spawnOffset", 0.6f);
        Vec3 squareCenter = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(spawnOffset));
        // Clamped to 1..12, so values above eight reuse square points: with 10 pellets, pellets 8
        // and 9 take indices 0 and 1 and overlap the first two pellets' paths exactly.
        int pelletCount = Math.min(MAX_PELLET_COUNT, Math.max(1, p.getInt("pelletCount", 8)));
        // Flight time is range divided by speed, with speed floored at 0.05 to avoid dividing by
        // zero, at least 1 tick and at most 60: range 20 at speed 1.6 gives 12.5, truncated to 12
        // ticks.
        int flightTicks = Math.min(MAX_FLIGHT_TICKS, (int) Math.max(1f, p.getFloat("range", 20f) / Math.max(0.05f, p.getFloat("speed", 1.6f))));

        for (int i = 0; i < pelletCount; i++) {
            // The modulo wraps the index back to the start of the eight offsets for pellets beyond
            // the eighth.
            double[] offset = SQUARE_OFFSETS[i % SQUARE_OFFSETS.length];
            launchPellet(level, caster, p, squareCenter, forward, right, up, offset[0], offset[1], flightTicks);
        }
    }

    private void launchPellet(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 squareCenter, Vec3 forward, Vec3 right, Vec3 up, double rightWeight, double upWeight, int flightTicks) {
        CraftedBlockBoltProjectile pellet = new CraftedBlockBoltProjectile(level, caster);
        pellet.configure(p, "pelletBlockVisual", "minecraft:prismarine");
        pellet.setImpactStats(p.getFloat("pelletDamage", 4f), p.getFloat("splashRadius", 0.8f),
            SpellMakerUtil.resolveParticle(p.getResourceLocation("burstParticle", "minecraft:crit")));
        // No gravity; weavePellet drives the motion each tick.
        pellet.m_20242_(true);
        pellet.setTrailParticle(SpellMakerUtil.resolveParticle(p.getResourceLocation("pelletParticle", "minecraft:bubble")));
        // Every pellet starts stacked on squareCenter; the first weave step is what spreads them
        // out to their square points.
        pellet.m_6034_(squareCenter.f_82479_, squareCenter.f_82480_, squareCenter.f_82481_);
        level.m_7967_(pellet);
        // Tick 0 runs immediately in this call, so the first movement is set in the same server
        // tick as the spawn.
        weavePellet(level, caster, p, pellet, squareCenter, forward, right, up, rightWeight, upWeight, 0, flightTicks);
    }

    // Forward travels linearly; the offset toward this pellet's square point is scaled by a cosine,
    // so the square collapses, crosses over to the opposite side and spreads again as it travels.
    private void weavePellet(ServerLevel level, LivingEntity caster, ParamValues p, CraftedBlockBoltProjectile pellet, Vec3 squareCenter, Vec3 forward, Vec3 right, Vec3 up, double rightWeight, double upWeight, int tick, int maxTicks) {
        // A pellet that is already gone just stops its chain. Otherwise a caster that is no longer
        // alive, or reaching maxTicks, discards the pellet so one that missed everything does not
        // linger.
        if (pellet.m_213877_()) return;
        if (!caster.m_6084_() || tick >= maxTicks) {
            pellet.m_146870_();
            return;
        }
        float speed = Math.max(0.05f, p.getFloat("speed", 1.6f));
        float spacing = p.getFloat("gridSpacing", 0.6f);
        int period = Math.max(2, p.getInt("wavePeriodTicks", 16));
        // Using tick + 1 aims at where the pellet should be after this step. With period 16, tick
        // 0 gives cos(π/8) ≈ 0.92 (near full spread), tick 3 gives 0 (square collapsed onto the
        // center line), and tick 7 gives -1 (fully crossed to the opposite corner).
        double warp = Math.cos(2 * Math.PI * (tick + 1) / period);
        Vec3 lateralOffset = right.m_82490_(rightWeight * spacing * warp).m_82549_(up.m_82490_(upWeight * spacing * warp));
        // The target is rebuilt from squareCenter and the tick count rather than from the pellet's
        // current position, so any drift from collisions or rounding does not accumulate across
        // ticks.
        Vec3 nextPos = squareCenter.m_82549_(forward.m_82490_((double) speed * (tick + 1))).m_82549_(lateralOffset);
        // The motion vector is the gap between the target and where the pellet is now, so one tick
        // of travel lands it on nextPos.
        pellet.m_20256_(nextPos.m_82546_(pellet.m_20182_()));
        DelayedTaskScheduler.schedule(() -> weavePellet(level, caster, p, pellet, squareCenter, forward, right, up, rightWeight, upWeight, tick + 1, maxTicks), 1);
    }
}
