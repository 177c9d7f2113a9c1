/*
 * Provides a template that spawns a frozen falling-block prop above an aimed spot and moves it one
 * step per scheduled tick inside a cube around that spot, reflecting it off the cube faces. step
 * advances the position, counts face crossings as bounces, deals contact damage scaled by the
 * bounce count and re-schedules itself. detonate removes the prop and deals the area burst. The
 * prop, the box corners and the params are shared across the chain. The chain ends when the
 * wielder or prop fails m_6084_, when the lifetime or bounce cap is reached, or on a hit with
 * stopOnHit set.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block orb trapped in a size-capped bounding box that ricochets around, damaging any enemy it hits
 * along its path; after a bounce budget or lifetime it detonates in a final burst.
 */
public class BoundingOrbSpellTemplate implements SpellMakerTemplate {

	/**
	 * Upper bound on the box half-size, whatever boxHalfSize asks for.
	 */
	private static final float MAX_HALF_SIZE = 5f;

	/**
	 * Hard ceiling on maxBounces.
	 */
	private static final int MAX_BOUNCES = 12;

	/**
	 * Hard ceiling on lifeTicks, so a chain runs at most this many steps before detonating.
	 */
	private static final int MAX_LIFE_TICKS = 200;

	@Override
	public String id() {
		return "bounding_orb";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.UNIQUE;
	}

