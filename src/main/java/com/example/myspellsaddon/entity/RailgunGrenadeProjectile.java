package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Railgun grenade — speeds up and hits harder the further it travels, up to {@link #MAX_RANGE}.
 */
public class RailgunGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float MIN_DAMAGE = 40.0f;
    private static final float MAX_DAMAGE = 100.0f;
    private static final float RADIUS = 3.0f;
    private static final double MAX_RANGE = 20.0;
    private static final double MAX_SPEED_MULT = 2.5;

    private double distanceTraveled = 0.0;
    private Vec3 lastPos;

    public RailgunGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public RailgunGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.RAILGUN_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.RAILGUN_GRENADE.get();
    }

    @Override
    protected float getDamage() {
        // Linear in distance and clamped: at 10 blocks it is 40 + 60 × 0.5 = 70, and anything past
        // 20 blocks stays at 100.
        return (float) (MIN_DAMAGE + (MAX_DAMAGE - MIN_DAMAGE) * Math.min(1.0, distanceTraveled / MAX_RANGE));
    }

    @Override
    protected float getExplosionRadius() {
        return RADIUS;
    }

    /**
     * Keeps the flight direction but rescales speed from the initial speed up to
     * {@link #MAX_SPEED_MULT} times it as the travelled distance approaches {@link #MAX_RANGE}.
     */
    @Override
    protected Vec3 reshapeVelocity(Vec3 raw, int ticksAlive) {
        // Track distance traveled for damage scaling, independent of how the trajectory math
        // uses the returned vector.
        if (lastPos != null) distanceTraveled += m_20182_().m_82554_(lastPos);
        // Distance is counted from the position at the previous call. The first call only seeds
        // lastPos, so travel before it is not counted.
        lastPos = m_20182_();
        // Returns a near-zero velocity as it is, since normalising it would divide by almost zero.
        if (raw.m_82556_() < 1.0e-6) return raw;
        // Slight acceleration curve (rail "charges up").
        double mult = 1.0 + (MAX_SPEED_MULT - 1.0) * Math.min(1.0, distanceTraveled / MAX_RANGE);
        // Only the direction of raw survives. Example: halfway to MAX_RANGE, mult is 1.75, so
        // speed becomes 1.75 × initialSpeed.
        return raw.m_82541_().m_82490_(initialSpeed * mult);
    }
}
