/*
 * Casting scatters shard points at random around a target point, gives each a jittered delay and
 * schedules one resonate() call per shard. Shard state is kept in two parallel lists indexed by
 * shard: points holds positions, and delays holds one-element int arrays that resonate() sets to
 * -1 once that shard fires. Each resonance damages entities around its shard and schedules every
 * unfired shard within linkRadius to resonate chainSpeedupTicks later. A shard can therefore be
 * reached by its own task or by a neighbor's, and the -1 mark makes every call after the first
 * return without effect.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shards scatter on the ground, then each one "resonates" after a staggered
 * delay, damaging what is around it. Each shard that resonates
 * triggers its not-yet-fired neighbors after a short delay, starting a chain
 * reaction across the whole field.
 */
public class GlassBloomSpellTemplate implements SpellMakerTemplate {
    /**
     * cast() clamps shardCount to 1..40.
     */
    private static final int MAX_SHARDS = 40;

    @Override public String id() { return "glass_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Glass Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("shardParticle", "minecraft:end_rod", "Shard Appear Particle"),
                ParamDef.particleParam("resonanceParticle", "minecraft:glow", "Resonance Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("shardCount", 12, "Number of Shards"),
                ParamDef.floatParam("scatterRadius", 7f, "Max Scatter Distance From Target Point"),
                ParamDef.floatParam("placementRange", 15f, "Target Point Range From Caster"),
                ParamDef.intParam("baseResonanceDelayTicks", 20, "Base Delay Before a Shard Resonates"),
                ParamDef.intParam("resonanceDelayJitterTicks", 10, "Random +/- Jitter on That Delay"),
                ParamDef.floatParam("linkRadius", 2.5f, "Radius a Resonating Shard Checks for Neighbors"),
                ParamDef.intParam("chainSpeedupTicks", 8, "How Much Earlier a Linked Neighbor Resonates"),
                ParamDef.floatParam("resonanceDamage", 6f, "Damage Per Shard Resonance"),
                ParamDef.floatParam("resonanceRadius", 1.8f, "Resonance Pulse Damage Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // All shard positions are derived from this point, at this point's height.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("placementRange", 15f));
        int count = Math.min(MAX_SHARDS, Math.max(1, values.getInt("shardCount", 12)));
        float scatterRadius = values.getFloat("scatterRadius", 7f);
        ParticleOptions shardParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("shardParticle", "minecraft:end_rod"));
        RandomSource rnd = level.f_46441_;
        int baseDelay = Math.max(1, values.getInt("baseResonanceDelayTicks", 20));
        int jitter = Math.max(0, values.getInt("resonanceDelayJitterTicks", 10));

        List<Vec3> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // A random angle and a random fraction of scatterRadius place each shard, and the
            // vertical offset is 0, so every shard shares the center's height.
            double angle = rnd.m_188500_() * Math.PI * 2;
            double dist = rnd.m_188500_() * scatterRadius;
            Vec3 shardPos = center.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            points.add(shardPos);
            if (shardParticle != null) {
                // Appearance particles are sent 0.3 above the shard's point.
                SpellParticles.send(level, shardParticle, shardPos.f_82479_, shardPos.f_82480_ + 0.3, shardPos.f_82481_, 10, 0.15, 0.3, 0.15, 0.02);
            }
        }

        // Roll each shard's delay up front; an entry is set to -1 once that
        // shard has resonated.
        List<int[]> delays = new ArrayList<>(count);
        // Each shard's delay is rolled once here, so its own task is fixed before any chain
        // reaction starts.
        for (int i = 0; i < count; i++) {
            // The roll bound is jitter * 2 + 1, and subtracting jitter centres the result on zero;
            // jitter 10 gives a bound of 21, and jitter 0 skips the roll.
            int j = jitter > 0 ? rnd.m_188503_(jitter * 2 + 1) - jitter : 0;
            // The floor of 1 keeps every delay positive, so a fresh entry is never mistaken for
            // the -1 fired mark; base 5 with a roll of -8 becomes 1.
            delays.add(new int[]{Math.max(1, baseDelay + j)});
        }

        for (int i = 0; i < count; i++) {
            final int idx = i;
            // idx is copied into a final local so each lambda resonates its own shard.
            DelayedTaskScheduler.schedule(() -> resonate(level, caster, values, points, delays, idx), delays.get(i)[0]);
        }
    }

    private void resonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          List<Vec3> points, List<int[]> delays, int idx) {
        // This guard makes duplicate scheduled calls harmless, and every shard stops once
        // caster.m_6084_() is false.
        if (!caster.m_6084_() || delays.get(idx)[0] < 0) return;
        delays.get(idx)[0] = -1; // mark as already resonated so neighbors don't re-fire it
        Vec3 pos = points.get(idx);
        // The resonance particle is resolved again on each resonance.
        ParticleOptions resonanceParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("resonanceParticle", "minecraft:glow"));
        if (resonanceParticle != null) {
            SpellParticles.send(level, resonanceParticle, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, 16, 0.3, 0.4, 0.3, 0.04);
        }
        float damage = values.getFloat("resonanceDamage", 6f);
        float radius = values.getFloat("resonanceRadius", 1.8f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // There is no shared hit set, so an entity returned for several shards takes
        // resonanceDamage from each.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, pos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
        float linkRadius = values.getFloat("linkRadius", 2.5f);
        // The neighbor delay is floored at 1 tick.
        int boost = Math.max(1, values.getInt("chainSpeedupTicks", 8));
        for (int i = 0; i < points.size(); i++) {
            // The loop skips this shard and any shard that has already fired.
            if (i == idx || delays.get(i)[0] < 0) continue;
            // A neighbor is not marked when scheduled, so several resonating shards can each
            // schedule the same one; only its first run acts.
            if (pos.m_82554_(points.get(i)) <= linkRadius) {
                final int neighbor = i;
                // The neighbor fires boost ticks from now whatever its own remaining delay, and
                // its originally scheduled task later hits the -1 guard.
                DelayedTaskScheduler.schedule(() -> resonate(level, caster, values, points, delays, neighbor), boost);
            }
        }
    }
}
