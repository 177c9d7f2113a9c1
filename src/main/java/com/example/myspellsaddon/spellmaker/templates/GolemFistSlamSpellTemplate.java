/*
 * Casting fixes an origin at the caster, puffs dust there and starts expandWave at tick 0.
 * expandWave reschedules itself one tick later each step, drawing a ring whose radius grows
 * linearly to waveMaxRadius and damaging entities whose horizontal distance falls within the ring
 * band. A set shared across steps lets each entity take wave damage once. When the steps run out,
 * or caster.m_6084_() is false, secondRing schedules a single burst at evenly spaced spike points
 * on a fixed ring.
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
import net.minecraft.world.phys.Vec3;

/**
 * A ground-hugging shockwave plus a ring of rubble spikes after it.
 */
public class GolemFistSlamSpellTemplate implements SpellMakerTemplate {
    /**
     * This caps spikeCount; secondRing clamps it to 1..64.
     */
    private static final int MAX_SPIKES = 64;
    /**
     * This caps wavePointCount; each wave step clamps it to 3..120.
     */
    private static final int MAX_WAVE_POINTS = 120;

    @Override public String id() { return "golem_fist_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Golem Fist Slam"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("waveParticle", "minecraft:cloud", "Shockwave Particle"),
                ParamDef.particleParam("spikeParticle", "minecraft:bone_meal", "Rubble Spike Particle"),
                ParamDef.particleParam("dustParticle", "minecraft:poof", "Impact Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("wavePointCount", 24, "Shockwave Ring Points"),
                ParamDef.floatParam("waveMaxRadius", 7f, "Shockwave Max Radius"),
                ParamDef.intParam("waveExpandDurationTicks", 14, "Shockwave Expansion Duration (ticks)"),
                ParamDef.floatParam("waveHitboxThickness", 0.4f, "Shockwave Collision Thickness"),
                ParamDef.floatParam("waveDamage", 6f, "Shockwave Damage"),
                ParamDef.intParam("spikeCount", 10, "Rubble Spike Count (fixed ring)"),
                ParamDef.floatParam("spikeRingRadius", 5f, "Rubble Spike Ring Radius"),
                ParamDef.floatParam("spikeDamage", 9f, "Rubble Spike Damage"),
                ParamDef.floatParam("spikeCollisionRadius", 1.2f, "Rubble Spike Collision Thickness"),
                ParamDef.intParam("secondRingDelayTicks", 8, "Delay Before Rubble Ring After Shockwave Finishes"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The origin is captured once, so later wave steps and the spike ring stay centred here
        // even if the caster moves.
        Vec3 origin = caster.m_20182_();
        ParticleOptions dustParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("dustParticle", "minecraft:poof"));
        if (dustParticle != null) {
            SpellParticles.send(level, dustParticle, origin.f_82479_, origin.f_82480_ + 0.2, origin.f_82481_, 20, 0.4, 0.1, 0.4, 0.02);
        }
        // This one set is passed through every expandWave step, which limits wave damage to one
        // hit per entity per cast.
        Set<LivingEntity> waveHit = new HashSet<>();
        int expandTicks = Math.max(1, values.getInt("waveExpandDurationTicks", 14));
        // Starting at tick 0 gives radius 0 on the first step.
        expandWave(level, caster, values, origin, expandTicks, 0, waveHit);
    }

    private void expandWave(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 origin, int totalTicks, int tick, Set<LivingEntity> waveHit) {
        // Ticks run from 0 through totalTicks, so 14 gives 15 steps. A failed caster check also
        // hands off to secondRing, whose task checks the caster again when it runs.
        if (!caster.m_6084_() || tick > totalTicks) {
            secondRing(level, caster, values, origin);
            return;
        }
        // The point count is re-read and clamped on every step.
        int pointCount = Math.min(MAX_WAVE_POINTS, Math.max(3, values.getInt("wavePointCount", 24)));
        // The radius grows linearly with tick; with max 7 and 14 ticks, tick 7 gives 3.5, and the
        // clamp keeps the factor within 0..1.
        float curRadius = values.getFloat("waveMaxRadius", 7f) * Mth.m_14036_((float) tick / totalTicks, 0f, 1f);
        var waveParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("waveParticle", "minecraft:cloud"));
        Vec3[] points = new Vec3[pointCount];
        for (int i = 0; i < pointCount; i++) {
            double angle = (2 * Math.PI * i) / pointCount;
            Vec3 offset = new Vec3(Math.cos(angle) * curRadius, 0, Math.sin(angle) * curRadius);
            points[i] = offset;
            if (waveParticle != null) {
                Vec3 wp = origin.m_82549_(offset);
                SpellParticles.send(level, waveParticle, wp.f_82479_, wp.f_82480_ + 0.1, wp.f_82481_, 1, 0, 0, 0, 0);
            }
        }
        float thickness = values.getFloat("waveHitboxThickness", 0.4f);
        float waveDamage = values.getFloat("waveDamage", 6f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // Gathering with curRadius + thickness is a coarse pass; the band test below decides who
        // is actually hit.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, origin, curRadius + thickness, caster)) {
            if (waveHit.contains(e)) continue;
            // Distance uses only the entity coordinates paired with origin's first and third
            // components, so the second component plays no part.
            double dist = Math.sqrt(Math.pow(e.m_20185_() - origin.f_82479_, 2) + Math.pow(e.m_20189_() - origin.f_82481_, 2));
            // Only entities in a band around the current radius are hit; at 3.5 with thickness 0.4
            // that means distances from 3.1 to 3.9, and entities closer in are left for no later
            // step.
            if (Math.abs(dist - curRadius) <= thickness) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, waveDamage, school, values);
                // Entities are added only when hit, so those outside the band stay eligible on
                // later steps.
                waveHit.add(e);
            }
        }
        // Each step schedules the next one tick later, so the expansion advances through the
        // scheduler rather than nested calls.
        DelayedTaskScheduler.schedule(() -> expandWave(level, caster, values, origin, totalTicks, tick + 1, waveHit), 1);
    }

    private void secondRing(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin) {
        // A delay of 0 is allowed here, unlike the other durations.
        int delay = Math.max(0, values.getInt("secondRingDelayTicks", 8));
        DelayedTaskScheduler.schedule(() -> {
            // The caster is checked again when the delayed task runs, so the ring is skipped if
            // caster.m_6084_() is false by then.
            if (!caster.m_6084_()) return;
            int spikeCount = Math.min(MAX_SPIKES, Math.max(1, values.getInt("spikeCount", 10)));
            float ringRadius = values.getFloat("spikeRingRadius", 5f);
            float spikeDamage = values.getFloat("spikeDamage", 9f);
            float spikeRadius = values.getFloat("spikeCollisionRadius", 1.2f);
            String school = values.getString("school", "irons_spellbooks:nature");
            var spikeParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("spikeParticle", "minecraft:bone_meal"));
            // Spikes are evenly spaced around the ring; 10 spikes sit 36° apart.
            for (int i = 0; i < spikeCount; i++) {
                double angle = (2 * Math.PI * i) / spikeCount;
                Vec3 spikePos = origin.m_82520_(Math.cos(angle) * ringRadius, 0, Math.sin(angle) * ringRadius);
                if (spikeParticle != null) {
                    SpellParticles.send(level, spikeParticle, spikePos.f_82479_, spikePos.f_82480_ + 0.5, spikePos.f_82481_, 16, 0.2, 0.6, 0.2, 0.04);
                }
                // Each spike point gathers separately with no shared set, so an entity returned
                // for two points takes spikeDamage twice. With the defaults, adjacent points are
                // 2·5·sin 18° ≈ 3.09 apart.
                for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, spikePos, spikeRadius, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, e, spikeDamage, school, values);
                }
            }
        }, delay);
    }
}
