/*
 * Makes a trajectory grenade that keeps its launch speed but weaves. Every 6 ticks it picks a new
 * random lean built from two vectors that GrenadeMath derives from the launch direction. It then
 * flies along the launch direction plus that lean, rescaled to initialSpeed.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DrunkenGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 45.0f;
    private static final float RADIUS = 3.5f;
    /**
     * Scales the lean to ±0.5 along the first basis vector and ±0.25 along the second.
     */
    private static final double WOBBLE_STRENGTH = 0.5;
    private static final int WOBBLE_INTERVAL = 6;

    /**
     * Kept between rerolls, so the heading stays fixed for 6 ticks at a time.
     */
    private Vec3 currentLean = Vec3.f_82478_;

    public DrunkenGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public DrunkenGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.DRUNKEN_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.DRUNKEN_GRENADE.get();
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
    protected Vec3 reshapeVelocity(Vec3 velocity, int tick) {
        // Without a stored launch direction the velocity passes through unchanged.
        if (initialDirection == null) return velocity;

        // Rerolls on ticks that are multiples of 6.
        if (tick % WOBBLE_INTERVAL == 0) {
            Vec3[] basis = GrenadeMath.perpendicularBasis(initialDirection);
            double a = (f_19796_.m_188500_() - 0.5) * 2.0;
            double b = (f_19796_.m_188500_() - 0.5) * 2.0;
            currentLean = basis[0].m_82490_(a * WOBBLE_STRENGTH)
                    .m_82549_(basis[1].m_82490_(b * WOBBLE_STRENGTH * 0.5));
        }

        // The speed is always initialSpeed. For example, a lean of (0.5,0,0) on a direction of
        // (0,0,1) turns the path by about 27 degrees.
        return initialDirection.m_82549_(currentLean).m_82541_().m_82490_(initialSpeed);
    }
}
