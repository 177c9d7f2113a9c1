package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Travels with a straight velocity along its initial direction, while every
 * tick a small perpendicular position offset makes it spiral around that
 * straight axis.
 */
public class CorkscrewGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 50f;
    private static final float RADIUS = 4f;

    /** Spiral radius in blocks. */
    private static final double SPIRAL_RADIUS = 0.45;
    /** Angle in radians per tick around the spiral axis. */
    private static final double SPIRAL_RATE = Math.PI / 4.0;

    public CorkscrewGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    protected CorkscrewGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level, LivingEntity owner) {
        super(type, owner, level);
    }

    public CorkscrewGrenadeProjectile(Level level, LivingEntity owner) {
        this(ModEntities.CORKSCREW_GRENADE.get(), level, owner);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.CORKSCREW_GRENADE.get();
    }

    @Override
    protected float getDamage() {
        return DAMAGE;
    }

    @Override
    protected float getExplosionRadius() {
        return RADIUS;
    }

    /** Spiral radius at the given tick; constant here. */
    protected double spinRadius(int ticksAlive) {
        return SPIRAL_RADIUS;
    }

    /**
     * Moves the current position by the change of the spiral offset since the
     * previous tick and returns the straight velocity along the initial direction.
     */
    @Override
    protected Vec3 reshapeVelocity(Vec3 straight, int ticksAlive) {
        // Before the initial direction is known, the base velocity passes through unchanged.
        if (initialDirection == null) return straight;

        Vec3[] basis = GrenadeMath.perpendicularBasis(initialDirection);
        Vec3 e1 = basis[0];
        Vec3 e2 = basis[1];

        // Offset this tick = P_i - P_{i-1} where
        // P_i = R_i * (cos(theta_i) e1 + sin(theta_i) e2)
        double theta0 = SPIRAL_RATE * (ticksAlive - 1);
        double theta1 = SPIRAL_RATE * ticksAlive;
        double radius0 = spinRadius(ticksAlive - 1);
        double radius1 = spinRadius(ticksAlive);

        // With radius 0.45 and PI/4 per tick, one full turn takes 8 ticks; each step moves about
        // 0.34 blocks sideways.
        Vec3 p0 = e1.m_82490_(Math.cos(theta0) * radius0)
                .m_82549_(e2.m_82490_(Math.sin(theta0) * radius0));
        Vec3 p1 = e1.m_82490_(Math.cos(theta1) * radius1)
                .m_82549_(e2.m_82490_(Math.sin(theta1) * radius1));

        Vec3 offset = p1.m_82546_(p0);
        // The position is moved directly, so the sideways motion is not part of the velocity and
        // skips collision checks.
        this.m_6034_(this.m_20185_() + offset.f_82479_, this.m_20186_() + offset.f_82480_,
                this.m_20189_() + offset.f_82481_);

        // Keep the velocity perfectly straight.
        return initialDirection.m_82490_(initialSpeed);
    }
}
