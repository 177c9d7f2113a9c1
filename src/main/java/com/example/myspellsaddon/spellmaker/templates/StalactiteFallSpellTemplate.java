/*
 * Schedules a set of falling spikes scattered inside a disc around the aimed ground point. Each
 * spike's start is offset by its index times the stagger. When a spike drops, the ground under its
 * column is found by a ray, a streak is drawn from spawnHeight above that ground down to it, and
 * the impact is scheduled fallTicks later. The impact bursts particles and damages everything
 * gathered within impactRadius. Parameters are re-read from the same ParamValues at every stage
 * rather than captured once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stalactite Fall (Disasters). Drops a field of falling "stalactite" spikes scattered around
 * the aimed point — independent spikes with a staggered cadence, each damaging what it lands
 * on. {@code spawnHeight} is measured above the actual ground (the column is grounded before
 * the spawn height is added) and {@code impactRadius} sets each spike's damage zone. Anchored
 * at the enemy's feet.
 */
public class StalactiteFallSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on spikes per cast. */
    private static final int MAX_SPIKES = 24;

    @Override public String id() { return "stalactite_fall"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Stalactite Fall"; }

    @Override
    public List<ParamDef> params() {
        // Each key and default here must match what cast, dropSpike and impact read, since those
        // getters repeat the same defaults.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("spikeParticle", "minecraft:crit", "Spike Streak Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:poof", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 20.0f, "Aim Range"),
                ParamDef.floatParam("radius", 5.0f, "Scatter Radius"),
                ParamDef.intParam("spikeCount", 8, "Number of Spikes (capped at " + MAX_SPIKES + ")"),
                ParamDef.floatParam("spawnHeight", 10.0f, "Height Spikes Start Above the Ground"),
                ParamDef.intParam("fallTicks", 10, "Ticks From Spawn to Impact"),
                ParamDef.intParam("staggerTicks", 2, "Ticks Between Each Spike"),
                ParamDef.floatParam("impactRadius", 2.0f, "Impact AoE Radius"),
                ParamDef.floatParam("impactDamage", 7.0f, "Impact Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // If a bound spell override handles the cast, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 20.0f));
        // Clamped to 1..MAX_SPIKES, so 0 gives one spike and 30 gives 24.
        int count = Math.min(MAX_SPIKES, Math.max(1, v.getInt("spikeCount", 8)));
        float radius = v.getFloat("radius", 5.0f);
        // With 8 spikes and stagger 2, spikes drop at ticks 0, 2, … 14, and the last lands at 14 +
        // fallTicks.
        int stagger = Math.max(1, v.getInt("staggerTicks", 2));

        for (int i = 0; i < count; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // Taking the square root of a uniform draw spreads spots evenly over the disc's area
            // instead of bunching them at the centre: a draw of 0.25 with radius 5 gives distance
            // 2.5.
            double distance = Math.sqrt(level.f_46441_.m_188500_()) * radius;
            // The vertical offset is 0, so the spot keeps the origin's height; the real ground
            // height is found later in dropSpike.
            Vec3 spot = origin.m_82520_(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            // Each lambda captures its own spot, so every spike uses the position chosen for it in
            // this iteration.
            DelayedTaskScheduler.schedule(() -> dropSpike(level, caster, v, spot), i * stagger);
        }
    }

    /** Schedules one spike: a streak dropping from above until it impacts. */
    private void dropSpike(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 spot) {
        // A spike that comes due after the caster is no longer alive does nothing, and no impact
        // is scheduled for it.
        if (!caster.m_6084_()) return;
        float spawnHeight = v.getFloat("spawnHeight", 10.0f);
        // Raised to at least 1 tick so the impact always lands after the streak.
        int fallTicks = Math.max(1, v.getInt("fallTicks", 10));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("spikeParticle", "minecraft:crit"));

        // ground-relative: find the terrain top at this point, spawn spawnHeight above it
        HitResult ground = level.m_45547_(new ClipContext(
                spot.m_82520_(0, 3, 0), spot.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a miss the ground is assumed 3 below the spot. Example: spot y 64, hit at 62,
        // spawnHeight 10 gives top 72 and impact 62.1.
        double groundY = ground.m_6662_() != HitResult.Type.MISS
                ? ground.m_82450_().f_82480_ : spot.f_82480_ - 3.0;
        Vec3 top = new Vec3(spot.f_82479_, groundY + spawnHeight, spot.f_82481_);
        Vec3 impact = new Vec3(spot.f_82479_, groundY + 0.1, spot.f_82481_);
        // The streak is drawn once, all at once, with 10 particles however long it is; an
        // unresolved particle skips it.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, top, impact, 10);

        // The impact point is fixed now, so terrain changes during the fall do not move it.
        DelayedTaskScheduler.schedule(() -> impact(level, caster, v, impact), fallTicks);
    }

    /** Each spike lands independently — its own AoE damage zone. */
    private void impact(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 landing) {
        if (!caster.m_6084_()) return;
        float impactRadius = v.getFloat("impactRadius", 2.0f);
        float damage = v.getFloat("impactDamage", 7.0f);
        String school = v.getString("school", "irons_spellbooks:nature");
        ParticleOptions burst = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("impactParticle", "minecraft:poof"));

        // The burst sits 0.2 above the landing and spreads horizontally by 30% of impactRadius,
        // e.g. 0.6 for the default 2.
        if (burst != null) SpellParticles.send(level, burst, landing.f_82479_, landing.f_82480_ + 0.2, landing.f_82481_,
                8, impactRadius * 0.3, 0.2, impactRadius * 0.3, 0.03);
        // Every spike damages on its own, so a target inside several impact zones is passed to
        // applyDamage once per spike.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, landing, impactRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
    }
}
