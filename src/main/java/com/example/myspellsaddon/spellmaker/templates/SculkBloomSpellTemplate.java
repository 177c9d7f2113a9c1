/*
 * Builds a sculk-style ground patch at the aimed point by resolving a block state and passing the
 * center, caps, clamped timings and a pulse callback to GroundTransformUtil.growHoldRevert, which
 * runs the grow, hold and revert phases. The callback ignores the step index it receives and calls
 * pulse with the center and radius it is handed. Because the callback captures params, every pulse
 * re-reads particle, damage, school and effect duration from the same ParamValues object instead
 * of values fixed at cast time.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// Grows a sculk patch at the aimed spot step by step, holds it at full size
// while pulses damage and darken every creature inside, then reverts it.
// Growth steps and hold duration are capped.
public class SculkBloomSpellTemplate implements SpellMakerTemplate {

    /**
     * Passed to growHoldRevert together with the radius; unlike the other two caps it has no
     * matching parameter, so it can only change here.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Used both in the clamp in cast and in the growSteps label text, so the label always shows
     * the cap that is actually enforced.
     */
    private static final int MAX_GROW_STEPS = 10;
    private static final int MAX_DURATION_TICKS = 200;

    @Override public String id() { return "sculk_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Sculk Bloom"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of gives an immutable list, and the particle-slot
        // and spell-only parameter groups are appended after it.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:sculk", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:sculk_soul", "Bloom Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 4f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 100, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 3f, "Damage Per Pulse"),
                ParamDef.intParam("darknessTicks", 40, "Darkness Refresh Duration"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sculk_soul"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports true, it has handled the cast and no patch is
        // grown.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 16f));
        BlockState state = resolveState(params);

        // Each count is clamped before use: growSteps to 1..10 (25 becomes 10, 0 becomes 1),
        // durationTicks to 1..200, and both intervals to at least 1, so no phase gets a zero or
        // negative tick count.
        GroundTransformUtil.growHoldRevert(level, caster, center, params.getFloat("radius", 4f),
                MAX_BLOCKS, state,
                Math.min(MAX_GROW_STEPS, Math.max(1, params.getInt("growSteps", 5))),
                Math.max(1, params.getInt("growIntervalTicks", 4)),
                Math.min(MAX_DURATION_TICKS, Math.max(1, params.getInt("durationTicks", 100))),
                Math.max(1, params.getInt("tickIntervalTicks", 20)),
                (lvl, c, p, r, step) -> pulse(lvl, c, params, p, r)
        );
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:sculk_soul"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, params, particle);
        }

        float damage = params.getFloat("damage", 3f);
        // Floored at 1 so a zero or negative setting still gives the effect a positive duration.
        int darknessTicks = Math.max(1, params.getInt("darknessTicks", 40));
        String school = params.getString("school", "irons_spellbooks:ender");

        // The caster is passed to gatherInRadius, and every entity it returns gets one damage call
        // and one effect, with the school read once per pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            // Amplifier 0 with both flags false; the duration is darknessTicks, which each later
            // pulse applies again.
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, darknessTicks, 0, false, false));
        }
    }

    private static BlockState resolveState(ParamValues params) {
        // The blockVisual item id is resolved to an item and then mapped to its block.
        Block block = Block.m_49814_(
                SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:sculk")));
        // When the lookup gives Blocks.f_50016_, Blocks.f_220855_ is used instead, so that result
        // never reaches the patch.
        if (block == Blocks.f_50016_) block = Blocks.f_220855_;
        return block.m_49966_();
    }
}
