/*
 * Summons a cyclone ahead of the caster that drifts toward the nearest living target, spins a
 * helix of frozen falling-block props around itself, and periodically damages and lifts entities
 * in its column. cast() places the base spawnRange along the facing vector and starts
 * cycloneTick(). cycloneTick() reschedules itself every tick with the moved center, age + 1 and
 * the current debris list until the lifetime ends or the caster fails the check, then removes that
 * debris. Debris is rebuilt only on even ages: the new blocks are spawned before the old set is
 * removed, and on odd ages the existing list is passed on unchanged. resolveState() turns the
 * chosen item into a block state.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CycloneColumnSpellTemplate implements SpellMakerTemplate {

	/**
	 * Hard cap for debrisCount, so each redraw spawns at most this many entities.
	 */
	private static final int MAX_DEBRIS = 10;

	@Override public String id() { return "cyclone_column"; }

	@Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }

	@Override public String displayName() { return "Cyclone Column"; }

	@Override
	public List<ParamDef> params() {
		List<ParamDef> params = new ArrayList<>(List.of(
				ParamDef.itemParam("debrisBlockVisual", "minecraft:gravel", "Debris Block Visual"),
				ParamDef.particleParam("particle", "minecraft:cloud", "Cyclone Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
				ParamDef.floatParam("spawnRange", 6.0f, "How Far Ahead of the Caster the Cyclone Spawns"),
				ParamDef.floatParam("searchRadius", 16.0f, "Target Search Radius"),
				ParamDef.floatParam("columnRadius", 2.5f, "Cyclone Contact Radius"),
				ParamDef.intParam("columnHeight", 4, "How Many Blocks Tall the Spinning Debris Spans"),
				ParamDef.intParam("debrisCount", 6, "Spinning Debris Blocks (capped at " + MAX_DEBRIS + ")"),
				ParamDef.floatParam("spinSpeed", 20.0f, "Spin Speed (deg/tick)"),
				ParamDef.floatParam("chaseSpeed", 0.1f, "Drift Speed Toward Its Target (blocks/tick)"),
				ParamDef.intParam("durationTicks", 140, "Total Lifetime (ticks)"),
				ParamDef.floatParam("collisionThickness", 0.8f, "Each Debris Block's Contact Sweep Thickness"),
				ParamDef.intParam("pulseIntervalTicks", 10, "Ticks Between Each Damage Pulse"),
				ParamDef.floatParam("damagePerPulse", 3.0f, "Damage Per Pulse"),
				ParamDef.floatParam("knockUpStrength", 0.3f, "Upward Loft Strength")
		));
		params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
		params.addAll(SpellMakerUtil.spellOnlyParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

		float spawnRange = params.getFloat("spawnRange", 6.0f);
		Vec3 start = caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(spawnRange));
		// Duration is floored at 1, so a zero or negative setting still runs one tick.
		cycloneTick(level, caster, params, start, 0, Math.max(1, params.getInt("durationTicks", 140)), new ArrayList<>());
	}

	private void cycloneTick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 basePos, int age,
							 int totalTicks, List<FallingBlockEntity> currentDebris) {
		if (!caster.m_6084_() || age >= totalTicks) {
			currentDebris.forEach(Entity::m_146870_);
			return;
		}
		// The search is centered on the current base every tick, so the cyclone can switch to a
		// closer entity while it moves.
		LivingEntity seed = SpellMakerUtil.findNearestLiving(level, basePos, params.getFloat("searchRadius", 16.0f), caster);
		float chase = Math.max(0.0f, params.getFloat("chaseSpeed", 0.1f));
		Vec3 center = basePos;
		if (seed != null && chase > 0.0f) {
			Vec3 toward = seed.m_20182_().m_82546_(basePos);
			// The 1.0E-4 threshold skips the step when the target is essentially at the base,
			// which avoids normalizing a near-zero vector.
			if (toward.m_82556_() > 1.0E-4) {
				center = basePos.m_82549_(toward.m_82541_().m_82490_(chase));
			}
		}
		// Clamped to 2..10 blocks.
		int debrisCount = Math.min(MAX_DEBRIS, Math.max(2, params.getInt("debrisCount", 6)));
		int height = Math.max(1, params.getInt("columnHeight", 4));
		float spinSpeed = params.getFloat("spinSpeed", 20.0f);
		float radius = params.getFloat("columnRadius", 2.5f);
		float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 0.8f));
		ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:cloud"));
		BlockState state = resolveState(params);
		boolean redrawDebris = age % 2 == 0;
		List<FallingBlockEntity> rebuilt = new ArrayList<>();
		Vec3 column = center;
		if (redrawDebris) {
			for (int i = 0; i < debrisCount; i++) {
				// Blocks are spaced 360 / debrisCount degrees apart, and the whole ring turns
				// spinSpeed degrees per tick of age. With 6 blocks at age 4 and speed 20, block 0
				// sits at 80 degrees and block 1 at 140.
				double angle = Math.toRadians(age * spinSpeed + (360.0 * i / debrisCount));
				// Height rises linearly with the index, from 0 up to (n-1)/n of the height,
				// forming one helical turn. Six blocks over a height of 4 climb in steps of about
				// 0.67.
				Vec3 pos = column.m_82520_(Math.cos(angle) * radius, (i / (double) debrisCount) * height, Math.sin(angle) * radius);
				FallingBlockEntity block = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
						BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), state);
				rebuilt.add(block);
				if (particle != null) {
					SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, params, particle);
				}
			}
		}
		int pulseInterval = Math.max(1, params.getInt("pulseIntervalTicks", 10));
		// Pulses fire at age 0 and every pulseInterval ticks after that. The floor of 1 above
		// prevents a modulo by zero.
		if (age % pulseInterval == 0) {
			float pulseDamage = params.getFloat("damagePerPulse", 3.0f);
			float lift = params.getFloat("knockUpStrength", 0.3f);
			String school = params.getString("school", "irons_spellbooks:nature");
			// Reach is columnRadius plus thickness around a point halfway up the column, which is
			// 2.5 + 0.8 = 3.3 blocks by default.
			for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, column.m_82520_(0, height * 0.5, 0), radius + thickness, caster)) {
				SpellMakerUtil.applyDamage(level, caster, caster, target, pulseDamage, school, params);
				target.m_20256_(target.m_20184_().m_82520_(0, lift, 0));
			}
		}
		List<FallingBlockEntity> next = redrawDebris ? rebuilt : currentDebris;
		if (redrawDebris) {
			currentDebris.forEach(Entity::m_146870_);
		}
		// column is the moved center, so each tick's drift builds on the last.
		DelayedTaskScheduler.schedule(() -> cycloneTick(level, caster, params, column, age + 1, totalTicks, next), 1);
	}

	private static BlockState resolveState(ParamValues params) {
		Item item = SpellMakerUtil.resolveItem(params.getResourceLocation("debrisBlockVisual", "minecraft:gravel"));
		Block block = Block.m_49814_(item);
		// When the item resolves to Blocks.f_50016_, Blocks.f_49994_ is used instead, so the
		// debris always has a block state.
		if (block == Blocks.f_50016_) {
			block = Blocks.f_49994_;
		}
		return block.m_49966_();
	}
}
