/*
 * Fires a one-shot spray of coins scattered at random in a cone around the caster's facing
 * direction, and damages living entities near each coin's end point. params() lists the tunable
 * values plus the shared spell-only set, and cast() reads them back by the same keys and defaults,
 * so a key renamed in one place must be renamed in the other. Casting defers entirely to a bound
 * spell override when one applies. Otherwise cast() emits one curse burst, then for each coin
 * picks a random direction and distance, draws the path and sweeps a cube at the landing point.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CursedDoubloonStormSpellTemplate implements SpellMakerTemplate {

	/**
	 * Upper clamp for coinCount in cast(). Each coin costs a path draw and an entity query, so
	 * even a large configured count yields at most 64 coins.
	 */
	private static final int MAX_COIN_COUNT = 64;

	@Override public String id() { return "cursed_doubloon_storm"; }

	@Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }

	@Override public String displayName() { return "Cursed Doubloon Storm"; }

	@Override
	public List<ParamDef> params() {
		List<ParamDef> params = new ArrayList<>(List.of(
				ParamDef.particleParam("coinParticle", "minecraft:enchant", "Coin Particle"),
				ParamDef.particleParam("curseParticle", "minecraft:soul_fire_flame", "Curse Glow Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
				ParamDef.intParam("coinCount", 26, "Coin Count"),
				ParamDef.floatParam("coneAngleDegrees", 65.0f, "Spread Cone Angle"),
				ParamDef.floatParam("verticalSpreadDegrees", 30.0f, "Vertical Spread Angle"),
				ParamDef.floatParam("coinRange", 9.0f, "Coin Range"),
				ParamDef.floatParam("coinDamage", 2.5f, "Per-Coin Damage"),
				ParamDef.floatParam("collisionRadius", 0.8f, "Collision Thickness")
		));
		params.addAll(SpellMakerUtil.spellOnlyParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

		ParticleOptions coinParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("coinParticle", "minecraft:enchant"));
		ParticleOptions curseParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("curseParticle", "minecraft:soul_fire_flame"));
		Vec3 eye = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
		Vec3 forward = caster.m_20154_();
		// Yaw is atan2 of the third and first components of the facing vector, and pitch is asin
		// of the second. The clamp to [-1, 1] keeps asin from returning NaN if rounding pushes
		// that component past 1.
		double baseYaw = Math.atan2(forward.f_82481_, forward.f_82479_);
		double basePitch = Math.asin(Math.max(-1.0, Math.min(1.0, forward.f_82480_)));
		// Clamped to 1..64, so 0 or a negative value gives one coin and 100 gives 64.
		int coinCount = Math.min(MAX_COIN_COUNT, Math.max(1, params.getInt("coinCount", 26)));
		double coneRad = Math.toRadians(params.getFloat("coneAngleDegrees", 65.0f));
		double verticalRad = Math.toRadians(params.getFloat("verticalSpreadDegrees", 30.0f));
		double range = params.getFloat("coinRange", 9.0f);
		if (curseParticle != null) {
			SpellParticles.send(level, curseParticle, eye.f_82479_, eye.f_82480_, eye.f_82481_, 25, 0.4, 0.4, 0.4, 0.03);
		}
		for (int i = 0; i < coinCount; i++) {
			// Random offsets in (-0.5, 0.5) times the spread cover the full cone width, so 65
			// degrees means up to 32.5 degrees on each side of the facing yaw.
			double yaw = baseYaw + (level.f_46441_.m_188500_() - 0.5) * coneRad;
			double pitch = basePitch + (level.f_46441_.m_188500_() - 0.5) * verticalRad;
			// Distance lies between half of range and all of it: with the default 9, each coin
			// lands 4.5 to 9 blocks out.
			double radius = range * (0.5 + level.f_46441_.m_188500_() * 0.5);
			double cosPitch = Math.cos(pitch);
			// Spherical to Cartesian conversion, where cos(pitch) scales the horizontal part so
			// the whole offset has length radius.
			Vec3 landing = eye.m_82520_(
					cosPitch * Math.cos(yaw) * radius,
					Math.sin(pitch) * radius,
					cosPitch * Math.sin(yaw) * radius
			);
			if (coinParticle != null) {
				BranchingParticleUtil.drawPath(level, coinParticle, t -> eye.m_165921_(landing, t), 10);
			}
			float hitRadius = params.getFloat("collisionRadius", 0.8f);
			// Only a cube of half-width collisionRadius around the landing point is tested, not
			// the drawn path, and the caster is excluded. An entity inside several coins' cubes is
			// damaged once per coin.
			List<LivingEntity> sweep = level.m_6443_(LivingEntity.class,
					new AABB(landing.f_82479_ - hitRadius, landing.f_82480_ - hitRadius, landing.f_82481_ - hitRadius, landing.f_82479_ + hitRadius, landing.f_82480_ + hitRadius, landing.f_82481_ + hitRadius),
					e -> e != caster && e.m_6084_());
			for (LivingEntity target : sweep) {
				SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("coinDamage", 2.5f),
						params.getString("school", "irons_spellbooks:ender"), false, 0, 0);
			}
		}
	}
}
