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

/**
 * Spawns a fluttering swarm of butterflies that wander loosely through the air
 * instead of flying straight, but are weakly pulled toward the nearest enemy in
 * range. Each butterfly carries its own small payload that goes off on impact;
 * a butterfly that survives the full flight time simply fizzles out.
 */
public class ButterflyFlutterSwarmSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the swarm at 10, since each butterfly schedules one steering task per tick.
     */
    private static final int MAX_BUTTERFLY_COUNT = 10;
    /**
     * Caps per-butterfly lifetime, which also bounds its chain of scheduled ticks to 150.
     */
    private static final int MAX_FLIGHT_TICKS = 150;

    @Override
    public String id() { return "butterfly_flutter_swarm"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Butterfly Flutter Swarm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("butterflyBlockVisual", "minecraft:pink_wool", "Butterfly Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:end_rod", "Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),

                ParamDef.intParam("butterflyCount", 5, "Butterflies Spawned (capped at " + MAX_BUTTERFLY_COUNT + ")"),
                ParamDef.floatParam("seekRadius", 12.0f, "Radius Each Butterfly Weakly Pulls Toward the Nearest Enemy Within"),
                ParamDef.floatParam("flutterSpeed", 0.5f, "Flight Speed (blocks/tick)"),
                ParamDef.floatParam("wanderStrength", 0.5f, "How Much Random Jitter vs. Steady Heading Each Tick (0 = straight line, 1 = fully random)"),
                ParamDef.floatParam("pullStrength", 0.15f, "How Strongly the Nearest Enemy Bends the Wander (0 = ignores enemies entirely)"),
                ParamDef.intParam("maxFlightTicks", 80, "Max Ticks Before a Butterfly Fizzles (capped at " + MAX_FLIGHT_TICKS + ")"),

                ParamDef.floatParam("damage", 3.0f, "Damage Per Butterfly"),
                ParamDef.floatParam("impactRadius", 0.6f, "Per-Butterfly Impact Radius"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        // Spawned half a block ahead along the look so butterflies don't start inside the caster.
        Vec3 spawnPos = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));

        // Clamped to 1..10, so a zero count still casts one butterfly.
        int count = Math.min(MAX_BUTTERFLY_COUNT, Math.max(1, values.getInt("butterflyCount", 5)));
        int maxFlightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("maxFlightTicks", 80)));

        for (int i = 0; i < count; i++) {
            // Each butterfly gets its own slightly-offset starting heading so they
            // fan out instead of overlapping in a single line.
            double yawOffset = (level.f_46441_.m_188501_() - 0.5) * Math.PI * 0.6;
            Vec3 startHeading = rotateAroundY(look, yawOffset);

            CraftedBlockBoltProjectile butterfly = new CraftedBlockBoltProjectile(level, caster);
            butterfly.configure(values, "butterflyBlockVisual", "minecraft:pink_wool");
            butterfly.setImpactStats(
                    values.getFloat("damage", 3.0f),
                    values.getFloat("impactRadius", 0.6f),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("burstParticle", "minecraft:crit")));
            // Gravity is off because flutterTick rewrites the velocity every tick anyway.
            butterfly.m_20242_(true); // Unaffected by gravity.
            butterfly.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:end_rod")));
            butterfly.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

            // Seed initial velocity along the (slightly jittered) starting heading.
            float speed = Math.max(0.05f, values.getFloat("flutterSpeed", 0.5f));
            butterfly.m_6686_(startHeading.f_82479_, startHeading.f_82480_, startHeading.f_82481_, speed, 0.0f);
            level.m_7967_(butterfly);

            // Start steering; the butterfly is removed after maxFlightTicks if it
            // never hits anything first.
            flutterTick(level, caster, values, butterfly, startHeading, 0, maxFlightTicks);
        }
    }

    /**
     * Re-steers a butterfly: blends a random wander offset with its current
     * heading, then leans toward the nearest living entity within seekRadius.
     * Each call schedules the next one a tick later.
     */
    private void flutterTick(ServerLevel level, LivingEntity caster, ParamValues values,
                             CraftedBlockBoltProjectile butterfly, Vec3 heading,
                             int ticksAlive, int maxFlightTicks) {
        // A removed butterfly (after impact) ends the chain, with no further task scheduled.
        if (butterfly.m_213877_()) return;
        // Reaching the tick cap or losing the caster removes the butterfly with no blast.
        if (!caster.m_6084_() || ticksAlive >= maxFlightTicks) {
            // Fizzle out once the cap runs out, or if the caster died mid-flight.
            butterfly.m_146870_();
            return;
        }

        float seekRadius = values.getFloat("seekRadius", 12.0f);
        // Clamped to 0..1 so the heading and jitter weights stay a convex blend.
        float wanderStrength = Math.max(0.0f, Math.min(1.0f, values.getFloat("wanderStrength", 0.5f)));
        // Only the lower bound is clamped; a large pull can outweigh both wander and heading.
        float pullStrength = Math.max(0.0f, values.getFloat("pullStrength", 0.15f));
        float speed = Math.max(0.05f, values.getFloat("flutterSpeed", 0.5f));

        // Random jitter: a small random unit-ish vector blended in by wanderStrength.
        Vec3 jitter = new Vec3(
                level.f_46441_.m_188501_() * 2.0f - 1.0f,
                (level.f_46441_.m_188501_() * 2.0f - 1.0f) * 0.3, // Keep vertical jitter subtler than horizontal.
                level.f_46441_.m_188501_() * 2.0f - 1.0f
        );
        // With wander 0.5 this is half the old heading plus half the jitter; at 1 the heading is
        // ignored.
        Vec3 steered = heading.m_82490_(1.0 - wanderStrength).m_82549_(jitter.m_82490_(wanderStrength));

        // Weak pull toward the nearest enemy in radius, if any.
        LivingEntity nearest = SpellMakerUtil.findNearestLiving(level, butterfly.m_20182_(), seekRadius, caster);
        if (nearest != null && pullStrength > 0.0f) {
            // Aims at the target's mid-height rather than its feet.
            Vec3 toTarget = nearest.m_20182_().m_82520_(0, nearest.m_20206_() * 0.5, 0).m_82546_(butterfly.m_20182_());
            // A target sitting on the butterfly gives a near-zero vector that can't be normalized,
            // so the pull is skipped.
            if (toTarget.m_82556_() > 1.0E-4) {
                steered = steered.m_82549_(toTarget.m_82541_().m_82490_(pullStrength));
            }
        }
        // If the steered vector is near zero, keep the current heading for this tick.
        Vec3 nextHeading = (steered.m_82556_() < 1.0E-4) ? heading : steered.m_82541_();

        // Velocity is overwritten each tick, so speed is constant and any drag is cancelled.
        butterfly.m_20256_(nextHeading.m_82490_(speed));
        DelayedTaskScheduler.schedule(() -> flutterTick(level, caster, values, butterfly, nextHeading, ticksAlive + 1, maxFlightTicks), 1);
    }

    /** Rotate a direction vector around the world Y (vertical) axis by the given radians. */
    private static Vec3 rotateAroundY(Vec3 dir, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Rotates X and Z and keeps Y, so the caster's pitch is preserved across the fan.
        return new Vec3(dir.f_82479_ * cos + dir.f_82481_ * sin, dir.f_82480_, -dir.f_82479_ * sin + dir.f_82481_ * cos);
    }
}
