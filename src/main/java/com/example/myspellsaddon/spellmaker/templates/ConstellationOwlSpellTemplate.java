/*
 * Casts an owl figure in front of the caster and runs it as a chain of tasks on
 * DelayedTaskScheduler: cast, then drawStep repeated until every edge is drawn, then ringBurst
 * once, then fadeOut repeated for the fade length. The center, right and up vectors are computed
 * once in cast and passed to every later task. Each stage rereads its values from the same
 * ParamValues. Each stage ends the whole chain, with nothing further scheduled, when
 * caster.m_6084_() returns false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Constellation: Owl</b> — draws an owl figure edge by edge: a head
 * with ear tufts and two triangular eyes, a body with spokes from its
 * centre, a wing on each side and a two-pronged tail.
 *
 * Once the figure is complete it holds, then bursts a full ring of
 * feather bolts outward, and finally fades out.
 */
public class ConstellationOwlSpellTemplate implements SpellMakerTemplate {

	/**
	 * Applied after the lower clamp to 1, so a featherCount of 0 gives one feather and 500 gives
	 * 64.
	 */
	private static final int MAX_FEATHER_COUNT = 64;

	/**
	 * Figure-space coordinates: the first value is multiplied along right and the second along up,
	 * both by scale, in worldPoint. With the default scale 0.55 the crown {0.0, 5.2} lands 2.86
	 * units along up from center.
	 */
	private static final double[][] POINTS = {
			{0.0, 3.4},     // 0 head centre
			{-1.2, 4.6},    // 1 left ear
			{0.0, 5.2},     // 2 crown
			{1.2, 4.6},     // 3 right ear
			{1.0, 2.6},     // 4 right cheek
			{-1.0, 2.6},    // 5 left cheek
			{-1.6, 5.4},    // 6 left ear tuft tip
			{1.6, 5.4},     // 7 right ear tuft tip
			{-0.5, 3.6},    // 8 left eye inner corner
			{-0.9, 3.6},    // 9 left eye outer corner
			{-0.7, 3.2},    // 10 left eye bottom
			{0.5, 3.6},     // 11 right eye inner corner
			{0.9, 3.6},     // 12 right eye outer corner
			{0.7, 3.2},     // 13 right eye bottom
			{0.0, 0.6},     // 14 body centre (chest)
			{-1.6, 2.2},    // 15 left shoulder
			{1.6, 2.2},     // 16 right shoulder
			{1.4, -0.8},    // 17 right hip
			{0.0, -1.8},    // 18 body bottom
			{-1.4, -0.8},   // 19 left hip
			{-2.0, 1.8},    // 20 left wing base
			{-4.6, 1.4},    // 21 left wing upper tip
			{-5.8, -0.4},   // 22 left wing outer tip
			{-3.6, -0.8},   // 23 left wing lower tip
			{2.0, 1.8},     // 24 right wing base
			{4.6, 1.4},     // 25 right wing upper tip
			{5.8, -0.4},    // 26 right wing outer tip
			{3.6, -0.8},    // 27 right wing lower tip
			{-0.6, -2.4},   // 28 left tail corner
			{0.6, -2.4},    // 29 right tail corner
	};

	/**
	 * Pairs of POINTS indices in drawing order; there are 43 edges. drawStep twinkles only the
	 * second index of each pair, so vertex 0, which only ever appears first, never gets a twinkle.
	 */
	private static final int[][] EDGES = {
			// head spokes from the head centre
			{0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5},
			// head outline + ear tufts
			{1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 1},
			{1, 6}, {3, 7},
			// two triangular eyes
			{8, 9}, {9, 10}, {10, 8},
			{11, 12}, {12, 13}, {13, 11},
			// body spokes from the chest
			{14, 15}, {14, 16}, {14, 17}, {14, 18}, {14, 19},
			// body outline
			{15, 16}, {16, 17}, {17, 18}, {18, 19}, {19, 15},
			// neck, then left wing
			{0, 14}, {15, 20}, {20, 21}, {21, 22}, {22, 23},
			{23, 15}, {15, 22},
			// right wing
			{16, 24}, {24, 25}, {25, 26},
			{26, 27}, {27, 16}, {16, 26},
			// tail
			{18, 28}, {18, 29},
	};

