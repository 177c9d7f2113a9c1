/*
 * Runs a channel that reschedules itself one tick at a time. cast clamps the duration and starts
 * channelTick at tick 0, and channelTick queues itself again through DelayedTaskScheduler until
 * the duration runs out or the caster fails m_6084_. Every tickInterval ticks it calls pulseRing,
 * which lays out the points, snaps each one to the ground with groundSnap, spawns a prop from
 * resolveState and hits entities nearby. Nothing is kept between pulses except the captured params
 * and the pulse index. Each pulse's props are removed by their own delayed task.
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
 * Channeled spell that repeatedly places a rotating ring of frozen falling-block props
 * around the caster. Each pulse damages and slows entities near the ring points and can
 * apply an optional secondary effect (poison by default).
 */
public class ToxicRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for channelTicks in cast, so a request of 500 becomes 200. Anything below 1
     * becomes 1, which gives a single pulse at tick 0.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound for ringSteps in pulseRing, which also raises the count to at least 2, so a
     * request of 50 places 32 points per pulse.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() {
        return "toxic_ring_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Toxic Ring Channel (Spiral)";
    }

    @Override
    public List<ParamDef> params() {
        // The template's own definitions come first, and their defaults match the fallbacks passed
        // to the params getters in cast, channelTick and pulseRing.
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mud", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:witch", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                ParamDef.floatParam("ringRadius", 5.0f, "Spiral Radius Around the Caster"),
                ParamDef.intParam("ringSteps", 8, "Points Placed Per Pulse (capped at 32)"),
                ParamDef.floatParam("rotationDegreesPerPulse", 25.0f, "Degrees the Spiral Rotates Each Pulse"),
                ParamDef.floatParam("pointHitRadius", 1.3f, "Hit Radius Around Each of This Pulse's Points"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 3.0f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:poison", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")));
        // The shared particle-slot and spell-only definitions from SpellMakerUtil are appended
        // after the template's own entries.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override handles the cast, no channel is started and no pulse ever
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // Example: channelTicks 100 with tickInterval 20 gives pulses at ticks 0, 20, 40, 60 and
        // 80, five in total with pulse indices 0 to 4.
        int totalTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        channelTick(level, caster, params, 0, totalTicks);
    }

    /**
     * Handles one tick of the channel and schedules the next, so a 100-tick channel makes 100
     * working calls plus a final one that returns at the bound.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params, int tick, int totalTicks) {
        if (!caster.m_6084_() || tick >= totalTicks) {
            return;
        }
        // tickInterval is read again on every call and clamped to at least 1, so the modulo below
        // never divides by zero.
        int interval = Math.max(1, params.getInt("tickInterval", 20));
        // The pulse index is tick / interval, so the rotation advances one step per pulse rather
        // than per tick.
        if (tick % interval == 0) {
            pulseRing(level, caster, params, tick / interval);
        }
        // The next tick is scheduled even when no pulse fires, because the m_6084_ and bound
        // checks have to run every tick to end the channel on time.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, tick + 1, totalTicks), 1);
    }

    // Each pulse rotates the ring by a fixed angle; every entity is hit at most once per pulse.
    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues params, int pulse) {
        float ringRadius = params.getFloat("ringRadius", 5.0f);
        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(2, params.getInt("ringSteps", 8)));
        // Example: rotationDegreesPerPulse 25 on pulse 2 gives a base phase of 50 degrees. With 8
        // ring steps the points then sit at 50, 95, 140 degrees and so on, 45 degrees apart.
        double basePhase = Math.toRadians(params.getFloat("rotationDegreesPerPulse", 25.0f) * pulse);
        // The hit radius is floored at 0.3, so a zero or negative setting still catches entities
        // standing on a point.
        float hitRadius = Math.max(0.3f, params.getFloat("pointHitRadius", 1.3f));
        BlockState block = resolveState(params);
        Vec3 origin = caster.m_20182_();
        float damagePerPulse = params.getFloat("damagePerPulse", 3.0f);
        int staggerTicks = Math.max(1, params.getInt("staggerTicks", 40));
        String school = params.getString("school", "irons_spellbooks:nature");
        // resolveMobEffect may return null, in which case only the damage and the stagger effect
        // are applied below.
        MobEffect secondaryEffect = SpellMakerUtil.resolveMobEffect(
                params.getResourceLocation("secondaryEffect", "minecraft:poison"));
        int secondaryDuration = Math.max(1, params.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, params.getInt("secondaryAmplifier", 0));
        // A null particle only skips the burst; props are still placed and hits still applied.
        ParticleOptions ringParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:witch"));

        // Both collections belong to one pulse. props feeds this pulse's removal task, and hit
        // starts empty each pulse, so an entity can be struck again on the next one.
        List<FallingBlockEntity> props = new ArrayList<>();
        Set<LivingEntity> hit = new HashSet<>();
        for (int index = 0; index < ringSteps; index++) {
            double angle = basePhase + (Math.PI * 2 * index / ringSteps);
            // The rough point is at the caster's own height, and groundSnap then moves it onto
            // terrain.
            Vec3 rough = origin.m_82520_(Math.cos(angle) * ringRadius, 0.0, Math.sin(angle) * ringRadius);
            Vec3 point = groundSnap(level, caster, rough);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_), block));
            if (ringParticle != null) {
                SpellMakerUtil.sendParticleBurst(level, point.f_82479_, point.f_82480_ + 0.3, point.f_82481_, params,
                        ringParticle);
            }
            // With 32 steps on a radius of 5, neighbouring points are about 0.98 apart, so
            // 1.3-radius hit zones overlap. The hit set is what stops an entity standing between
            // two points from being damaged twice.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, hitRadius, caster)) {
                if (!hit.add(target)) {
                    continue;
                }
                SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerPulse, school, params);
                // Applies MobEffects.f_19597_ at amplifier 1 for staggerTicks, with the ambient
                // flag off and its particles visible.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
                if (secondaryEffect != null) {
                    target.m_7292_(new MobEffectInstance(secondaryEffect, secondaryDuration, secondaryAmplifier, false, true));
                }
            }
        }
        // Remove this pulse's props after the linger time.
        int lingerTicks = Math.max(1, params.getInt("propLingerTicks", 6));
        // If propLingerTicks exceeds tickInterval, props from consecutive pulses are on screen
        // together. Each removal task only touches its own list.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), lingerTicks);
    }

    // Drops the point onto the ground below it, or keeps it unchanged if nothing is hit.
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 raised) {
        // The ray runs from 2 blocks above the point to 8 below, collides with block shapes and
        // ignores fluids. A point over a deeper drop or a taller wall keeps the caster's height.
        ClipContext context = new ClipContext(raised.m_82520_(0.0, 2.0, 0.0), raised.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster);
        HitResult hit = level.m_45547_(context);
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : raised;
    }

    /**
     * Converts the blockVisual item to its block and returns that block's default state. A result
     * of Blocks.f_50016_ is replaced by Blocks.f_220864_.
     */
    private static BlockState resolveState(ParamValues params) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:mud")));
        if (block == Blocks.f_50016_) {
            block = Blocks.f_220864_;
        }
        return block.m_49966_();
    }
}
