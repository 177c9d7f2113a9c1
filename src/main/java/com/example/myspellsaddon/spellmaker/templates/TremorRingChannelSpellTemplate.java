/*
 * Runs a channel that reschedules itself: cast clamps the duration and starts channelTick at tick
 * 0, and each channelTick schedules its successor one tick later through DelayedTaskScheduler
 * until the caster check fails or the clamped total is reached. On each tick that is a multiple of
 * the interval, pulseRing runs with index tick divided by interval, and that index picks a wave
 * height from a repeating five-step pattern. pulseRing stacks falling-block props on a
 * ground-snapped circle, schedules their removal, and hits the entities gathered within a radius
 * that widens with the wave height. Every scheduled task captures the same level, caster and
 * params, and params is re-read on each tick and pulse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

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
 * Channels for a set duration while the caster is alive, pulsing a ring of frozen falling-block props
 * around the caster on a fixed interval. Each pulse damages, slows and knocks up the enemies within the
 * ring, scaled by the current wave height.
 */
public class TremorRingChannelSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on channelTicks; cast clamps the value to 1..200, so the channel never runs more
     * than 200 ticks.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on ringSteps; with the crest height of 3, one pulse spawns at most 32 × 3 = 96
     * props.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() { return "tremor_ring_channel"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override
    public String displayName() { return "Tremor Ring Channel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:gravel", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                ParamDef.floatParam("ringRadius", 5.0f, "Ring Radius Around the Caster"),
                ParamDef.intParam("ringSteps", 16, "Ring Prop Density (capped at 32)"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Ring's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 4.0f, "Damage Per Pulse (at the wave's 1-block trough — scales up toward the 3-block crest)"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.floatParam("knockUpStrength", 0.25f, "Vertical Knock-Up Per Wave-Height Block (a 3-block crest knocks up 3x as hard as a 1-block trough)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:mining_fatigue", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:poof"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // A value of zero or below becomes 1, so only tick 0 runs and it still fires one pulse;
        // 500 becomes 200.
        int totalTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        channelTick(level, caster, params, 0, totalTicks);
    }

    /**
     * Wave height pattern — 1, 2, 3, 2, 1, then repeats.
     * Bigger crests (2-3) deal proportionally more damage and knock up harder.
     */
    private static int waveHeightForPulse(int pulse) {
        int[] pattern = {1, 2, 3, 2, 1};
        // The modulo keeps the index in range for any non-negative pulse: pulse 5 maps back to
        // height 1 and pulse 7 to height 3. channelTick only passes tick / interval, and both of
        // those are non-negative.
        return pattern[pulse % pattern.length];
    }

    /**
     * One tick of the channel: stops when the caster dies or the duration runs out, and fires the next
     * ring pulse on the configured interval.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params, int tick, int totalTicks) {
        // Nothing is scheduled after this return, which is how the channel ends, whether the
        // duration runs out or the caster check fails.
        if (!caster.m_6084_() || tick >= totalTicks) return;
        // Re-read every tick; the floor of 1 keeps the modulo and the pulse-index division from
        // dividing by zero.
        int interval = Math.max(1, params.getInt("tickInterval", 20));
        if (tick % interval == 0) {
            // With the defaults of 100 ticks and interval 20, pulses fire at ticks 0, 20, 40, 60
            // and 80 with indices 0–4, giving heights 1, 2, 3, 2, 1.
            pulseRing(level, caster, params, tick / interval);
        }
        // Each call schedules exactly one successor, so the channel advances one step per tick
        // without a loop.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, tick + 1, totalTicks), 1);
    }

    /**
     * One ring pulse: spawns ground-snapped prop stacks around the caster, removes them after the linger
     * time, and hits every enemy within the ring's radius.
     */
    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues params, int pulseIndex) {
        float radius = params.getFloat("ringRadius", 5.0f);
        // Clamped to 4..32, so the ring always has at least four points.
        int steps = Math.min(MAX_RING_STEPS, Math.max(4, params.getInt("ringSteps", 16)));
        BlockState state = resolveState(params);
        Vec3 origin = caster.m_20182_();
        int waveHeight = waveHeightForPulse(pulseIndex);

        List<FallingBlockEntity> spawned = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            // The angles are evenly spaced; with 16 steps they sit 22.5 degrees apart, starting
            // along the cosine axis.
            double angle = 2.0 * Math.PI * i / steps;
            Vec3 surface = groundSnap(level, caster, origin.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
            BlockPos base = BlockPos.m_274561_(surface.f_82479_, surface.f_82480_, surface.f_82481_);
            // Stack one prop per wave-height unit so the ring rises and falls with the wave.
            for (int h = 0; h < waveHeight; h++) {
                // Props are collected in spawned so that the single delayed task below removes
                // every prop from this pulse at once.
                spawned.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, base.m_6630_(h), state));
            }
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:poof"));
        if (particle != null) {
            // The burst rises 0.3 blocks per wave-height unit; at height 3 it sits at origin y +
            // 1.1.
            SpellMakerUtil.sendParticleBurst(level, origin.f_82479_, origin.f_82480_ + 0.2 + waveHeight * 0.3, origin.f_82481_, params, particle);
        }
        int lingerTicks = Math.max(1, params.getInt("propLingerTicks", 6));
        // The removal task does not check the caster, so the props from the last pulse are still
        // removed after the channel stops.
        DelayedTaskScheduler.schedule(() -> spawned.forEach(Entity::m_146870_), lingerTicks);

        // Damage and knock-up scale with the wave height, and higher waves reach slightly further out.
        // Fall distance is cleared on knock-up.
        float pulseDamage = params.getFloat("damagePerPulse", 4.0f) * waveHeight;
        // With radius 5, heights 1, 2 and 3 give 5.0, 5.5 and 6.0, so crests reach past the prop
        // ring.
        float effectiveRadius = radius + (waveHeight - 1) * 0.5f;
        int staggerTicks = Math.max(1, params.getInt("staggerTicks", 40));
        // With the defaults, height 3 gives 12 damage and a knock-up of 0.75.
        float knockUp = params.getFloat("knockUpStrength", 0.25f) * waveHeight;
        String school = params.getString("school", "irons_spellbooks:nature");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("secondaryEffect", "minecraft:mining_fatigue"));
        int secondaryDuration = Math.max(1, params.getInt("secondaryDurationTicks", 60));
        int secondaryAmp = Math.max(0, params.getInt("secondaryAmplifier", 0));

        for (LivingEntity enemy : SpellMakerUtil.gatherInRadius(level, origin, effectiveRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, enemy, pulseDamage, school, params);
            // The stagger effect uses a fixed amplifier of 1 and the clamped staggerTicks
            // duration, and it is reapplied on each pulse.
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
            // A null from resolveMobEffect skips only the secondary effect; damage and stagger
            // still apply.
            if (secondary != null) {
                enemy.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmp, false, true));
            }
            // A zero or negative knockUpStrength leaves velocity and fall distance untouched.
            if (knockUp > 0.0f) {
                // Horizontal velocity is kept. A downward vertical speed is raised to zero before
                // knockUp is added, so an ongoing fall cannot cancel the lift.
                enemy.m_20334_(enemy.m_20184_().f_82479_, Math.max(enemy.m_20184_().f_82480_, 0.0) + knockUp, enemy.m_20184_().f_82481_);
                enemy.f_19864_ = true;
                enemy.f_19789_ = 0.0f;
            }
        }
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray runs from 2 blocks above to 8 blocks below the point and ignores fluids; the
        // caster is passed as the context entity.
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0.0, 2.0, 0.0), point.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a miss the point keeps the caster's y, so over a drop deeper than 8 blocks the props
        // spawn at the caster's height.
        return hit.m_6662_() == HitResult.Type.MISS ? point : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues params) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:gravel")));
        // When the item lookup yields Blocks.f_50016_, Blocks.f_49994_ is used instead, so the
        // ring always uses the fallback block in that case.
        if (block == Blocks.f_50016_) block = Blocks.f_49994_;
        return block.m_49966_();
    }
}
