/*
 * Channels a shrinking ring of frozen block props around the caster that damages and slows
 * whatever stands in its band. cast clamps the duration, and channelTick reschedules itself each
 * tick and fires pulseRing every tickInterval ticks with a running pulse index. Each pulse
 * re-reads its parameters from params, works out the radius from that index, places ground-snapped
 * props in a circle, bursts particles at the centre, schedules the props' removal, and hits
 * targets near the ring's edge. Pulses track the caster's current position and end when the caster
 * dies or the duration runs out.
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
 * A channeling form that, on a fixed pulse interval, spawns a CONTRACTING
 * ring of frozen block props around the caster and damages anything within
 * the ring's band. Each pulse the ring is drawn smaller, down towards
 * {@code minRadius}, then it wraps back out to {@code maxRadius} and shrinks
 * again.
 */
public class GlacialRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on channelTicks, whatever the parameter says.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on props per ring.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "glacial_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Glacial Ring Channel (Contracting)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                ParamDef.floatParam("minRadius", 1.5f, "Radius the Ring Closes Down To Before Resetting Outward"),
                ParamDef.floatParam("maxRadius", 9.0f, "Starting (Outermost) Radius"),
                ParamDef.floatParam("radiusShrinkPerPulse", 1.2f, "Radius Shrink Each Pulse"),
                ParamDef.floatParam("bandThickness", 1.2f, "How Thick the Damaging Band of the Ring Is"),
                ParamDef.intParam("ringSteps", 16, "Ring Prop Density (capped at " + MAX_RING_STEPS + ")"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Ring's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 3.5f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:slowness", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 2, "Secondary Effect Amplifier")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Clamped to 1–200 ticks.
        int totalTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        channelTick(level, caster, params, 0, totalTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params, int tick, int maxTicks) {
        // Stops without cleanup because each pulse schedules the removal of its own props.
        if (!caster.m_6084_() || tick >= maxTicks) return;
        int interval = Math.max(1, params.getInt("tickInterval", 20));
        // With 100 ticks and interval 20, pulses fire at ticks 0, 20, 40, 60 and 80, with indices
        // 0 to 4.
        if (tick % interval == 0) {
            pulseRing(level, caster, params, tick / interval);
        }
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, tick + 1, maxTicks), 1);
    }

    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues params, int pulseIndex) {
        float minRadius = params.getFloat("minRadius", 1.5f);
        // Forces the maximum at least 1 above the minimum, so the cycle span used in the modulo is
        // at least 1.
        float maxRadius = Math.max(minRadius + 1f, params.getFloat("maxRadius", 9.0f));
        float shrink = Math.max(0.1f, params.getFloat("radiusShrinkPerPulse", 1.2f));
        // contract from maxRadius down to minRadius, then snap back outward
        float cycleSpan = maxRadius - minRadius;
        // The modulo keeps the radius within (minRadius, maxRadius]: with defaults the span is
        // 7.5, so pulses give 9.0, 7.8, 6.6, … 1.8, then pulse 7 gives 9.0 − 0.9 = 8.1 as it wraps
        // outward.
        float radius = maxRadius - (shrink * pulseIndex) % cycleSpan;
        // Clamped to 4–32 props.
        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(4, params.getInt("ringSteps", 16)));

        BlockState ringState = resolveState(params);
        Vec3 center = caster.m_20182_();

        List<FallingBlockEntity> props = new ArrayList<>();
        for (int i = 0; i < ringSteps; i++) {
            // Spaces the props evenly around the circle.
            double angle = (Math.PI * 2 * i) / ringSteps;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            Vec3 snapped = groundSnap(level, caster, point);
            // Each prop is placed at the block position containing the ground-snapped point.
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), ringState));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:snowflake"));
        // Skips the burst when the particle id does not resolve.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, params, particle);
        }

        int lingerTicks = Math.max(1, params.getInt("propLingerTicks", 6));
        // The list captured here belongs to this pulse only, so each ring disappears on its own
        // timer whether or not the channel is still running.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), lingerTicks);

        float damage = params.getFloat("damagePerPulse", 3.5f);
        int staggerTicks = Math.max(1, params.getInt("staggerTicks", 40));
        String school = params.getString("school", "irons_spellbooks:ice");
        MobEffect secondaryEffect = SpellMakerUtil.resolveMobEffect(
                params.getResourceLocation("secondaryEffect", "minecraft:slowness"));
        int secondaryDuration = Math.max(1, params.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, params.getInt("secondaryAmplifier", 2));

        float band = Math.max(0.2f, params.getFloat("bandThickness", 1.2f));
        // The search reaches radius + band and the next check drops anything closer than radius −
        // band, so with radius 7.8 and band 1.2 only targets between 6.6 and 9.0 blocks from the
        // centre are hit.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius + band, caster)) {
            double distance = target.m_20182_().m_82554_(center);
            if (distance < radius - band) continue; // inside the ring's band only
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            // A fixed amplifier-1 slowdown for staggerTicks is always applied, in addition to any
            // configured secondary effect.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, staggerTicks, 1, false, true));
            // An unresolvable effect id leaves this null and the secondary effect is skipped.
            if (secondaryEffect != null) {
                target.m_7292_(new MobEffectInstance(
                        secondaryEffect, secondaryDuration, secondaryAmplifier, false, true));
            }
        }
    }

    /**
     * Casts from 2 blocks above the point to 8 below against block colliders, ignoring fluids; on
     * a miss the point is used as given.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
    }

    /**
     * Turns the chosen item into its block. An item without a block form gives the empty block,
     * which is replaced by a fixed fallback block so the props are still visible.
     */
    private static BlockState resolveState(ParamValues params) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:packed_ice")));
        if (block == Blocks.f_50016_) block = Blocks.f_50354_;
        return block.m_49966_();
    }
}
