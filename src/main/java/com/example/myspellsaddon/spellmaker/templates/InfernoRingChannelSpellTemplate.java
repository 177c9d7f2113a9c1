/*
 * Defines a channelled spell that, for up to 200 ticks, pulses a ring of block props and a
 * damaging band around the caster every tickInterval ticks. cast clamps the duration and starts
 * channelTick. channelTick reschedules itself one tick later through DelayedTaskScheduler until
 * the duration ends or the caster's m_6084_ check fails. On pulse ticks, pulseRing uses the pulse
 * index to set a radius. It spawns ground-snapped props in the block from resolveState, schedules
 * their removal, then damages and applies effects to entities in the band. All parameters are
 * reread from v on every pulse.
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

public class InfernoRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * These are hard upper caps on channel length in ticks and on props per ring, applied after
     * user values are clamped from below.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "inferno_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Inferno Ring Channel (Expanding)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                // Visual
                ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Ring Particle"),
                // Behaviour
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                // Ripple geometry
                ParamDef.floatParam("baseRadius", 2f, "Starting Radius"),
                ParamDef.floatParam("maxRadius", 10f, "Radius the Wave Resets at Before Rippling Out Again"),
                ParamDef.floatParam("radiusGrowthPerPulse", 1.5f, "Radius Growth Each Pulse"),
                ParamDef.floatParam("bandThickness", 1.2f, "How Thick the Damaging Band of the Wave Is"),
                ParamDef.intParam("ringSteps", 16, "Ring Prop Density (capped at 32)"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Ring's Props Stay Visible"),
                // Damage
                ParamDef.floatParam("damagePerPulse", 4f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                // Status
                ParamDef.intParam("igniteSeconds", 4, "Seconds Set on Fire Per Pulse"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:weakness", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The duration is clamped to 1..200, so a zero or negative setting still runs one tick and
        // a large one stops at 200.
        int total = Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 100)));
        channelTick(level, caster, v, 0, total);
    }

    /** Runs once per tick while the caster is alive, pulsing a ring every tickInterval ticks. */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues v, int tick, int total) {
        if (!caster.m_6084_() || tick >= total) return;

        // Pulses fall on ticks 0, interval, 2*interval and so on, numbered by tick / interval.
        // With 100 ticks and interval 20, pulses 0 to 4 run on ticks 0, 20, 40, 60 and 80.
        // Clamping to at least 1 avoids a modulo by zero.
        int interval = Math.max(1, v.getInt("tickInterval", 20));
        if (tick % interval == 0) {
            pulseRing(level, caster, v, tick / interval);
        }
        // Each call schedules only the next tick, so the chain ends as soon as the check at the
        // top returns early.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, v, tick + 1, total), 1);
    }

    /**
     * Single ring pulse. Radius expands with a saw-tooth: it grows from baseRadius, and once
     * it reaches maxRadius it resets to baseRadius and rises again. The damaging band is any
     * LivingEntity whose distance from the center anchor falls within
     * {@code [radius - bandThickness, radius + bandThickness]}.
     */
    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues v, int pulseIndex) {
        float baseRadius = v.getFloat("baseRadius", 2f);
        // maxRadius is forced to at least baseRadius + 1, keeping span at 1 or more so the modulo
        // below never divides by zero.
        float maxRadius = Math.max(baseRadius + 1f, v.getFloat("maxRadius", 10f));
        float growth = Math.max(0.1f, v.getFloat("radiusGrowthPerPulse", 1.5f));
        float span = maxRadius - baseRadius;
        // Traced with the defaults (base 2, max 10, growth 1.5, span 8): pulse 0 gives 2, pulse 5
        // gives 2 + 7.5 = 9.5, and pulse 6 gives 2 + (9 % 8) = 3. The radius therefore stays below
        // maxRadius.
        float radius = baseRadius + ((growth * pulseIndex) % span);

        // Each ring has between 4 and 32 props, spaced evenly by angle.
        int steps = Math.min(MAX_RING_STEPS, Math.max(4, v.getInt("ringSteps", 16)));
        BlockState state = resolveState(v);
        // The center is read once per pulse, so each ring follows where the caster is now, and the
        // props, particles and band all use this same point.
        Vec3 center = caster.m_20182_();

        List<FallingBlockEntity> ring = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            double angle = (Math.PI * 2 * i) / steps;
            // Points are laid on a horizontal circle at the center's height, and each is then
            // snapped down on its own, so the ring follows uneven ground.
            Vec3 base = groundSnap(level, caster, center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
            FallingBlockEntity prop = SpellMakerUtil.spawnFrozenFallingBlockProp(
                    level, BlockPos.m_274561_(base.f_82479_, base.f_82480_, base.f_82481_), state);
            ring.add(prop);
        }

        // An unresolvable particle id gives null, and only the burst is skipped; the props and
        // damage still happen.
        ParticleOptions ringParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:flame"));
        if (ringParticle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, v, ringParticle);
        }

        int lingerTicks = Math.max(1, v.getInt("propLingerTicks", 6));
        // The removal task holds this pulse's own list, so its props vanish lingerTicks later even
        // when a newer ring has already spawned.
        DelayedTaskScheduler.schedule(() -> ring.forEach(Entity::m_146870_), lingerTicks);

        float damage = v.getFloat("damagePerPulse", 4f);
        int staggerTicks = Math.max(1, v.getInt("staggerTicks", 40));
        int igniteSeconds = Math.max(0, v.getInt("igniteSeconds", 4));
        String school = v.getString("school", "irons_spellbooks:fire");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(v.getResourceLocation("secondaryEffect", "minecraft:weakness"));
        int secondaryDuration = Math.max(1, v.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, v.getInt("secondaryAmplifier", 0));

        float bandThickness = Math.max(0.2f, v.getFloat("bandThickness", 1.2f));
        // The gather reaches the outer edge, radius + bandThickness, and the check below drops
        // anything closer than radius - bandThickness. With radius 3 and thickness 1.2, a target
        // at 1.5 is skipped and one at 2.5 is hit. When radius is below bandThickness, the inner
        // bound is negative and nothing is dropped.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius + bandThickness, caster)) {
            double distance = target.m_20182_().m_82554_(center);
            if (distance < radius - bandThickness) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            // Every target in the band gets this effect at amplifier 1 for staggerTicks on each
            // pulse, whether or not a secondary effect is set.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
            // An unresolvable secondary effect id gives null, and only that effect is skipped.
            if (secondary != null) {
                target.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
            }
            // An igniteSeconds of 0, including any negative value clamped up, skips setting the
            // target alight.
            if (igniteSeconds > 0) target.m_20254_(igniteSeconds);
        }
    }

    /** Snaps a ring point onto the ground below it, or keeps it unchanged when nothing is hit. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 from) {
        // The ray runs from 2 blocks above the point to 8 below, against block colliders and
        // ignoring fluids. A point more than 8 blocks above ground keeps its height.
        Vec3 top = from.m_82520_(0, 2.0, 0);
        Vec3 bottom = from.m_82520_(0, -8.0, 0);
        var hit = level.m_45547_(new ClipContext(top, bottom, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? from : hit.m_82450_();
    }

    /** Resolves the ring block from the chosen item, with a fallback block when it has no block form. */
    private static BlockState resolveState(ParamValues v) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:magma_block")));
        // When the item maps to Blocks.f_50016_, the ring uses Blocks.f_50450_ instead.
        if (block == Blocks.f_50016_) block = Blocks.f_50450_;
        return block.m_49966_();
    }
}
