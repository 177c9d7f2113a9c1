package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Soothsayer — five crafted-block pellets fly from in front of the caster toward the five
 * points of a pentagram centred on the aimed-at enemy (or the aimed ground point when no
 * enemy is lined up), fired in star order.
 */
public class SoothsayerSpellTemplate implements SpellMakerTemplate {
	// Outer-pentagram star order — every other point, so the pellets follow the star's
	// long diagonals instead of walking around its edges.
	private static final int[] STAR_ORDER = {0, 2, 4, 1, 3};

	@Override
	public String id() {
		return "soothsayer";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.BORDERLANDS;
	}

	@Override
	public String displayName() {
		return "Soothsayer";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> p = new ArrayList<>(List.of(
				ParamDef.itemParam("pelletBlockVisual", "minecraft:amethyst_block", "Pellet Block Visual"),
				ParamDef.particleParam("trailParticle", "minecraft:end_rod", "Trail Particle"),
				ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
				ParamDef.floatParam("speed", 2.2f, "Pellet Speed (blocks/tick)"),
				// How far in front of the player the 5 paths form the pentagram.
				ParamDef.floatParam("patternRange", 10f, "Distance at Which the 5 Paths Form the Pentagram"),
				// Pentagram radius measured at that same distance (not at the player).
				ParamDef.floatParam("patternRadius", 2f, "Pentagram Radius at That Distance"),
				ParamDef.floatParam("pelletDamage", 6f, "Damage Per Pellet"),
				// Real 3D radius (sphere around wherever the pellet actually is/lands) each pellet's own splash damage covers.
				ParamDef.floatParam("splashRadius", 1.8f, "Per-Pellet Splash Radius (a real 3D sphere around wherever the pellet actually is/lands \u2014 generous on purpose so a fast-moving pellet's own small hitbox narrowly missing on contact still counts)"),
				ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
				ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
				ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
		));
		p.addAll(SpellMakerUtil.spellOnlyParams());
		return p;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

		// Frame the pentagram sits in: "right" and "flatUp" span the plane perpendicular
		// to the look direction; the fallback world axis avoids a degenerate cross
		// product when looking almost straight up or down.
		Vec3 lookDir = caster.m_20154_();
		// The origin sits half a block ahead of the cast origin along the look direction, and
		// every pellet spawns there and aims from there.
		Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(lookDir.m_82490_(0.5));
		// The look vector's y component is compared against 0.99, so looking nearly straight up or
		// down switches the reference axis to world X before the cross product.
		Vec3 worldUp = Math.abs(lookDir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 right = lookDir.m_82537_(worldUp).m_82541_();
		// Both axes are normalised, so patternRadius is measured in blocks in the plane
		// perpendicular to the look direction.
		Vec3 flatUp = lookDir.m_82537_(right).m_82541_();

		float patternRange = params.getFloat("patternRange", 10f);
		float patternRadius = params.getFloat("patternRadius", 2f);

		// Pentagram centre = the aimed-at enemy's body centre, or the aimed ground point.
		LivingEntity target = findAimTarget(level, caster, origin, lookDir, patternRange);
		// A target's centre is its position raised by half its height, the same centre
		// findAimTarget measures alignment against.
		Vec3 pentagramCentre = target != null
				? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
				: DrawnSpellUtil.enemyFeetPoint(level, caster, patternRange);

		// Five points on the pentagram, evenly spaced around its radius (pointing straight up first).
		Vec3[] vertices = new Vec3[5];
		for (int i = 0; i < 5; i++) {
			// Vertex 0 is at 90 degrees, straight up along flatUp, and each later vertex is 72
			// degrees further clockwise. With radius 2, vertex 1 sits at about (1.90 right, 0.62
			// up).
			double angle = Math.toRadians(90 - i * 72);
			vertices[i] = pentagramCentre.m_82549_(right.m_82490_(Math.cos(angle) * patternRadius))
					.m_82549_(flatUp.m_82490_(Math.sin(angle) * patternRadius));
		}

		// Speed is floored at 0.05 so a zero or negative parameter still launches the pellets.
		float speed = Math.max(0.05f, params.getFloat("speed", 2.2f));
		for (int vertexIndex : STAR_ORDER) {
			// Direction is normalised so the speed passed to the shot alone sets the pellet's
			// velocity.
			Vec3 dir = vertices[vertexIndex].m_82546_(origin).m_82541_();
			CraftedBlockBoltProjectile projectile = new CraftedBlockBoltProjectile(level, caster);
			projectile.configure(params, "pelletBlockVisual", "minecraft:amethyst_block");
			// The fallback splash radius here is 1.2, while params() declares 1.8 as the default.
			projectile.setImpactStats(params.getFloat("pelletDamage", 6f), params.getFloat("splashRadius", 1.2f),
					SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit")));
			// Called with true on every pellet, so all five travel the same way from the shared
			// origin.
			projectile.m_20242_(true);
			projectile.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:end_rod")));
			projectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
			// The last argument of 0 gives no random spread, so each pellet heads exactly at its
			// vertex.
			projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
			level.m_7967_(projectile);
		}
	}

	/**
	 * Returns null when no enemy is in the cone, and the caller then falls back to the ground
	 * point.
	 */
	private LivingEntity findAimTarget(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 lookDir, float range) {
		LivingEntity best = null;
		double bestDistSq = Double.MAX_VALUE;
		// A dot product of at least 0.9 against the unit look vector keeps enemies within roughly
		// 25 degrees of the aim line.
		double minAlignment = 0.9D;

		// Gather around the midpoint of the aim ray, then keep the closest enemy
		// that lies within a narrow cone of the look direction.
		Vec3 gatherCenter = origin.m_82549_(lookDir.m_82490_(range * 0.5));
		// The gather sphere is centred half the range out, with a radius of 0.75 range, so it
		// reaches from behind the origin out to 1.25 range ahead. With range 10 it is centred 5
		// blocks ahead with radius 7.5.
		for (LivingEntity enemy : SpellMakerUtil.gatherInRadius(level, gatherCenter, range * 0.75f, caster)) {
			Vec3 center = enemy.m_20182_().m_82520_(0, enemy.m_20206_() * 0.5, 0);
			Vec3 toEnemy = center.m_82546_(origin);
			double distSq = toEnemy.m_82556_();
			// Skips enemies at the origin, whose zero-length vector cannot be normalised for the
			// alignment test.
			if (distSq < 0.0001) continue;
			// Among aligned enemies the nearest wins, compared by squared distance to avoid square
			// roots.
			if (lookDir.m_82526_(toEnemy.m_82541_()) >= minAlignment && distSq < bestDistSq) {
				bestDistSq = distSq;
				best = enemy;
			}
		}
		return best;
	}
}
