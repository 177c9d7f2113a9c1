/*
 * Runs a channel that fires four arms in a cross on every pulse, from the caster's current
 * position and facing. cast clamps the duration and starts channelTick. channelTick reschedules
 * itself one tick later until the duration runs out or the caster's m_6084_() turns false, and it
 * pulses whenever the tick count is a multiple of the interval. Each pulse places ground-snapped
 * block props along the arms, hits each entity found along any arm once, and schedules removal of
 * that pulse's props. Position and facing are read again on each pulse, so the cross follows the
 * caster while channeling.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A channel that, every pulse, throws up a four-armed cross at once: forward, right, back and left
 * of the caster's facing.
 *
 * <p>Each arm uses {@link SpellMakerUtil#spawnFrozenFallingBlockProp} so block props appear along all
 * four arms, then are removed together after a short linger. Damage, slowness, an optional secondary
 * effect and outward knockback are applied once per entity caught in any of the four arms.</p>
 */
public class TempestRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * This caps channelTicks, so a request of 500 runs for 200 ticks.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "tempest_ring_channel"; }

    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override public String displayName() { return "Tempest Ring Channel (Cross)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:snow_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
                ParamDef.floatParam("armLength", 6f, "Length of Each of the 4 Arms"),
                ParamDef.floatParam("armThickness", 1f, "Arm Collision Thickness"),
                ParamDef.intParam("propsPerArm", 3, "Props Placed Along Each Arm (capped at 32)"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 2.5f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.floatParam("outwardKnockback", 0.5f, "Outward Knockback Strength Per Pulse"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:levitation", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 15, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The duration is clamped into 1..200, so a zero or negative value still gives one tick,
        // which pulses once at tick 0.
        int total = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        channelTick(level, caster, params, 0, total);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params,
                             int tick, int totalTicks) {
        // The chain ends when the caster's m_6084_() is false or the count reaches totalTicks, and
        // no further task is scheduled after that.
        if (!caster.m_6084_() || tick >= totalTicks) return;

        // Tick 0 always pulses, so the first cross fires on cast; with 100 ticks and interval 20,
        // pulses land on ticks 0, 20, 40, 60 and 80, five in all. The interval is read again on
        // every tick and clamped to at least 1.
        if (tick % Math.max(1, params.getInt("tickInterval", 20)) == 0) {
            pulseCross(level, caster, params);
        }
        // One-tick self-rescheduling drives the channel, and each step is a new task carrying the
        // next tick number.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, tick + 1, totalTicks), 1);
    }

    /** One pulse: four arms (forward, right, back, left) firing at once. */
    private void pulseCross(ServerLevel level, LivingEntity caster, ParamValues params) {
        float armLength = params.getFloat("armLength", 6f);
        // Thickness has a floor of 0.2, and the next line clamps props per arm to 1..8.
        float armThickness = Math.max(0.2f, params.getFloat("armThickness", 1f));
        int propsPerArm = Math.min(8, Math.max(1, params.getInt("propsPerArm", 3)));

        BlockState state = resolveState(params);
        Vec3 origin = caster.m_20182_();
        Vec3 horiz = caster.m_20154_();
        Vec3 forward = new Vec3(horiz.f_82479_, 0, horiz.f_82481_);
        // A flattened facing below the 1.0E-4 threshold falls back to (0, 0, 1) instead of being
        // normalized.
        forward = forward.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : forward.m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        // The arms run forward, right, back and left, where back and left are forward and right
        // scaled by -1.
        Vec3[] armDirections = {forward, right, forward.m_82490_(-1), right.m_82490_(-1)};

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:cloud"));
        float damage = params.getFloat("damagePerPulse", 2.5f);
        int stagger = Math.max(1, params.getInt("staggerTicks", 40));
        float knockback = params.getFloat("outwardKnockback", 0.5f);
        String school = params.getString("school", "irons_spellbooks:evocation");

        // This may be null, in which case only the secondary effect is skipped.
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                params.getResourceLocation("secondaryEffect", "minecraft:levitation"));
        int secondaryDuration = Math.max(1, params.getInt("secondaryDurationTicks", 15));
        int secondaryAmplifier = Math.max(0, params.getInt("secondaryAmplifier", 0));

        List<FallingBlockEntity> props = new ArrayList<>();
        // The set is fresh for every pulse, so an entity on two arms, such as one near the origin,
        // is hit once per pulse but can be hit again on the next pulse.
        Set<LivingEntity> damaged = new HashSet<>();

        for (Vec3 arm : armDirections) {
            // Each arm ends armLength from the origin, which is the caster's position at this
            // pulse.
            Vec3 end = origin.m_82549_(arm.m_82490_(armLength));
            if (particle != null) {
                // The line has at least 4 points, otherwise twice the props: 6 for the default 3.
                SpellMakerUtil.spawnParticleLine(level, particle, origin, end, Math.max(4, propsPerArm * 2));
            }
            for (int i = 1; i <= propsPerArm; i++) {
                // Props sit at i / propsPerArm of the arm, so for length 6 and 3 props they sit at
                // 2, 4 and 6, and the origin itself gets none.
                Vec3 point = origin.m_82549_(arm.m_82490_(armLength * i / propsPerArm));
                Vec3 ground = groundSnap(level, caster, point);
                // The block position comes from the snapped point, so props follow the ground
                // rather than the caster's height.
                BlockPos pos = BlockPos.m_274561_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, pos, state));
            }

            for (LivingEntity entity : SpellMakerUtil.gatherAlongLine(level, origin, end, caster, armThickness)) {
                // add returns false for an entity already hit by an earlier arm this pulse, and
                // that entity then skips all effects.
                if (!damaged.add(entity)) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, entity, damage, school, params);
                // The stagger effect runs for staggerTicks at amplifier 1, with false and true as
                // its last two flags.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, stagger, 1, false, true));
                if (secondary != null) {
                    entity.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
                }
                // A knockback of exactly 0 skips the push.
                if (knockback != 0f) {
                    Vec3 outward = entity.m_20182_().m_82546_(origin);
                    // The push direction runs from origin to entity, normalized; an entity
                    // standing on the origin gets (0, 0.2, 0), whose horizontal parts are zero, so
                    // only the vertical term below applies.
                    Vec3 push = outward.m_82556_() < 1.0E-4 ? new Vec3(0, 0.2, 0) : outward.m_82541_();
                    // The horizontal push scales the direction by knockback and the lift is 0.15
                    // times knockback: with 0.5 and an entity level with the caster, this adds 0.5
                    // outward and 0.075 up.
                    entity.m_20256_(entity.m_20184_().m_82520_(push.f_82479_ * knockback,
                            0.15 * knockback, push.f_82481_ * knockback));
                    entity.f_19864_ = true;
                }
            }
        }

        int linger = Math.max(1, params.getInt("propLingerTicks", 6));
        // Every prop placed this pulse, across all four arms, is removed together after linger
        // ticks, with linger at least 1.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);
    }

    /** Snaps a point to the first collider hit in a column from 2 above to 8 below it, else keeps the point. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        Vec3 top = point.m_82520_(0, 2, 0);
        Vec3 bottom = point.m_82520_(0, -8, 0);
        HitResult hit = level.m_45547_(new ClipContext(top, bottom,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A MISS, such as over a drop deeper than 8 below the point, leaves the point unchanged.
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
    }

    /**
     * Turns the blockVisual item into the block state used by every prop in a pulse.
     */
    private static BlockState resolveState(ParamValues params) {
        Item item = SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:snow_block"));
        Block block = Block.m_49814_(item);
        // When the item's block lookup gives Blocks.f_50016_, Blocks.f_50127_ is used instead.
        if (block == Blocks.f_50016_) block = Blocks.f_50127_;
        return block.m_49966_();
    }
}
