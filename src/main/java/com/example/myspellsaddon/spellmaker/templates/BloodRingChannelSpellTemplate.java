/*
 * Channels a star-shaped outline around the caster that pulses damage at a set interval, heals the
 * caster for part of the damage actually dealt, and briefly shows block props at each star vertex.
 * cast clamps the duration and starts channelTick, which reschedules itself every tick and calls
 * pulseStar on interval multiples. pulseStar builds alternating outer and inner vertices around
 * the caster's current position and puts a frozen falling-block prop on the ground under each one.
 * It damages and slows each entity touching an edge at most once per pulse, then schedules the
 * props' removal. groundSnap and resolveState supply prop positions and the prop block.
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

public class BloodRingChannelSpellTemplate implements SpellMakerTemplate {
    /**
     * Hard cap on channel length, applied whatever channelTicks says.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * starPoints is limited to half of this, so a star has at most 16 points and 32 vertices.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "blood_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Blood Ring Channel (Star)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:nether_wart_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
                ParamDef.floatParam("outerRadius", 5f, "Star Outer Point Radius"),
                ParamDef.floatParam("innerRadiusRatio", 0.4f,
                        "Inner Notch Radius, as a Fraction of Outer Radius"),
                ParamDef.intParam("starPoints", 5, "Number of Star Points (capped at 16)"),
                ParamDef.floatParam("edgeThickness", 0.7f, "Star Edge Collision Thickness"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 3.5f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.floatParam("healPercent", 0.4f,
                        "Percent of Total Pulse Damage Returned to the Caster as Healing"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:hunger",
                        "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // channelTicks is clamped into the range 1 to 200.
        channelTick(level, caster, v, 0, Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 100))));
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues v, int tick, int total) {
        // The channel ends early if the caster fails the liveness check, and any later pulses are
        // dropped.
        if (!caster.m_6084_() || tick >= total) return;
        // Pulses fall on tick 0 and on every multiple of the interval: 100 ticks with interval 20
        // pulse at 0, 20, 40, 60 and 80, five in all. An interval of 0 or less counts as 1, so the
        // star pulses every tick.
        if (tick % Math.max(1, v.getInt("tickInterval", 20)) == 0) pulseStar(level, caster, v);
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, v, tick + 1, total), 1);
    }

    private void pulseStar(ServerLevel level, LivingEntity caster, ParamValues v) {
        float outerR = v.getFloat("outerRadius", 5f);
        // The ratio is clamped to 0.05–0.95, so the notches always lie strictly between the centre
        // and the tips.
        float innerRatio = Math.max(0.05f, Math.min(0.95f, v.getFloat("innerRadiusRatio", 0.4f)));
        float innerR = outerR * innerRatio;
        // Point count is clamped into 3..16.
        int points = Math.min(MAX_RING_STEPS / 2, Math.max(3, v.getInt("starPoints", 5)));
        float edgeThickness = Math.max(0.2f, v.getFloat("edgeThickness", 0.7f));
        BlockState propState = resolveState(v);
        // The centre is read on every pulse, so the star follows the caster as it moves.
        Vec3 center = caster.m_20182_();

        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));

        // Vertices alternate outer (even index) and inner (odd index) radii at equal angles. For
        // example, 5 points give 10 vertices 36° apart; with radius 5 and ratio 0.4, the tips sit
        // 5 blocks out and the notches 2 blocks out.
        int totalVerts = points * 2;
        Vec3[] verts = new Vec3[totalVerts];
        for (int i = 0; i < totalVerts; i++) {
            double angle = 2 * Math.PI * i / totalVerts;
            float r = (i % 2 == 0) ? outerR : innerR;
            // Vertices stay at the caster's foot height; only the props are ground-snapped, while
            // particles and hit detection use the unsnapped points.
            verts[i] = center.m_82520_(Math.cos(angle) * r, 0.0, Math.sin(angle) * r);
        }
        // This list is captured by the removal task scheduled at the end of the pulse.
        List<FallingBlockEntity> props = new ArrayList<>();
        for (Vec3 vert : verts) {
            Vec3 on = groundSnap(level, caster, vert);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(on.f_82479_, on.f_82480_, on.f_82481_), propState));
        }
        float damage = v.getFloat("damagePerPulse", 3.5f);
        int staggerTicks = Math.max(1, v.getInt("staggerTicks", 40));
        float healPercent = v.getFloat("healPercent", 0.4f);
        String school = v.getString("school", "irons_spellbooks:blood");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                v.getResourceLocation("secondaryEffect", "minecraft:hunger"));
        int secondaryDuration = Math.max(1, v.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, v.getInt("secondaryAmplifier", 0));

        float dealtTotal = 0f;
        Set<LivingEntity> hitThisPulse = new HashSet<>();
        for (int i = 0; i < totalVerts; i++) {
            Vec3 a = verts[i];
            // The modulo wraps the last vertex back to the first, which closes the outline.
            Vec3 b = verts[(i + 1) % totalVerts];
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, 5);
            for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, a, b, caster, edgeThickness)) {
                if (!hitThisPulse.add(e)) continue; // each enemy only takes this pulse's full damage once
                // Health is compared before and after the hit, so healing counts only damage that
                // actually landed; a negative difference counts as zero.
                float before = e.m_21223_();
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, v);
                dealtTotal += Math.max(0f, before - e.m_21223_());
                // Every entity hit gets slowness at amplifier 1 for staggerTicks, which is floored
                // at 1.
                e.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_, staggerTicks, 1, false, true));
                // The secondary effect is skipped when its id does not resolve.
                if (secondary != null)
                    e.m_7292_(new MobEffectInstance(
                            secondary, secondaryDuration, secondaryAmplifier, false, true));
            }
        }
        // Example: two enemies that each lose 3.5 give 7 dealt, and with healPercent 0.4 the
        // caster heals 2.8.
        if (dealtTotal > 0f) caster.m_5634_(dealtTotal * healPercent);
        int propLinger = Math.max(1, v.getInt("propLingerTicks", 6));
        // This pulse's props are removed after propLinger ticks. When the linger is longer than
        // the pulse interval, props from consecutive pulses overlap.
        DelayedTaskScheduler.schedule(
                () -> props.forEach(Entity::m_146870_), propLinger);
    }

    /**
     * Casts a ray against block colliders, ignoring fluids, from 2 blocks above the point to 8
     * below it, and returns the hit point. If nothing is hit, the original point is kept.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 vec) {
        HitResult hit = level.m_45547_(new ClipContext(vec.m_82520_(0, 2, 0), vec.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : vec;
    }

    /**
     * Returns the default state of the chosen item's block. An item with no block form gives air,
     * which is replaced by a fixed fallback block.
     */
    private static BlockState resolveState(ParamValues v) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
                v.getResourceLocation("blockVisual", "minecraft:nether_wart_block")));
        if (block == Blocks.f_50016_) block = Blocks.f_50451_;
        return block.m_49966_();
    }
}
