/*
 * Casts a ground patch at the enemy-feet point found within aimRange. cast clamps the growth, hold
 * and pulse settings and passes them, with the chosen block state and MAX_BLOCKS, to
 * GroundTransformUtil.growHoldRevert, which calls back into pulse. Each pulse damages every entity
 * gatherInRadius returns around the center it is given. It also raises that entity's root effect
 * amplifier by one step, up to a cap. resolveState turns the blockVisual item into a block state,
 * with a fixed fallback block.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.GroundTransformUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Grows a patch of a configurable ground block at the aim point, then pulses
 * damage and roots (slowness, by default) anyone standing on it.
 *
 * <p>The root effect itself is what stacks up here: a pulse re-applies the
 * {@code rootEffect} with an amplifier one higher than whatever the target
 * already has, up to a configurable cap.
 */
public class MossyRootFloorSpellTemplate implements SpellMakerTemplate {
    /**
     * Passed to growHoldRevert as the block limit for the patch; no parameter can change it.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Both clamps durationTicks in cast and appears in that parameter's label, so the label always
     * shows the real cap.
     */
    private static final int MAX_DURATION_TICKS = 200;
    /** Upper bound for growSteps. */
    private static final int MAX_GROW_STEPS = 10;
    /** Upper bound for maxAmplifier. */
    private static final int MAX_AMPLIFIER_CAP = 5;

    @Override public String id() { return "mossy_root_floor"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Mossy Root Floor"; }

    /**
     * Builds the template's own parameters, then appends one particle slot sharing the floor
     * particle's default, then the shared spell-only parameters; a new list is built on each call.
     */
    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:moss_block", "Ground Block Visual"),
            ParamDef.particleParam("particle", "minecraft:happy_villager", "Floor Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.mobEffectParam("rootEffect", "minecraft:slowness", "Root Effect"),
            ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
            ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
            ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
            ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
            ParamDef.intParam("durationTicks", 140, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
            ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Root Pulses"),
            ParamDef.floatParam("damage", 1.0f, "Damage Per Pulse"),
            ParamDef.intParam("rootDurationTicks", 40, "Root Effect Duration Per Pulse"),
            ParamDef.intParam("maxAmplifier", 3, "Max Amplifier a Lingering Target Can Stack To (capped at " + MAX_AMPLIFIER_CAP + ")"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:happy_villager"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * Returns early when a bound-spell override has handled the cast. Clamps growSteps to 1..10,
     * growIntervalTicks and tickIntervalTicks to at least 1, and durationTicks to 1..200; radius
     * is passed as configured. The callback drops mapSize and forwards the center and radius that
     * growHoldRevert hands it, not the cast-time values.
     */
    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("aimRange", 16.0f));
        BlockState blockState = resolveState(p);
        GroundTransformUtil.growHoldRevert(level, caster, center,
            p.getFloat("radius", 3.5f), MAX_BLOCKS, blockState,
            Math.min(MAX_GROW_STEPS, Math.max(1, p.getInt("growSteps", 5))),
            Math.max(1, p.getInt("growIntervalTicks", 4)),
            Math.min(MAX_DURATION_TICKS, Math.max(1, p.getInt("durationTicks", 140))),
            Math.max(1, p.getInt("tickIntervalTicks", 20)),
            (groundLevel, groundCaster, groundCenter, radius, mapSize) -> pulse(groundLevel, groundCaster, p, groundCenter, radius));
    }

    /**
     * Params are read again on every pulse rather than once at cast time. A null particle skips
     * only the burst, and a null root effect skips only the root; damage still applies in both
     * cases.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            p.getResourceLocation("particle", "minecraft:happy_villager"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, p, particle);
        }
        float damage = p.getFloat("damage", 1.0f);
        String schoolId = p.getString("school", "irons_spellbooks:nature");
        MobEffect rootEffect = SpellMakerUtil.resolveMobEffect(
            p.getResourceLocation("rootEffect", "minecraft:slowness"));
        int rootDuration = Math.max(1, p.getInt("rootDurationTicks", 40));
        // maxAmplifier is clamped to 0..5, so with 0 the root never rises above amplifier 0.
        int maxAmplifier = Math.min(MAX_AMPLIFIER_CAP, Math.max(0, p.getInt("maxAmplifier", 3)));

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, schoolId, p);
            if (rootEffect != null) {
                // Stacking: bump the amplifier by one every pulse, not on a fixed
                // timer, so the rate of stacking scales with tickIntervalTicks.
                int currentAmplifier = -1;
                // currentAmplifier starts at -1, so a target without the effect gets amplifier 0.
                // With maxAmplifier 3, successive pulses give 0, 1, 2, 3, then 3 again. With the
                // defaults, rootDurationTicks 40 outlasts tickIntervalTicks 20, so the effect is
                // still present at the next pulse and keeps climbing; if it has lapsed, stacking
                // restarts at 0.
                MobEffectInstance existing = target.m_21124_(rootEffect);
                if (existing != null) currentAmplifier = existing.m_19564_();
                int amplifier = Math.min(maxAmplifier, currentAmplifier + 1);
                target.m_7292_(new MobEffectInstance(rootEffect, rootDuration, amplifier, false, true));
            }
        }
    }

    /**
     * Looks up the item named by blockVisual and takes its block form. When that block equals
     * Blocks.f_50016_, Blocks.f_152544_ is used instead. Returns the chosen block's default state.
     */
    private static BlockState resolveState(ParamValues p) {
        ResourceLocation blockId = p.getResourceLocation("blockVisual", "minecraft:moss_block");
        Item blockItem = SpellMakerUtil.resolveItem(blockId);
        Block block = Block.m_49814_(blockItem);
        if (block == Blocks.f_50016_) block = Blocks.f_152544_;
        return block.m_49966_();
    }
}
