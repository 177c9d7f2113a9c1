/*
 * Turns the ground near an enemy into a temporary patch of a chosen block that damages creatures
 * standing on it. cast picks a point at an enemy's feet within aimRange and resolves the block
 * state from blockVisual. It then hands the timing values, clamped here, to
 * GroundTransformUtil.growHoldRevert along with a callback. That callback runs pulse, which emits
 * a particle burst and applies the damage parameter to each entity returned by gatherInRadius
 * around the pulse center.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MoltenFloorSpellTemplate implements SpellMakerTemplate {

    /**
     * Passed to growHoldRevert as its block-count argument.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Caps the hold duration and is shown in that parameter's label.
     */
    private static final int MAX_DURATION_TICKS = 200;
    /**
     * Caps the growth step count and is shown in that parameter's label.
     */
    private static final int MAX_GROW_STEPS = 10;

    @Override
    public String id() {
        return "molten_floor";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Molten Floor";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 4.0f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 100, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 2.0f, "Damage Per Pulse (on top of magma's own burn)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster,
                params.getFloat("aimRange", 16.0f));
        float radius = params.getFloat("radius", 4.0f);
        BlockState magmaState = resolveState(params);

        // The clamps keep growSteps in 1..10 (25 becomes 10, 0 becomes 1) and durationTicks in
        // 1..200, and keep both interval parameters at 1 or more.
        GroundTransformUtil.growHoldRevert(
                level, caster, center, radius,
                MAX_BLOCKS, magmaState,
                Math.min(MAX_GROW_STEPS, Math.max(1, params.getInt("growSteps", 5))),
                Math.max(1, params.getInt("growIntervalTicks", 4)),
                Math.min(MAX_DURATION_TICKS, Math.max(1, params.getInt("durationTicks", 100))),
                Math.max(1, params.getInt("tickIntervalTicks", 20)),
                (pulseLevel, pulseCaster, pulseCenter, pulseRadius, tickInterval) ->
                        pulse(pulseLevel, pulseCaster, params, pulseCenter, pulseRadius));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues params,
                       Vec3 center, float radius) {
        // The particle is resolved again on each pulse, and the burst is skipped when the result
        // is null.
        ParticleOptions pop = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:flame"));
        if (pop != null) {
            SpellMakerUtil.sendParticleBurst(
                    level, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, params, pop);
        }

        float damage = params.getFloat("damage", 2.0f);
        String school = params.getString("school", "irons_spellbooks:fire");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // The caster is passed as both the attacker and the direct source of the damage.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
        }
    }

    private static BlockState resolveState(ParamValues params) {
        // The Block comes from Block.m_49814_ applied to the item resolved from blockVisual.
        Block requested = Block.m_49814_(SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:magma_block")));
        // If the lookup gives Blocks.f_50016_, Blocks.f_50450_ is used instead; the state returned
        // is m_49966_ of whichever block is chosen.
        if (requested == Blocks.f_50016_) requested = Blocks.f_50450_;
        return requested.m_49966_();
    }
}
