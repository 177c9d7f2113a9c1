/*
 * Runs a channelled spell that pulses every tickInterval ticks for up to channelTicks ticks. Each
 * pulse places short-lived block props on two concentric rings around the caster and hits each
 * entity whose distance from the center lies within a band of either ring. cast clamps the
 * duration and starts channelTick, which reschedules itself one tick later through
 * DelayedTaskScheduler with elapsed raised by one, so the channel is a chain of one-tick tasks
 * rather than a loop. Each pulse reads its parameters afresh from the shared ParamValues, takes
 * the center from caster.m_20182_() at that moment, and schedules its own prop removal.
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

public class VoidRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the channel length in ticks; cast clamps channelTicks into 1..200, so a value
     * of 500 runs 200 ticks and 0 or a negative value runs 1 tick.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on props per ring; pulseDoubleRing clamps ringSteps into 4..32, so one pulse
     * spawns at most 64 props across both rings.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() { return "void_ring_channel"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override
    public String displayName() { return "Void Ring Channel (Double Ring)"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of returns an unmodifiable list, and the
        // particle-slot and spell-only parameters are appended next.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:obsidian", "Ring Block Visual"),
            ParamDef.particleParam("particle", "minecraft:portal", "Ring Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
            ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
            ParamDef.floatParam("innerRadius", 2.5F, "Inner Ring Radius"),
            ParamDef.floatParam("outerRadius", 6.5F, "Outer Ring Radius"),
            ParamDef.floatParam("bandThickness", 1.0F, "How Thick Each Ring's Damaging Band Is"),
            ParamDef.intParam("ringSteps", 14, "Prop Density Per Ring (capped at 32)"),
            ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
            ParamDef.floatParam("damagePerPulse", 4.0F, "Damage Per Pulse"),
            ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
            ParamDef.mobEffectParam("secondaryEffect", "minecraft:nausea", "Secondary Effect (optional)"),
            ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
            ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the override helper returns true, the channel is never started.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        int total = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        // elapsed starts at 0, so the first pulse fires on this same tick because 0 % interval is
        // 0.
        channelTick(level, caster, params, 0, total);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params,
                             int elapsed, int total) {
        if (!caster.m_6084_() || elapsed >= total) return;

        // The interval is read every tick and floored at 1 so the modulo never divides by zero;
        // with channelTicks 100 and interval 20, pulses land at elapsed 0, 20, 40, 60 and 80, five
        // in total.
        int interval = Math.max(1, params.getInt("tickInterval", 20));
        if (elapsed % interval == 0) {
            pulseDoubleRing(level, caster, params);
        }

        // Reschedules after 1 tick even between pulses; the elapsed counter, not the scheduler
        // delay, decides when the next pulse happens.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, elapsed + 1, total), 1);
    }

    private void pulseDoubleRing(ServerLevel level, LivingEntity caster, ParamValues params) {
        float innerRadius = params.getFloat("innerRadius", 2.5F);
        // The outer radius is forced at least 1 beyond the inner one, so inner 2.5 with outer 3.0
        // becomes 3.5 and the two rings never coincide.
        float outerRadius = Math.max(innerRadius + 1.0F, params.getFloat("outerRadius", 6.5F));
        // Floored at 0.2 so the band test below always has some width.
        float band = Math.max(0.2F, params.getFloat("bandThickness", 1.0F));
        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(4, params.getInt("ringSteps", 14)));

        BlockState visual = resolveState(params);
        // Taken on each pulse, so props and hits follow the caster if it moves during the channel.
        Vec3 center = caster.m_20182_();
        ParticleOptions pathParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:portal"));

        // Collects the props from both rings so that one delayed task can remove them all
        // together.
        List<FallingBlockEntity> props = new ArrayList<>();

        // Spawn prop blocks around BOTH rings simultaneously
        for (float ringRadius : new float[]{innerRadius, outerRadius}) {
            for (int s = 0; s < ringSteps; s++) {
                // Evenly spaced angles; with 14 steps they are 2π/14 apart, and both rings use the
                // same angles.
                double angle = 2.0 * Math.PI * s / ringSteps;
                // Each ring point is ground-snapped before its block position is taken, so props
                // follow terrain height rather than the center's height.
                Vec3 snapped = groundSnap(level, caster,
                        center.m_82520_(Math.cos(angle) * ringRadius, 0.0, Math.sin(angle) * ringRadius));
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(
                        level, BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), visual));
            }
            // The burst is sent at the center rather than on the ring, and it sits inside the ring
            // loop, so each pulse sends it twice.
            if (pathParticle != null) {
                SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                        params, pathParticle);
            }
        }

        // Removal via Entity::m_146870_ is its own scheduled task, floored at 1 tick, so it still
        // runs even if the channel chain stops first.
        int lingerTicks = Math.max(1, params.getInt("propLingerTicks", 6));
        DelayedTaskScheduler.schedule(() ->
                props.forEach(Entity::m_146870_), lingerTicks);

        // Damage + stagger EVERYONE inside EITHER ring band
        float damage = params.getFloat("damagePerPulse", 4.0F);
        int staggerTicks = Math.max(1, params.getInt("staggerTicks", 40));
        String school = params.getString("school", "irons_spellbooks:ender");
        MobEffect secondaryEffect = SpellMakerUtil.resolveMobEffect(
                params.getResourceLocation("secondaryEffect", "minecraft:nausea"));
        int secondaryDuration = Math.max(1, params.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, params.getInt("secondaryAmplifier", 0));

        // Reaches the outer edge of the outer band; the per-target test below then drops anyone
        // standing between the two bands.
        double searchRadius = outerRadius + band;
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, searchRadius, caster)) {
            double dist = target.m_20182_().m_82554_(center);
            // With inner 2.5, outer 6.5 and band 1.0, distances 1.5..3.5 and 5.5..7.5 are hit,
            // while a target at 4.0 is skipped.
            boolean inInner = Math.abs(dist - innerRadius) <= band;
            boolean inOuter = Math.abs(dist - outerRadius) <= band;
            if (!inInner && !inOuter) continue;

            // A target inside both bands is still processed only once per pulse, because each
            // target passes through this loop once.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            // The stagger uses MobEffects.f_19597_ at amplifier 1 for staggerTicks and is
            // reapplied on every pulse that catches the target.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, staggerTicks, 1, false, true));
            // The secondary effect is skipped when resolveMobEffect returns null.
            if (secondaryEffect != null) {
                target.m_7292_(new MobEffectInstance(
                        secondaryEffect, secondaryDuration, secondaryAmplifier, false, true));
            }
        }
    }

    /**
     * Traces from 2 above the candidate down to 8 below and returns the hit point; on a MISS, such
     * as over a drop deeper than 8 blocks, it returns the unchanged candidate.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity self, Vec3 candidate) {
        Vec3 top = candidate.m_82520_(0.0, 2.0, 0.0);
        Vec3 bot = candidate.m_82520_(0.0, -8.0, 0.0);
        HitResult hit = level.m_45547_(new ClipContext(top, bot,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : candidate;
    }

    /**
     * Turns the blockVisual item id into a block's default state, substituting Blocks.f_50080_
     * when m_49814_ yields Blocks.f_50016_.
     */
    private static BlockState resolveState(ParamValues params) {
        net.minecraft.resources.ResourceLocation id = params.getResourceLocation("blockVisual", "minecraft:obsidian");
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        if (block == Blocks.f_50016_) block = Blocks.f_50080_;
        return block.m_49966_();
    }
}