	@Override
	public String id() {
		return "constellation_owl";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.CONSTELLATION;
	}

	@Override
	public String displayName() {
		return "Constellation: Owl";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
				ParamDef.particleParam("lineParticle", "minecraft:end_rod",
						"Line Particle"),
				ParamDef.particleParam("starParticle", "minecraft:glow",
						"Vertex Twinkle Particle"),
				ParamDef.particleParam("featherParticle", "minecraft:soul_fire_flame",
						"Feather Burst Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

				ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
				ParamDef.floatParam("distanceFromCaster", 6.5f, "Distance in Front of Caster"),
				ParamDef.floatParam("heightOffset", 2.5f, "Height Above Ground/Caster Feet"),
				ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),

				ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
				ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
				ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Owl Holds Before Bursting"),

				ParamDef.intParam("featherCount", 20, "Feather Bolt Count (Full 360°)"),
				ParamDef.floatParam("burstRange", 9.0f, "Feather Bolt Range"),
				ParamDef.floatParam("featherDamage", 5.0f, "Per-Feather Impact Damage"),
				ParamDef.floatParam("featherCollisionRadius", 1.3f, "Feather Impact Collision Thickness"),

				ParamDef.intParam("fadeDurationTicks", 18, "Fade-Out Duration After The Burst (ticks)"),

				ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
				ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
				ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
		));
		list.addAll(SpellMakerUtil.spellOnlyParams());
		return list;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		// When a bound spell override applies, none of the owl stages are started.
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
			return;
		}

		float distance = params.getFloat("distanceFromCaster", 6.5f);
		float heightOffset = params.getFloat("heightOffset", 2.5f);

		Vec3 facing = caster.m_20154_();
		Vec3 horizontalFacing = new Vec3(facing.f_82479_, 0, facing.f_82481_);
		// If m_82556_ of the flattened facing is under 1.0e-4, forward falls back to (0, 0, 1)
		// instead of using the flattened vector.
		Vec3 forward = horizontalFacing.m_82556_() < 1.0e-4 ?
				new Vec3(0, 0, 1) : horizontalFacing.m_82541_();
		Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(distance))
				.m_82520_(0, heightOffset, 0);

		boolean lieFlat = params.getBoolean("lieFlatOnGround", false);
		Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
		// When lying flat, forward becomes the figure's second axis, so figure "up" points away
		// from the caster rather than vertically.
		Vec3 up = lieFlat ? forward : new Vec3(0, 1, 0);

		drawStep(level, caster, params, center, right, up, 0, EDGES.length);
	}

	/**
	 * Draws edges edgeIndex up to end and then schedules either the next batch or the burst.
	 * Because scale and particles are reread on every call, each batch uses the current parameter
	 * values.
	 */
	private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params,
						  Vec3 center, Vec3 right, Vec3 up, int edgeIndex, int total) {
		if (!caster.m_6084_()) return;

		float scale = params.getFloat("scale", 0.55f);
		ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("lineParticle", "minecraft:end_rod"));
		ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("starParticle", "minecraft:glow"));

		int perStep = Math.max(1, params.getInt("edgesPerDrawStep", 3));
		// With 43 edges and 3 per step, the calls start at 0, 3, …, 42, which is 15 calls, and the
		// last one draws only edge 42.
		int end = Math.min(total, edgeIndex + perStep);
		for (int i = edgeIndex; i < end; i++) {
			int a = EDGES[i][0];
			int b = EDGES[i][1];
			Vec3 pa = worldPoint(center, right, up, POINTS[a], scale);
			Vec3 pb = worldPoint(center, right, up, POINTS[b], scale);
			if (lineParticle != null) {
				SpellMakerUtil.spawnParticleLine(level, lineParticle, pa, pb, 5);
			}
			if (starParticle != null) {
				SpellParticles.send(level, starParticle, pb.f_82479_, pb.f_82480_, pb.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
			}
		}

		if (end >= total) {
			// A hold of 0 is allowed here, while the draw interval below is clamped to at least 1
			// tick.
			int holdTicks = Math.max(0, params.getInt("holdTicksAfterDraw", 8));
			DelayedTaskScheduler.schedule(() -> ringBurst(level, caster, params, center, right, up), holdTicks);
			return;
		}

		int interval = Math.max(1, params.getInt("drawIntervalTicks", 1));
		DelayedTaskScheduler.schedule(() ->
				drawStep(level, caster, params, center, right, up, end, total), interval);
	}

	private void ringBurst(ServerLevel level, LivingEntity caster, ParamValues params,
						   Vec3 center, Vec3 right, Vec3 up) {
		if (!caster.m_6084_()) return;

		ParticleOptions featherParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("featherParticle", "minecraft:soul_fire_flame"));
		// featherCount is clamped to the range 1 to MAX_FEATHER_COUNT.
		int count = Math.min(MAX_FEATHER_COUNT, Math.max(1, params.getInt("featherCount", 20)));
		double range = params.getFloat("burstRange", 9.0f);
		float collision = params.getFloat("featherCollisionRadius", 1.3f);

		for (int i = 0; i < count; i++) {
			// Feathers are spread evenly over a full 360° ring, not a forward cone.
			double angle = i * (Math.PI * 2.0) / count;
			Vec3 target = center.m_82520_(
					Math.cos(angle) * range,
					0,
					Math.sin(angle) * range);

			if (featherParticle != null) {
				// BranchingParticleUtil.drawPath is given a function of t built from center and
				// target, with 12 as its last argument.
				BranchingParticleUtil.drawPath(level, featherParticle,
						t -> center.m_165921_(target, t), 12);
				SpellParticles.send(level, featherParticle, target.f_82479_, target.f_82480_, target.f_82481_,
						10, 0.2, 0.2, 0.2, 0.02);
			}
			// Damage is applied once per feather end point, so an entity within the collision
			// radius of two neighbouring end points is damaged twice. The caster is passed to
			// gatherInRadius along with the end point and radius.
			for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, target, collision, caster)) {
				SpellMakerUtil.applyDamage(level, caster, caster, hit,
						params.getFloat("featherDamage", 5.0f),
						params.getString("school", "irons_spellbooks:evocation"),
						params);
			}
		}

		// The fade begins one tick after the burst. Its length is clamped to at least 1 so the
		// divisions in fadeOut never divide by zero.
		DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, params, center, right, up,
				Math.max(1, params.getInt("fadeDurationTicks", 18)), 0), 1);
	}

	/**
	 * Each call redraws every edge, with fewer particle samples per edge as i approaches total,
	 * then schedules itself for the next tick.
	 */
	private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params,
						 Vec3 center, Vec3 right, Vec3 up, int total, int i) {
		if (!caster.m_6084_()) return;
		// The chain stops once i reaches total.
		if (i >= total) return;

		float scale = params.getFloat("scale", 0.55f);
		ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("lineParticle", "minecraft:end_rod"));

		float progress = Mth.m_14036_((float) i / (float) total, 0, 1);
		// For total 18, i = 0 gives 5 samples, i = 9 gives (int) 2.5 = 2, and i = 17 gives (int)
		// 0.28 = 0, which the max raises to 1.
		int samples = Math.max(1, (int)(5 * (1.0f - progress)));
		if (lineParticle != null) {
			for (int[] edge : EDGES) {
				Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
				Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
				SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, samples);
			}
		}

		DelayedTaskScheduler.schedule(() ->
				fadeOut(level, caster, params, center, right, up, total, i + 1), 1);
	}

	/**
	 * Maps a figure point by combining center with right scaled by point[0] * scale and up scaled
	 * by point[1] * scale. drawStep and fadeOut both use it, so both place the lines from the same
	 * center, right and up.
	 */
	private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] point, float scale) {
		return center
				.m_82549_(right.m_82490_(point[0] * scale))
				.m_82549_(up.m_82490_(point[1] * scale));
	}
}
