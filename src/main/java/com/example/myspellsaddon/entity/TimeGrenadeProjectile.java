/*
 * A trajectory grenade that deals DAMAGE within a RADIUS cube through the base explode. Its
 * reshapeVelocity slows the flight along a sine curve over the first WINDOW_TICKS calls and then
 * restores the initialSpeed captured by the base class.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TimeGrenadeProjectile extends TrajectoryGrenadeProjectile {
    private static final float DAMAGE = 55.0f;
    private static final float RADIUS = 4.0f;
    private static final double WINDOW_TICKS = 40.0;
    private static final double MIN_MULTIPLIER = 0.08;

    public TimeGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public TimeGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.TIME_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.TIME_GRENADE.get();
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
        // Before the base class has seen a non-negligible velocity, the current velocity passes
        // through unchanged.
        if (this.initialDirection == null) {
            return velocity;
        }

        // The current heading is kept while the projectile is moving; near zero speed it falls
        // back to initialDirection, so the slowed projectile keeps its heading.
        Vec3 direction = velocity.m_82556_() > 1.0E-6 ? velocity.m_82541_() : this.initialDirection;
        double speedFactor;
        if (ticksAlive >= WINDOW_TICKS) {
            speedFactor = 1.0;
        } else {
            double progress = ticksAlive / WINDOW_TICKS;
            // Example: at ticksAlive 20, progress is 0.5 and sin is 1, giving a factor of 0.08; at
            // 10 the factor is about 1 − 0.707 × 0.92 ≈ 0.35; at 0 and at 40 it is 1.
            speedFactor = 1.0 - (Math.sin(Math.PI * progress) * (1.0 - MIN_MULTIPLIER));
        }
        return direction.m_82490_(this.initialSpeed * speedFactor);
    }
}
