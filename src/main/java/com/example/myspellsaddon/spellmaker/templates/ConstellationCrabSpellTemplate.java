package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Constellation: Crab</b> — draws a crab figure edge by edge: an
 * 8-vertex shell outline with spokes from its centre, eye stalks, two
 * pincers and four legs on each side.
 *
 * Once the figure is complete it holds, flares once (damaging anything
 * touching one of its lines), then fades out.
 */
public class ConstellationCrabSpellTemplate implements SpellMakerTemplate {

	/**
	 * Figure coordinates as {right, up} offsets in figure units; worldPoint multiplies them by
	 * "scale", so at the default 0.45 the pincer tips at x = ±8.0 land 3.6 blocks either side of
	 * the centre.
	 */
	private static final double[][] POINTS = {
			{-3.2, 1.6},    // 0 left body corner
			{-1.6, 2.6},    // 1 upper-left body arc
			{0.0, 2.9},     // 2 body top ("back")
			{1.6, 2.6},     // 3 upper-right body arc
			{3.2, 1.6},     // 4 right body corner
			{2.8, -1.2},    // 5 right underbelly
			{0.0, -2.0},    // 6 belly bottom
			{-2.8, -1.2},   // 7 left underbelly
			{0.0, 0.3},     // 8 body centre
			{-0.7, 3.6},    // 9 left eye stalk
			{0.7, 3.6},     // 10 right eye stalk
			{-0.7, 4.1},    // 11 left eye tip
			{0.7, 4.1},     // 12 right eye tip
			{-4.5, 3.0},    // 13 left pincer arm
			{-6.5, 4.2},    // 14 left pincer outer tip
			{-8.0, 5.5},    // 15 left pincer jaw point
			{-7.5, 3.2},    // 16 left pincer inner (notch)
			{4.5, 3.0},     // 17 right pincer arm
			{6.5, 4.2},     // 18 right pincer outer tip
			{8.0, 5.5},     // 19 right pincer jaw point
			{7.5, 3.2},     // 20 right pincer inner (notch)
			{-4.2, 0.8},    // 21 left leg 1 joint
			{-5.8, -0.6},   // 22 left leg 1 tip
			{-4.6, -0.4},   // 23 left leg 2 joint
			{-6.4, -2.0},   // 24 left leg 2 tip
			{-4.2, -1.6},   // 25 left leg 3 joint
			{-6.0, -3.4},   // 26 left leg 3 tip
			{-3.4, -2.6},   // 27 left leg 4 joint
			{-4.8, -4.6},   // 28 left leg 4 tip
			{4.2, 0.8},     // 29 right leg 1 joint
			{5.8, -0.6},    // 30 right leg 1 tip
			{4.6, -0.4},    // 31 right leg 2 joint
			{6.4, -2.0},    // 32 right leg 2 tip
			{4.2, -1.6},    // 33 right leg 3 joint
			{6.0, -3.4},    // 34 right leg 3 tip
			{3.4, -2.6},    // 35 right leg 4 joint
			{4.8, -4.6},    // 36 right leg 4 tip
	};