	@Override
	public String displayName() {
		return "Bounding Orb";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
				ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Orb Block Visual"),
				ParamDef.particleParam("particle", "minecraft:flame", "Trail Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
				ParamDef.floatParam("aimRange", 16f, "Aim Range"),
				ParamDef.floatParam("boxHalfSize", 3.5f, "Box Half-Size (capped at " + MAX_HALF_SIZE + ")"),
				ParamDef.floatParam("orbSpeed", 0.5f, "Orb Speed (blocks/tick)"),
				ParamDef.floatParam("collisionThickness", 0.8f, "Orb Contact Thickness"),
				ParamDef.floatParam("baseDamage", 4f, "Base Contact Damage"),
				ParamDef.floatParam("damagePerBounceMultiplier", 1.3f, "Damage Multiplier Per Bounce"),
				ParamDef.intParam("maxBounces", 8, "Max Bounces Before Forced Detonation (capped at "
						+ MAX_BOUNCES + ")"),
				ParamDef.boolParam("stopOnHit", true, "Detonate Immediately on First Hit"),
				ParamDef.floatParam("burstRadius", 3f, "Final Detonation Radius"),
				ParamDef.floatParam("burstDamage", 8f, "Final Detonation Damage"),
				ParamDef.intParam("lifeTicks", 120, "Max Lifetime (capped at " + MAX_LIFE_TICKS + ")"),
				ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
				ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
				ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
		list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
		list.addAll(SpellMakerUtil.spellOnlyParams());
		return list;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity wielder, ParamValues v) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, wielder, v))
			return;
		Vec3 aim = DrawnSpellUtil.enemyFeetPoint(level, wielder, v.getFloat("aimRange", 16f));
		// half is clamped to the range 1 to MAX_HALF_SIZE, so 10 becomes 5 and 0.2 becomes 1.
		float half = Math.min(MAX_HALF_SIZE, Math.max(1f, v.getFloat("boxHalfSize", 3.5f)));
		// The box centre is raised by 0.6 of the half-size. With half 3.5 it sits 2.1 above the
		// aim point, and the bottom face lies 1.4 below it.
		Vec3 origin = aim.m_82520_(0, half * 0.6, 0);
		Vec3 min = origin.m_82492_(half, half, half);
		Vec3 max = origin.m_82520_(half, half, half);
		BlockState state = resolveState(v);
		FallingBlockEntity prop = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
				BlockPos.m_274561_(origin.f_82479_, origin.f_82480_, origin.f_82481_), state);
		// random unit direction
		double theta = level.f_46441_.m_188500_() * Math.PI * 2;
		// A uniform y in -1..1 combined with a uniform angle spreads the direction evenly over the
		// unit sphere. h is the matching horizontal radius, with its input clamped at zero so
		// rounding can never hand sqrt a negative.
		double y = level.f_46441_.m_188500_() * 2 - 1;
		double h = Math.sqrt(Math.max(0, 1 - y * y));
		Vec3 velocity = new Vec3(h * Math.cos(theta), y, h * Math.sin(theta));
		// The lifetime is clamped to the range 1 to MAX_LIFE_TICKS, and the bounce and tick
		// counters start at 0.
		step(level, wielder, v, prop, origin, velocity, min, max, 0, 0,
				Math.min(MAX_LIFE_TICKS, Math.max(1, v.getInt("lifeTicks", 120))));
	}

	private void step(ServerLevel level, LivingEntity wielder, ParamValues v, FallingBlockEntity prop,
			Vec3 pos, Vec3 velocity, Vec3 min, Vec3 max, int bounces, int ticks, int lifeTicks) {
		// If either check fails, the chain ends here without a burst.
		if (!wielder.m_6084_() || !prop.m_6084_())
			return;
		// maxBounces is re-read on every step and clamped to the range 1 to MAX_BOUNCES.
		int maxBounces = Math.min(MAX_BOUNCES, Math.max(1, v.getInt("maxBounces", 8)));
		if (ticks >= lifeTicks || bounces >= maxBounces) {
			detonate(level, wielder, v, prop, pos);
			return;
		}
		// The speed is floored at 0.05 blocks per tick so the orb always advances.
		Vec3 next = pos.m_82549_(velocity.m_82490_(Math.max(0.05f, v.getFloat("orbSpeed", 0.5f))));
		double vx = velocity.f_82479_;
		double vy = velocity.f_82480_;
		double vz = velocity.f_82481_;
		int newBounces = bounces;
		// Each axis that leaves the box flips its velocity component and adds one bounce. A corner
		// crossing three faces in one step therefore adds three bounces at once.
		if (next.f_82479_ < min.f_82479_ || next.f_82479_ > max.f_82479_) {
			vx = -vx;
			newBounces++;
		}
		if (next.f_82480_ < min.f_82480_ || next.f_82480_ > max.f_82480_) {
			vy = -vy;
			newBounces++;
		}
		if (next.f_82481_ < min.f_82481_ || next.f_82481_ > max.f_82481_) {
			vz = -vz;
			newBounces++;
		}
		velocity = new Vec3(vx, vy, vz);
		// Clamping the candidate onto the box keeps the orb inside, and the flipped velocity
		// carries it back inward on the next step.
		next = new Vec3(Math.min(max.f_82479_, Math.max(min.f_82479_, next.f_82479_)),
				Math.min(max.f_82480_, Math.max(min.f_82480_, next.f_82480_)),
				Math.min(max.f_82481_, Math.max(min.f_82481_, next.f_82481_)));
		prop.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
		ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:flame"));
		if (particle != null)
			SpellMakerUtil.sendParticleBurst(level, next.f_82479_, next.f_82480_, next.f_82481_, v, particle);
		float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 0.8f));
		// Damage grows geometrically with the bounces so far, including those from this step. With
		// base 4 and multiplier 1.3, two bounces give 4 × 1.69 = 6.76.
		float damage = v.getFloat("baseDamage", 4f)
				* (float) Math.pow(v.getFloat("damagePerBounceMultiplier", 1.3f), newBounces);
		String school = v.getString("school", "irons_spellbooks:fire");
		boolean hit = false;
		// Targets are swept along the segment from the old position to the clamped new one, so
		// enemies between the two points are caught, not just those at the endpoint.
		for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, pos, next, wielder, thickness)) {
			SpellMakerUtil.applyDamage(level, wielder, wielder, target, damage, school, v);
			hit = true;
		}
		// With stopOnHit off the orb keeps bouncing, and it can strike the same enemies again on
		// later steps.
		if (hit && v.getBoolean("stopOnHit", true)) {
			detonate(level, wielder, v, prop, next);
			return;
		}
		// Copies that the scheduled lambda can capture.
		Vec3 finalPos = next;
		int finalBounces = newBounces;
		Vec3 finalVelocity = velocity;
		DelayedTaskScheduler.schedule(
				() -> step(level, wielder, v, prop, finalPos, finalVelocity, min, max, finalBounces, ticks + 1, lifeTicks),
				1);
	}

	private void detonate(ServerLevel level, LivingEntity wielder, ParamValues v, FallingBlockEntity prop,
			Vec3 pos) {
		// The prop is removed before the wielder check, so a detonation always clears it even when
		// no burst damage follows.
		prop.m_146870_();
		if (!wielder.m_6084_())
			return;
		float radius = v.getFloat("burstRadius", 3f);
		float damage = v.getFloat("burstDamage", 8f);
		String school = v.getString("school", "irons_spellbooks:fire");
		ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:flame"));
		if (particle != null)
			SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, v, particle);
		for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos, radius, wielder))
			SpellMakerUtil.applyDamage(level, wielder, wielder, target, damage, school, v);
	}

	/**
	 * Turns the blockVisual item id into a block through Block.m_49814_ and returns that block's
	 * m_49966_ state.
	 */
	private static BlockState resolveState(ParamValues v) {
		Block block = Block.m_49814_(
				SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:magma_block")));
		// When the item maps to Blocks.f_50016_, Blocks.f_50450_ is used instead.
		if (block == Blocks.f_50016_)
			block = Blocks.f_50450_;
		return block.m_49966_();
	}
}
