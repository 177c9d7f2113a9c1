/*
 * Supplies TrajectoryGrenadeProjectile with a grenade variant that reports 45 damage and a 3.5
 * radius and wobbles along its path. reshapeVelocity keeps the speed at initialSpeed but tilts the
 * direction away from initialDirection by a lean that is redrawn whenever ticksAlive % 20 == 1 and
 * held in between.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClockworkGrenadeProjectile extends TrajectoryGrenadeProjectile {

	private static final float DAMAGE = 45.0F;
	private static final float RADIUS = 3.5F;
	private static final int STEP_INTERVAL = 20;
	private static final double LEAN_STRENGTH = 0.6D;

	/**
	 * Zero until the first redraw, so before then the velocity points along initialDirection.
	 */
	private Vec3 currentLean = Vec3.f_82478_;

	public ClockworkGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
		super(type, level);
	}

	public ClockworkGrenadeProjectile(Level level, LivingEntity shooter) {
		super(ModEntities.CLOCKWORK_GRENADE.get(), shooter, level);
	}

	@Override
	protected Item m_7881_() {
		return ModItems.CLOCKWORK_GRENADE.get();
	}

	@Override
	protected float getDamage() {
		return DAMAGE;
	}

	@Override
	protected float getExplosionRadius() {
		return RADIUS;
	}

	@Override
	protected Vec3 reshapeVelocity(Vec3 velocity, int ticksAlive) {
		// Every STEP_INTERVAL ticks a new random lean around the initial direction is chosen.
		if (initialDirection == null) return velocity;

		// Fires at ticksAlive 1, 21, 41 and so on, so each lean lasts 20 ticks.
		if (ticksAlive % STEP_INTERVAL == 1) {
			Vec3[] perp = GrenadeMath.perpendicularBasis(initialDirection);
			double angle = this.f_19796_.m_188500_() * 2.0D * Math.PI;
			// The lean traces an ellipse: the perp[0] part reaches 0.6, while the perp[1] part
			// only reaches 0.6 × 0.4 = 0.24, so swerves along perp[0] are stronger.
			Vec3 lateral = perp[0].m_82490_(Math.cos(angle) * LEAN_STRENGTH)
					.m_82549_(perp[1].m_82490_(Math.sin(angle) * LEAN_STRENGTH * 0.4D));
			currentLean = lateral;
		}

		// Normalizing after adding the lean, then rescaling by initialSpeed, changes only the
		// direction, so swerving never alters speed.
		Vec3 newDir = initialDirection.m_82549_(currentLean).m_82541_();
		return newDir.m_82490_(initialSpeed);
	}
}
