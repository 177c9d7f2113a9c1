/*
 * Runs a channel that re-enters itself every tick through the delayed scheduler, up to a capped
 * total. On every interval it fires a pulse around wherever the caster stands at that moment. A
 * pulse picks random ground points in a disc and places a block prop at each. It damages and slows
 * entities near each point, using a per-pulse set so nothing is hit twice. All props from one
 * pulse are collected in a list and removed together after a linger delay.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A channel that pulses at a fixed interval; every pulse scatters attacks
 * across a random sample of points inside a zone around the caster's current
 * position. Each point gets a short-lived block prop and damages, slows and
 * optionally afflicts entities near it (each entity at most once per pulse).
 * The channel self-caps at 200 ticks no matter what duration the field asks for.
 */
public class SanctifiedRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard upper bound on the channel length, whatever channelTicks says.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on scatter points per pulse.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() {
        return "sanctified_ring_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Sanctified Ring Channel (Scatter)";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:quartz_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
                ParamDef.floatParam("scatterRadius", 6f, "Radius of the Zone Points Are Scattered Within"),
                ParamDef.intParam("pointCount", 5, "Random Points Per Pulse (capped at 32)"),
                ParamDef.floatParam("pointHitRadius", 1.4f, "Hit Radius Around Each Point"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 4f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:blindness", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 40, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Clamped into the range 1 to 200. For example, a channelTicks of 500 runs 200 ticks.
        int totalTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        channelTick(level, caster, params, 0, totalTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params, int tick, int totalTicks) {
        // The chain ends when the caster dies or the total is reached. Props already spawned are
        // still removed by their own scheduled task.
        if (!caster.m_6084_() || tick >= totalTicks) return;

        int interval = Math.max(1, params.getInt("tickInterval", 20));
        // Tick 0 pulses at once. With 100 ticks and an interval of 20, pulses fire at ticks 0, 20,
        // 40, 60 and 80, which is five in all.
        if (tick % interval == 0) {
            pulseScatter(level, caster, params);
        }

        DelayedTaskScheduler.schedule(
                () -> channelTick(level, caster, params, tick + 1, totalTicks), 1);
    }

    private void pulseScatter(ServerLevel level, LivingEntity caster, ParamValues params) {
        float scatterRadius = params.getFloat("scatterRadius", 6f);
        // The point count is held between 1 and 32. A hit radius below 0.3 is raised to 0.3.
        int pointCount = Math.min(MAX_RING_STEPS, Math.max(1, params.getInt("pointCount", 5)));
        float hitRadius = Math.max(0.3f, params.getFloat("pointHitRadius", 1.4f));
        BlockState attackState = resolveState(params);
        // Read per pulse, so the scatter disc moves with the caster during the channel.
        Vec3 center = caster.m_20182_();

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:end_rod"));
        float damage = params.getFloat("damagePerPulse", 4f);
        int staggerTicks = Math.max(1, params.getInt("staggerTicks", 40));
        String school = params.getString("school", "irons_spellbooks:holy");

        MobEffect secondaryEffect = SpellMakerUtil.resolveMobEffect(
                params.getResourceLocation("secondaryEffect", "minecraft:blindness"));
        int secondaryDuration = Math.max(1, params.getInt("secondaryDurationTicks", 40));
        int secondaryAmplifier = Math.max(0, params.getInt("secondaryAmplifier", 0));

        List<FallingBlockEntity> props = new ArrayList<>();
        Set<LivingEntity> hit = new HashSet<>();

        for (int i = 0; i < pointCount; i++) {
            double angle = level.f_46441_.m_188501_() * Math.PI * 2;
            // sqrt spreads the points evenly over the disc area
            double radius = Math.sqrt(level.f_46441_.m_188501_()) * scatterRadius;
            Vec3 point = groundSnap(level, caster,
                    center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_), attackState));
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, point.f_82479_, point.f_82480_ + 1.0, point.f_82481_, params, particle);
            }
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, hitRadius, caster)) {
                // The set is shared by every point in this pulse, so an entity inside two
                // overlapping hit radii is damaged once. A fresh set per pulse lets it be hit
                // again on the next pulse.
                if (!hit.add(target)) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                // Slowness at amplifier 1 (level II) for staggerTicks, regardless of other
                // parameters.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
                // The secondary effect is skipped when its id does not resolve.
                if (secondaryEffect != null) {
                    target.m_7292_(new MobEffectInstance(secondaryEffect, secondaryDuration, secondaryAmplifier, false, true));
                }
            }
        }

        int lingerTicks = Math.max(1, params.getInt("propLingerTicks", 6));
        // The list is captured by this pulse only, so each pulse removes its own props after at
        // least one tick.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), lingerTicks);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 raw) {
        // Casts down from 2 above the raw point to 8 below it, against block collision shapes
        // only. Fluids are passed through, so the point lands on the solid block beneath water or
        // lava.
        HitResult hit = level.m_45547_(new ClipContext(
                raw.m_82520_(0, 2, 0), raw.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // With nothing solid in that span, the unsnapped point is used.
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : raw;
    }

    private static BlockState resolveState(ParamValues params) {
        Block rawBlock = Block.m_49814_(SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:quartz_block")));
        // An item with no block form resolves to air, which is replaced with a fixed block so the
        // prop is never invisible.
        if (rawBlock == Blocks.f_50016_) rawBlock = Blocks.f_50333_;
        return rawBlock.m_49966_();
    }
}
