/*
 * Turns the ground around an aimed point into a block patch that grows step by step, holds, then
 * reverts, damaging whoever stands on it at fixed pulses. cast picks the target and block state,
 * clamps the timing parameters and hands everything to GroundTransformUtil.growHoldRevert. The
 * callback it passes routes each pulse into pulse with the same ParamValues. pulse reads the
 * particle, damage and school from params on every call rather than once at cast time.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Slick Ice Floor — a {@link GroundTransformUtil}-driven spell: the ground
 * inside a radius around the aimed point grows into ice over several steps,
 * holds once fully grown, then reverts. While it lasts, a periodic pulse
 * re-sends the floor particles and damages everyone on the patch.
 */
public class SlickIceFloorSpellTemplate implements SpellMakerTemplate {

    /** Caps for the patch size, growth steps and hold duration. */
    private static final int MAX_BLOCKS = 60;
    /**
     * Clamps growSteps from above in cast and is also shown in the parameter label;
     * MAX_DURATION_TICKS does the same for durationTicks.
     */
    private static final int MAX_GROW_STEPS = 10;
    private static final int MAX_DURATION_TICKS = 200;

    @Override
    public String id() {
        return "slick_ice_floor";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Slick Ice Floor";
    }

    @Override
    public List<ParamDef> params() {
        // List.of returns an unmodifiable list, so it is wrapped in an ArrayList to let the addAll
        // calls below append the shared particle-slot and spell-only parameter groups.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:blue_ice", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),

                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 4.0f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 100, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 1.5f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues params) {
        // When a bound spell override takes over the cast, none of the ground transform runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, params)) return;

        // The patch centres on the point returned for the aim range, which defaults to 16 blocks.
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, entity, params.getFloat("aimRange", 16.0f));

        // Each count is forced to at least 1, and growSteps and durationTicks are also capped. For
        // example, growSteps 0 becomes 1, growSteps 25 becomes 10 and durationTicks 500 becomes
        // 200. radius is passed unclamped, with MAX_BLOCKS as the separate patch cap, and the
        // callback ignores its wave argument.
        GroundTransformUtil.growHoldRevert(
                level,
                entity,
                target,
                params.getFloat("radius", 4.0f),
                MAX_BLOCKS,
                resolveState(params),
                Math.min(MAX_GROW_STEPS, Math.max(1, params.getInt("growSteps", 5))),
                Math.max(1, params.getInt("growIntervalTicks", 4)),
                Math.min(MAX_DURATION_TICKS, Math.max(1, params.getInt("durationTicks", 100))),
                Math.max(1, params.getInt("tickIntervalTicks", 30)),
                (pulseLevel, pulseEntity, eachPos, eachRadius, wave) -> pulse(pulseLevel, pulseEntity, params, eachPos, eachRadius)
        );
    }

    /** Re-sends the floor particles and damages everyone standing on the patch. */
    private void pulse(ServerLevel level, LivingEntity entity, ParamValues params, Vec3 target, float radius) {
        // If the particle id does not resolve, the burst is skipped but the damage below still
        // runs.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, target.f_82479_, target.f_82480_ + 0.2, target.f_82481_, params, particle);
        }

        float damage = params.getFloat("damage", 1.5f);
        String school = params.getString("school", "irons_spellbooks:ice");
        for (LivingEntity each : SpellMakerUtil.gatherInRadius(level, target, radius, entity)) {
            // The caster is passed as both the attacker and the source of each hit.
            SpellMakerUtil.applyDamage(level, entity, entity, each, damage, school, params);
        }
    }

    /**
     * If the visual item maps to Blocks.f_50016_, Blocks.f_50568_ is used instead, so the patch
     * always has a fixed default block to place.
     */
    private static BlockState resolveState(ParamValues params) {
        Item visualItem = SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:blue_ice"));
        Block block = Block.m_49814_(visualItem);
        if (block == Blocks.f_50016_) block = Blocks.f_50568_;
        return block.m_49966_();
    }
}
