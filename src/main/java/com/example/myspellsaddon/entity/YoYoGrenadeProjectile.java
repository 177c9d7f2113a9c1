package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Yo-Yo — swings back and forth along the aimed line while drifting
 * forward.
 */
public class YoYoGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 45f;
    private static final float RADIUS = 3.5f;
    /** Forward drift fraction so the path still reads as a throw. */
    private static final double DRIFT = 0.35;
    /** Speed oscillation amplitude. Speed ranges from
     *  DRIFT - AMPLITUDE = -0.40 (backward) up to DRIFT + AMPLITUDE = 1.10. */
    private static final double AMPLITUDE = 0.75;
    /** Full back-and-forth period in ticks. */
    private static final double PERIOD_TICKS = 14;

    public YoYoGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type,
                                 Level level) {
        super(type, level);
    }

    public YoYoGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.YOYO_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.YOYO_GRENADE.get();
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
        if (initialDirection == null) return velocity;
        // Forward speed oscillates around DRIFT and dips below zero, so the
        // grenade periodically moves backward along the aimed line.
        double speedFactor = DRIFT + AMPLITUDE * Math.sin(2 * Math.PI / PERIOD_TICKS * ticks);
        // Always along the launch direction, ignoring the current velocity, so any earlier
        // deflection is overwritten every tick.
        return initialDirection.m_82490_(initialSpeed * speedFactor);
    }
}
