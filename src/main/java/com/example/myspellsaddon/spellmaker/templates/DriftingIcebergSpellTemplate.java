/*
 * Spawns a cluster of falling-block props near the caster and moves them as one group through a
 * drift step that reschedules itself one tick later. cast builds a level heading and a start
 * point, spawns clusterSize props with random jitter, clamps the lifetime and starts drift at age
 * 0. Each drift step turns the heading by a random angle, shifts every live prop by the same
 * delta, emits particles every fourth step and checks for entities within the collision radius. A
 * hit damages every gathered entity and discards the props. Otherwise steps continue until the
 * caster check fails or age reaches the cap, and that end also discards the props.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Drifting Iceberg: a cluster of frozen block props drifts forward from in front of
 * the caster, curving randomly each tick. When an enemy comes within the collision
 * radius the cluster shatters, damaging everyone caught; otherwise it dissolves once
 * its lifetime runs out.
 */
public class DriftingIcebergSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the lifetime: cast clamps lifeTicks to 1..200, so a request of 500 still ends
     * after 200 drift steps.
     */
    private static final int MAX_LIFE_TICKS = 200;

    @Override public String id() { return "drifting_iceberg"; }

    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override public String displayName() { return "Drifting Iceberg"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the slot and spell parameters
        // are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Iceberg Block Visual"),
            ParamDef.particleParam("particle", "minecraft:snowflake", "Drift Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.intParam("clusterSize", 5, "Number of Blocks in the Cluster"),
            ParamDef.floatParam("driftSpeed", 0.2f, "Drift Speed"),
            ParamDef.floatParam("curveDegreesPerTick", 6.0f, "Max Random Heading Curve Per Tick"),
            ParamDef.intParam("lifeTicks", 100, "Max Lifetime Before Dissolving (capped at 200)"),
            ParamDef.floatParam("collisionThickness", 1.6f, "Collision Radius (triggers the shatter)"),
            ParamDef.floatParam("shatterDamage", 9.0f, "Shatter Burst Damage on Collision"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When tryBoundSpellOverride returns true the override has handled the cast and no cluster
        // is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 look = caster.m_20154_();
        // Only the x and z parts of look are kept, so the cluster drifts level; the y of heading
        // stays 0 for the whole drift.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A flat vector with squared length under 1e-4 has no usable direction, so +z is used
        // instead of normalising it.
        Vec3 heading = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // The start point is built from the caster's position plus heading scaled by 3.0 and a
        // vertical offset of 1.5.
        Vec3 origin = caster.m_20182_().m_82549_(heading.m_82490_(3.0)).m_82520_(0, 1.5, 0);

        BlockState state = resolveState(params);
        // The floor of 1 means a zero or negative clusterSize still spawns a single prop.
        int clusterSize = Math.max(1, params.getInt("clusterSize", 5));
        List<FallingBlockEntity> blocks = new ArrayList<>();
        for (int i = 0; i < clusterSize; i++) {
            // Each prop gets its own random draws, shifted by -0.5 and scaled by 1.6, 1.2 and 1.6,
            // so the spread is wider horizontally than vertically.
            Vec3 offset = origin.m_82520_(
                (level.f_46441_.m_188500_() - 0.5) * 1.6,
                (level.f_46441_.m_188500_() - 0.5) * 1.2,
                (level.f_46441_.m_188500_() - 0.5) * 1.6
            );
            blocks.add(SpellMakerUtil.spawnFrozenFallingBlockProp(
                level, BlockPos.m_274561_(offset.f_82479_, offset.f_82480_, offset.f_82481_), state));
        }

        // lifeTicks is clamped to 1..MAX_LIFE_TICKS; for example 0 becomes 1 and 300 becomes 200.
        int maxTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, params.getInt("lifeTicks", 100)));
        // Starts the chain at age 0 from origin with the initial heading; each later step gets its
        // state through these arguments rather than fields.
        drift(level, caster, params, blocks, origin, heading, 0, maxTicks, new HashSet<>());
    }

    /**
     * Each call does one drift step, and unless the chain ends it schedules the next call with the
     * advanced origin, heading and age.
     */
    private void drift(ServerLevel level, LivingEntity caster, ParamValues params,
                       List<FallingBlockEntity> blocks, Vec3 origin, Vec3 heading,
                       int age, int maxTicks, Set<LivingEntity> hit) {
        // The props are discarded on this exit, so the cluster does not outlive the caster check
        // or the lifetime.
        if (!caster.m_6084_() || age >= maxTicks) {
            blocks.forEach(Entity::m_146870_);
            return;
        }
        // The curve is picked at random within plus or minus curveDegreesPerTick; a draw of 0.75
        // with the default 6 gives (1.5 - 1) * 6 = 3 degrees.
        double curveRad = Math.toRadians((level.f_46441_.m_188500_() * 2 - 1)
            * params.getFloat("curveDegreesPerTick", 6.0f));
        // This is a 2D rotation of heading in the x/z plane; y carries over unchanged, and the
        // result is renormalised so rounding cannot change its length over many steps.
        Vec3 newHeading = new Vec3(
            heading.f_82479_ * Math.cos(curveRad) - heading.f_82481_ * Math.sin(curveRad),
            heading.f_82480_,
            heading.f_82479_ * Math.sin(curveRad) + heading.f_82481_ * Math.cos(curveRad)
        ).m_82541_();
        // newOrigin moves driftSpeed along the new heading, so the defaults of 0.2 per step over
        // 100 steps give a path of about 20 blocks.
        Vec3 newOrigin = origin.m_82549_(newHeading.m_82490_(params.getFloat("driftSpeed", 0.2f)));

        // Every prop gets the same delta, so the cluster keeps its jittered shape instead of
        // collapsing onto origin.
        Vec3 delta = newOrigin.m_82546_(origin);
        for (FallingBlockEntity block : blocks) {
            // Props that fail this check are skipped but stay in the list, so the final discard
            // still reaches them.
            if (block.m_6084_()) {
                Vec3 moved = block.m_20182_().m_82549_(delta);
                block.m_6034_(moved.f_82479_, moved.f_82480_, moved.f_82481_);
            }
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:snowflake"));
        // Particles appear only on ages 0, 4, 8 and so on, and only when the particle id resolves.
        if (particle != null && age % 4 == 0) {
            SpellMakerUtil.sendParticleBurst(level, newOrigin.f_82479_, newOrigin.f_82480_, newOrigin.f_82481_,
                params, particle);
        }

        // The floor of 0.1 lets a zero or negative setting still detect collisions.
        float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 1.6f));
        String school = params.getString("school", "irons_spellbooks:ice");
        List<LivingEntity> hits = SpellMakerUtil.gatherInRadius(level, newOrigin, thickness, caster);
        // Any gathered entity ends the spell: each one takes shatterDamage once, the props are
        // discarded and no further step is scheduled.
        if (!hits.isEmpty()) {
            float burstDamage = params.getFloat("shatterDamage", 9.0f);
            for (LivingEntity e : hits) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, burstDamage, school, params);
            }
            blocks.forEach(Entity::m_146870_);
            return;
        }
        // The same hit set and maxTicks go to the next step along with age + 1.
        DelayedTaskScheduler.schedule(
            () -> drift(level, caster, params, blocks, newOrigin, newHeading, age + 1, maxTicks, hit),
            1);
    }

    /**
     * Maps the blockVisual item to a block's default state, falling back to Blocks.f_50354_ when
     * the lookup yields Blocks.f_50016_.
     */
    private static BlockState resolveState(ParamValues params) {
        net.minecraft.world.item.Item item = SpellMakerUtil.resolveItem(
            params.getResourceLocation("blockVisual", "minecraft:packed_ice"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50354_;
        return block.m_49966_();
    }
}
