/*
 * Builds a star of spikes around the aim point in one cast and breaks it after a hold. For each
 * spike, cast takes an evenly spread direction from fibSphere, adds random jitter, draws
 * particles, places frozen falling-block props along it and damages entities on the line. It also
 * starts a burnPatch at the spike's ground point, which schedules itself every tick. The props and
 * the spike segments are collected into lists that shatter receives after holdTicks; it removes
 * the props and damages along the same segments again.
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
 * Ember Star: spikes erupt from the aim point in a spherical pattern, leave burning patches,
 * hold for a while, then shatter in an ember spray.
 */
public class EmberStarSpellTemplate implements SpellMakerTemplate
{
    /**
     * Upper bound on spikes per cast; the requested count is clamped between 2 and this value, and
     * the parameter's label shows it.
     */
    private static final int MAX_SPIKES = 24;

    @Override public String id() { return "ember_star"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Ember Star"; }

    @Override
    public List<ParamDef> params()
    {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Spike Particle"),
                ParamDef.particleParam("patchParticle", "minecraft:lava", "Burning Patch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 18F, "Aim Range"),
                ParamDef.intParam("spikeCount", 12, "Number of Spikes (capped at " + MAX_SPIKES + ")"),
                ParamDef.floatParam("spikeLength", 4F, "Spike Length"),
                ParamDef.floatParam("jitter", 0.35F, "Direction Jitter"),
                ParamDef.floatParam("spikeThickness", 0.6F, "Spike Collision Thickness"),
                ParamDef.floatParam("eruptDamage", 8F, "Damage as a Spike Erupts"),
                ParamDef.intParam("burnSeconds", 4, "Seconds On Fire Applied on Erupt Hit"),
                ParamDef.intParam("holdTicks", 30, "How Long the Star Holds"),
                ParamDef.floatParam("shatterDamage", 6F, "Ember-Spray Damage on Collapse"),
                ParamDef.floatParam("patchRadius", 2F, "Burning Patch Radius"),
                ParamDef.intParam("patchLingerTicks", 60, "How Long a Patch Burns"),
                ParamDef.intParam("patchTickInterval", 10, "Patch Damage Interval"),
                ParamDef.floatParam("patchDamage", 2F, "Patch Damage Per Tick"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The aim point is raised one block to form the star's center; patch positions subtract
        // that block again.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 18F)).m_82520_(0D, 1D, 0D);
        int spikeCount = Math.min(MAX_SPIKES, Math.max(2, params.getInt("spikeCount", 12)));
        float spikeLength = params.getFloat("spikeLength", 4F);
        float jitter = params.getFloat("jitter", 0.35F);
        float spikeThickness = params.getFloat("spikeThickness", 0.6F);
        float eruptDamage = params.getFloat("eruptDamage", 8F);
        // Negative values are clamped to 0, which turns off ignition below.
        int burnSeconds = Math.max(0, params.getInt("burnSeconds", 4));
        String school = params.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:flame"));
        Block visualBlock = Block.m_49814_(SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:magma_block")));
        // An item with no block form maps to air, so a fixed block is used instead and the spikes
        // stay visible.
        if (visualBlock == Blocks.f_50016_) visualBlock = Blocks.f_50450_;
        BlockState visualState = visualBlock.m_49966_();

        List<FallingBlockEntity> spawnedSpikes = new ArrayList<>();
        List<Vec3[]> spikeSegments = new ArrayList<>();
        // Shared by all spikes of the cast, so a target crossed by several spikes takes
        // eruptDamage and ignition only once.
        Set<LivingEntity> struck = new HashSet<>();
        for (int i = 0; i < spikeCount; i++)
        {
            Vec3 baseDir = fibSphere(i, spikeCount);
            // Each axis gets a uniform offset in [-jitter, jitter) before normalizing again; a
            // jitter of 0 leaves the fibSphere direction unchanged.
            Vec3 dir = baseDir.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 2D * jitter,
                    (level.f_46441_.m_188500_() - 0.5D) * 2D * jitter,
                    (level.f_46441_.m_188500_() - 0.5D) * 2D * jitter).m_82541_();
            Vec3 tip = center.m_82549_(dir.m_82490_(spikeLength));
            spikeSegments.add(new Vec3[]{center, tip});

            // collision + particle visual + block spawns
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, center, tip, Math.max(6, (int) (spikeLength * 4)));
            // One prop per whole block of length, at least one: length 4 places props at distances
            // 1, 2, 3 and 4 from the center, and length 0.5 places a single prop at the tip.
            int blockCount = Math.max(1, (int) spikeLength);
            for (int b = 1; b <= blockCount; b++)
            {
                Vec3 pos = center.m_82549_(dir.m_82490_((float) b / blockCount * spikeLength));
                // Each position becomes the block that contains it, and every prop is kept so
                // shatter can remove it.
                spawnedSpikes.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), visualState));
            }
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, center, tip, caster, spikeThickness))
            {
                if (struck.add(target))
                {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, eruptDamage, school, params);
                    if (burnSeconds > 0) target.m_20254_(burnSeconds);
                }
            }
            // a lingering burning patch at this spike's ground point
            burnPatch(level, caster, params, new Vec3(tip.f_82479_, center.f_82480_ - 1D, tip.f_82481_), 0);
        }

        int holdTicks = Math.max(1, params.getInt("holdTicks", 30));
        // The lists are passed by reference; shatter runs once after holdTicks, which is floored
        // at one tick.
        DelayedTaskScheduler.schedule(() -> shatter(level, caster, params, spawnedSpikes, spikeSegments), holdTicks);
    }

    /**
     * Each call runs one tick of a patch and schedules the next with ageTicks one higher, until
     * linger is reached or the caster dies. With the defaults, damage lands at ages 0, 10, 20, 30,
     * 40 and 50, six pulses of 2, with particles every fourth tick. Each patch searches on its
     * own, so a target where patches overlap is hit by each one.
     */
    private void burnPatch(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 groundPos, int ageTicks)
    {
        int linger = Math.max(1, params.getInt("patchLingerTicks", 60));
        if (!caster.m_6084_() || ageTicks >= linger) return;
        float patchRadius = params.getFloat("patchRadius", 2F);
        int patchInterval = Math.max(1, params.getInt("patchTickInterval", 10));
        ParticleOptions patchParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("patchParticle", "minecraft:lava"));
        if (patchParticle != null && ageTicks % 4 == 0)
        {
            SpellParticles.send(level, patchParticle, groundPos.f_82479_, groundPos.f_82480_ + 0.1D, groundPos.f_82481_,
                    4, patchRadius * 0.3D, 0.05D, patchRadius * 0.3D, 0.005D);
        }
        // Age 0 passes this check, so the first pulse lands in the same tick as the eruption.
        if (ageTicks % patchInterval == 0)
        {
            String school = params.getString("school", "irons_spellbooks:fire");
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, groundPos, patchRadius, caster))
            {
                SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("patchDamage", 2F), school, params);
            }
        }
        DelayedTaskScheduler.schedule(() -> burnPatch(level, caster, params, groundPos, ageTicks + 1), 1);
    }

    /**
     * Walks every recorded spike segment again with a collision width 0.4 wider than the
     * eruption's. A new struck set means each entity takes shatterDamage at most once, however
     * many segments cross it.
     */
    private void shatter(ServerLevel level, LivingEntity caster, ParamValues params, List<FallingBlockEntity> spawnedSpikes, List<Vec3[]> spikeSegments)
    {
        // Props are removed before the caster check, so they disappear even if the caster died
        // during the hold.
        spawnedSpikes.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;
        float spikeThickness = params.getFloat("spikeThickness", 0.6F);
        float shatterDamage = params.getFloat("shatterDamage", 6F);
        String school = params.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:flame"));
        Set<LivingEntity> struck = new HashSet<>();
        for (Vec3[] segment : spikeSegments)
        {
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, segment[0], segment[1], 8);
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, segment[0], segment[1], caster, spikeThickness + 0.4F))
            {
                if (struck.add(target))
                {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, shatterDamage, school, params);
                }
            }
        }
    }

    /** Fibonacci-sphere distribution: even directional coverage. */
    private static Vec3 fibSphere(int index, int count)
    {
        // y steps evenly from 1 at index 0 to -1 at the last index, so the first direction points
        // straight up and the last straight down; the count check avoids dividing by zero.
        double y = count <= 1 ? 0D : 1D - (2D * index) / (count - 1D);
        double radius = Math.sqrt(Math.max(0D, 1D - y * y));
        // Each index turns by the golden angle, about 2.4 radians. With 12 spikes, index 1 has y =
        // 1 - 2/11 ≈ 0.82, ring radius ≈ 0.57 and theta ≈ 2.40.
        double theta = index * Math.PI * (3D - Math.sqrt(5D));
        return new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius).m_82541_();
    }
}
