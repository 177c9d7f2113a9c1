package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Wind-Up — launches slowly and speeds up along its heading, reaching
 * peak speed after RAMP_TICKS.
 */
public class WindUpGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 55f;
    private static final float RADIUS = 4f;
    /** Ticks to ramp from START_MULTIPLIER to PEAK_MULTIPLIER of initial speed. */
    private static final double RAMP_TICKS = 30;
    /** Speed multiplier at launch. */
    private static final double START_MULTIPLIER = 0.15;
    /** Speed multiplier at peak. */
    private static final double PEAK_MULTIPLIER = 2.2;

    public WindUpGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type,
                                   Level level) {
        super(type, level);
    }

    public WindUpGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.WIND_UP_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.WIND_UP_GRENADE.get();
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
    protected Vec3 reshapeVelocity(Vec3 velocity, int ticks) {
        // Until the base class records the launch direction, the velocity passes through
        // untouched.
        if (initialDirection == null) return velocity;
        // Keep the current heading; only scale the speed.
        Vec3 dir = velocity.m_82556_() > 1.0e-6 ? velocity.m_82541_() : initialDirection;
        // Linear ramp clamped at 1: at tick 15 the factor is 0.15 + 2.05 × 0.5 = 1.175, and from
        // tick 30 on it stays 2.2.
        double ramp = Math.min(1.0, ticks / RAMP_TICKS);
        double speedFactor = START_MULTIPLIER + (PEAK_MULTIPLIER - START_MULTIPLIER) * ramp;
        return dir.m_82490_(initialSpeed * speedFactor);
    }
}
