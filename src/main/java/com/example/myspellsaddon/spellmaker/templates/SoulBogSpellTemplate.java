/*
 * Places a temporary patch of a chosen block around the aimed point and damages enemies on it in
 * timed pulses. cast clamps the user parameters and hands growing, holding and reverting to
 * GroundTransformUtil.growHoldRevert. Each pulse that utility fires calls back into pulse with the
 * radius revealed so far. resolveState turns the block-visual item into the block state the patch
 * is made of.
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

/**
 * Soul Bog: a ground patch grows at the aimed point, holds for a while dealing periodic damage, then reverts.
 */
public class SoulBogSpellTemplate implements SpellMakerTemplate {

	/**
	 * Upper bounds used by cast: MAX_DURATION_TICKS caps the hold, MAX_BLOCKS is passed unchanged
	 * as the patch's block budget, and MAX_GROW_STEPS caps growth steps.
	 */
	private static final int MAX_DURATION_TICKS = 200;
	private static final int MAX_BLOCKS = 60;
	private static final int MAX_GROW_STEPS = 10;

	@Override
	public String id() {
		return "soul_bog";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.GROUND_EFFECTS;
	}

	@Override
	public String displayName() {
		return "Soul Bog";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> p = new ArrayList<>(List.of(
				ParamDef.itemParam("blockVisual", "minecraft:soul_sand", "Ground Block Visual"),
				ParamDef.particleParam("particle", "minecraft:soul", "Floor Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
				ParamDef.floatParam("aimRange", 16f, "Aim Range"),
				ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
				ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
				ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
				ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
				ParamDef.intParam("tickIntervalTicks", 25, "Ticks Between Damage Pulses"),
				ParamDef.floatParam("damage", 2f, "Damage Per Pulse"),
				ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
				ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
				ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
		));
		p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul"));
		p.addAll(SpellMakerUtil.spellOnlyParams());
		return p;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

		Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 16f));
		BlockState state = resolveState(params);
		float radius = params.getFloat("radius", 3.5f);
		int blocks = MAX_BLOCKS;
		// Clamped to 1..MAX_GROW_STEPS, so growSteps 0 becomes 1 and 25 becomes 10.
		int steps = Math.min(MAX_GROW_STEPS, Math.max(1, params.getInt("growSteps", 5)));
		// Both intervals are floored at 1, so a zero or negative setting becomes one tick.
		int growInterval = Math.max(1, params.getInt("growIntervalTicks", 4));
		// Clamped to 1..MAX_DURATION_TICKS, so 500 becomes 200 and 0 becomes 1.
		int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, params.getInt("durationTicks", 120)));
		int pulseInterval = Math.max(1, params.getInt("tickIntervalTicks", 25));
		// The callback ignores stepIndex and passes revealedRadius as the damage radius, so while
		// the patch is still growing only the part already revealed hurts; params is captured from
		// this cast.
		GroundTransformUtil.growHoldRevert(level, caster, center, radius, blocks, state,
				steps, growInterval, duration, pulseInterval,
				(lvl, c, patchCentre, revealedRadius, stepIndex) -> pulse(lvl, c, params, patchCentre, revealedRadius));
	}

	private void pulse(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, float radius) {
		ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:soul"));
		if (particle != null) SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, params, particle);

		float damage = params.getFloat("damage", 2f);
		String school = params.getString("school", "irons_spellbooks:ender");
		// Each entity gatherInRadius returns takes the full pulse damage, with no falloff by
		// distance from the centre.
		for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
			SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
		}
	}

	private static BlockState resolveState(ParamValues params) {
		Block block = Block.m_49814_(SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:soul_sand")));
		// If the item's block resolves to Blocks.f_50016_, Blocks.f_50135_ is used instead, so the
		// patch never uses that first state.
		if (block == Blocks.f_50016_) block = Blocks.f_50135_;
		return block.m_49966_();
	}
}