	/**
	 * Each pair indexes POINTS, and the array order is the drawing order: drawStep consumes it
	 * front to back, so reordering entries changes the animation, and every index must stay below
	 * POINTS.length.
	 */
	private static final int[][] EDGES = {
			// shell body outline: vertices 0-7 joined in order to close the cycle
			{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {7, 0},
			// centre radials to every body outline vertex
			{8, 0}, {8, 1}, {8, 2}, {8, 3}, {8, 4}, {8, 5}, {8, 6}, {8, 7},
			// body outline chords
			{0, 2}, {2, 4}, {4, 6}, {6, 0},
			// eye stalks + eye tips
			{2, 9}, {9, 11}, {2, 10}, {10, 12},
			// left pincer
			{1, 13}, {13, 14}, {14, 15}, {14, 16}, {15, 16},
			// right pincer
			{3, 17}, {17, 18}, {18, 19}, {18, 20}, {19, 20},
			// left legs 1 and 2
			{0, 21}, {21, 22},
			{0, 23}, {23, 24},
			// left legs 3 and 4
			{7, 25}, {25, 26},
			{7, 27}, {27, 28},
			// right legs 1 and 2
			{4, 29}, {29, 30},
			{4, 31}, {31, 32},
			// right legs 3 and 4
			{5, 33}, {33, 34},
			{5, 35}, {35, 36},
	};

	@Override
	public String id() {
		return "constellation_crab";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.CONSTELLATION;
	}

	@Override
	public String displayName() {
		return "Constellation: Crab";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
				ParamDef.particleParam("lineParticle", "minecraft:end_rod",
						"Line Particle"),
				ParamDef.particleParam("starParticle", "minecraft:glow",
						"Vertex Twinkle Particle"),
				ParamDef.particleParam("flareParticle", "minecraft:flash",
						"Flare Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

				ParamDef.floatParam("scale", 0.45f, "Overall Size Scale"),
				ParamDef.floatParam("distanceFromCaster", 7.0f, "Distance in Front of Caster"),
				ParamDef.floatParam("heightOffset", 2.2f, "Height Above Ground/Caster Feet"),
				ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),

				ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
				ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
				ParamDef.intParam("holdTicksAfterDraw", 10, "Ticks the Complete Shape Holds Before Flaring"),

				ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness (for the flare hit)"),
				ParamDef.floatParam("flareDamage", 12.0f, "Damage Dealt on the Single Flare Pulse"),

				ParamDef.intParam("fadeDurationTicks", 20, "Fade-Out Duration After the Flare (ticks)"),

				ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
				ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
				ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
		));
		list.addAll(SpellMakerUtil.spellOnlyParams());
		return list;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
			return;
		}

		float distance = params.getFloat("distanceFromCaster", 7.0f);
		float heightOffset = params.getFloat("heightOffset", 2.2f);

		// Only the horizontal part of the look vector is kept, so looking up or down never tilts
		// the figure; looking straight up or down leaves a near-zero vector, which falls back to
		// +Z instead of normalising it.
		Vec3 facing = caster.m_20154_();
		Vec3 horizontalFacing = new Vec3(facing.f_82479_, 0, facing.f_82481_);
		Vec3 forward = horizontalFacing.m_82556_() < 1.0e-4 ?
				new Vec3(0, 0, 1) : horizontalFacing.m_82541_();
		Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(distance))
				.m_82520_(0, heightOffset, 0);

		boolean lieFlat = params.getBoolean("lieFlatOnGround", false);
		// A horizontal perpendicular to forward; with forward = (0, 0, 1) this gives right = (-1,
		// 0, 0).
		Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
		// When lying flat the figure's "up" axis becomes forward, so the figure spreads across the
		// ground plane, pointing away from the caster.
		Vec3 up = lieFlat ? forward : new Vec3(0, 1, 0);

		// Begins the draw, hold, flare, fade sequence; every later stage is a scheduled callback
		// that first checks whether the caster is alive.
		drawStep(level, caster, params, center, right, up, 0, EDGES.length);
	}

	/**
	 * Draws the edges in [edgeIndex, end) and then reschedules itself; once the last edge is drawn
	 * it schedules the flare instead.
	 */
	private void drawStep(ServerLevel level, LivingEntity caster, ParamValues params,
						  Vec3 center, Vec3 right, Vec3 up, int edgeIndex, int total) {
		// If the caster dies mid-animation the chain stops here, and the flare and fade never run.
		if (!caster.m_6084_()) {
			return;
		}

		float scale = params.getFloat("scale", 0.45f);
		ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("lineParticle", "minecraft:end_rod"));
		ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("starParticle", "minecraft:glow"));

		// Clamped to at least 1 so the index always moves forward; with 0 or a negative value the
		// chain would reschedule forever. With the default 3 the 52 edges take 18 steps.
		int perStep = Math.max(1, params.getInt("edgesPerDrawStep", 3));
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
				// The twinkle goes only on the end vertex b, so vertices that begin an edge but
				// never end one get no twinkle.
				SpellParticles.send(level, starParticle, pb.f_82479_, pb.f_82480_, pb.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
			}
		}

		if (end >= total) {
			// Negative hold values are raised to 0; the interval below has a floor of 1 because a
			// zero delay would be a tight reschedule.
			int holdTicks = Math.max(0, params.getInt("holdTicksAfterDraw", 10));
			DelayedTaskScheduler.schedule(() -> flare(level, caster, params, center, right, up), holdTicks);
			return;
		}

		int interval = Math.max(1, params.getInt("drawIntervalTicks", 1));
		DelayedTaskScheduler.schedule(() ->
				drawStep(level, caster, params, center, right, up, end, total), interval);
	}

	/**
	 * A single damage pulse: a flash at the centre, then one hit on every entity inside the line
	 * hitbox.
	 */
	private void flare(ServerLevel level, LivingEntity caster, ParamValues params,
					   Vec3 center, Vec3 right, Vec3 up) {
		if (!caster.m_6084_()) {
			return;
		}

		float scale = params.getFloat("scale", 0.45f);
		float hitboxThickness = params.getFloat("lineHitboxThickness", 0.35f);
		float damage = params.getFloat("flareDamage", 12.0f);
		String school = params.getString("school", "irons_spellbooks:evocation");
		ParticleOptions flareParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("flareParticle", "minecraft:flash"));

		if (flareParticle != null) {
			SpellParticles.send(level, flareParticle, center.f_82479_, center.f_82480_, center.f_82481_,
					1, 0, 0, 0, 0);
		}

		List<Vec3[]> segments = new ArrayList<>(EDGES.length);
		for (int[] edge : EDGES) {
			Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
			Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
			segments.add(new Vec3[]{a, b});
		}

		// each target is hit at most once, by the first line it touches
		for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center,
				11.0f * scale, caster)) {
			// Tested against the target's bounding box grown by the thickness, so a line crossing
			// any part of the body counts, not only the feet.
			AABB box = target.m_20191_().m_82400_(hitboxThickness);
			for (Vec3[] seg : segments) {
				if (box.m_82390_(seg[0]) || box.m_82371_(seg[0], seg[1]).isPresent()) {
					SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
					break;
				}
			}
		}

		// The floor of 1 guarantees at least one fade frame and keeps the i / total division below
		// away from zero.
		int fadeDuration = Math.max(1, params.getInt("fadeDurationTicks", 20));
		fadeOut(level, caster, params, center, right, up, fadeDuration, 0);
	}

	/**
	 * One frame per tick; the line particle density drops from 5 samples per edge toward 1 as i
	 * approaches total.
	 */
	private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues params,
						 Vec3 center, Vec3 right, Vec3 up, int total, int i) {
		if (!caster.m_6084_()) {
			return;
		}
		if (i >= total) {
			return;
		}

		float scale = params.getFloat("scale", 0.45f);
		ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
				params.getResourceLocation("lineParticle", "minecraft:end_rod"));

		float progress = Mth.m_14036_((float) i / (float) total, 0, 1);
		// Example with total 20: i = 0 gives 5 samples, i = 10 gives (int) 2.5 = 2, and i = 19
		// gives (int) 0.25, which is clamped to 1.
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
	 * The linear map center + right * x * scale + up * y * scale; right and up are unit vectors,
	 * so distances in figure units scale uniformly.
	 */
	private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] point, float scale) {
		return center
				.m_82549_(right.m_82490_(point[0] * scale))
				.m_82549_(up.m_82490_(point[1] * scale));
	}
}
