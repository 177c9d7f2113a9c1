/*
 * Makes a grenade whose flight sways side to side, with the swing growing over its first 30 ticks.
 * It supplies DAMAGE, RADIUS and a reshapeVelocity override to TrajectoryGrenadeProjectile, which
 * holds initialDirection and initialSpeed.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PendulumGrenadeProjectile extends TrajectoryGrenadeProjectile {
    /**
     * 45 damage.
     */
    private static final float  DAMAGE        = 15.0F * 3.0F;
    private static final float  RADIUS        = 3.5F;
    private static final double MAX_LATERAL_STRENGTH = 0.9;
    private static final double GROWTH_TICKS  = 30.0;
    private static final double PERIOD_TICKS  = 20.0;

    public PendulumGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public PendulumGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.PENDULUM_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.PENDULUM_GRENADE.get();
    }

    @Override protected float getDamage()          { return DAMAGE; }
    @Override protected float getExplosionRadius() { return RADIUS; }

    @Override
    protected Vec3 reshapeVelocity(Vec3 base, int age) {
        // With no recorded initialDirection, the base velocity passes through unchanged.
        if (initialDirection == null) return base;
        Vec3[] perp = com.example.myspellsaddon.entity.GrenadeMath.perpendicularBasis(initialDirection);
        // Ramps linearly from 0 to 1 over 30 ticks: age 15 gives 0.5, and age 30 or more gives 1.
        double growth  = Math.min(1.0, (double) age / GROWTH_TICKS);
        // A sine with a 20-tick period, scaled by 0.9 and by growth. At age 5 this is sin(π/2) ×
        // 0.9 × (5/30) ≈ 0.15, and from age 30 the peaks reach ±0.9.
        double lateral = Math.sin(2 * Math.PI / PERIOD_TICKS * age) * MAX_LATERAL_STRENGTH * growth;
        Vec3 newDir = initialDirection.m_82549_(perp[0].m_82490_(lateral));
        // Normalizing and rescaling to initialSpeed means the sway changes direction only, never
        // speed.
        return newDir.m_82541_().m_82490_(initialSpeed);
    }
}
