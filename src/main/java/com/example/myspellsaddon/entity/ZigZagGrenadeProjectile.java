/*
 * Steers each tick along the aimed direction tilted sideways by a fixed amount, switching sides
 * every four ticks at constant initialSpeed. Damage 45 and radius 3.5 are supplied through the two
 * getters.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Zig-Zag — flies along the aimed line while swerving left and right,
 * flipping sides every FLIP_INTERVAL ticks.
 */
public class ZigZagGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 45f;
    private static final float RADIUS = 3.5f;
    /** Sideways component added to the aimed direction. */
    private static final double LATERAL_STRENGTH = 0.55;
    /** Ticks between left/right direction flips. */
    private static final int FLIP_INTERVAL = 4;

    public ZigZagGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type,
                                   Level level) {
        super(type, level);
    }

    public ZigZagGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.ZIGZAG_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.ZIGZAG_GRENADE.get();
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
        // Until initialDirection is set, the velocity passes through unchanged; after that, the
        // incoming velocity is ignored and the result depends only on ticks.
        if (initialDirection == null) return velocity;
        Vec3 lateral = GrenadeMath.perpendicularBasis(initialDirection)[0];
        // Integer division groups ticks in fours: 0–3 give +1, 4–7 give −1, and 8–11 give +1
        // again.
        double sign = ((ticks / FLIP_INTERVAL) % 2 == 0) ? 1 : -1;
        // Normalising before scaling keeps the speed at initialSpeed whatever the length of
        // lateral, so only the heading swings.
        return initialDirection
                .m_82549_(lateral.m_82490_(sign * LATERAL_STRENGTH))
                .m_82541_()
                .m_82490_(initialSpeed);
    }

}
