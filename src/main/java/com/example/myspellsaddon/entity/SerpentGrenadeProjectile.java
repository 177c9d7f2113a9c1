package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Serpent Grenade — the bolt flies in a sinusoidal sideways weave around its
 * initial direction.
 */
public class SerpentGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 45.0f;
    private static final float RADIUS = 3.5f;

    /** Peak sideways swing, relative to the unit forward direction. */
    private static final double LATERAL_STRENGTH = 0.55;
    /** Weave period, in flight ticks (one full S every this many ticks). */
    private static final double PERIOD_TICKS = 16.0;

    public SerpentGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public SerpentGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.SERPENT_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SERPENT_GRENADE.get();
    }

    @Override
    protected float getDamage() {
        return DAMAGE;
    }

    @Override
    protected float getExplosionRadius() {
        return RADIUS;
    }

    /**
     * Sinusoidal weave: a sideways drift that swings one way then the other,
     * keeping the initial speed.
     */
    @Override
    protected Vec3 reshapeVelocity(Vec3 v, int ticksInFlight) {
        // Returns the velocity unchanged until the initial direction has been recorded.
        if (initialDirection == null) return v;
        Vec3 side = GrenadeMath.perpendicularBasis(initialDirection)[0];
        // With 16 ticks per period the swing peaks at tick 4, crosses back through the aim line at
        // tick 8 and peaks on the other side at tick 12.
        double angle = 2.0 * Math.PI / PERIOD_TICKS * ticksInFlight;
        double lateral = Math.sin(angle) * LATERAL_STRENGTH;
        // The sideways push is added to the unit forward direction, then the sum is renormalised
        // and rescaled, so only the heading changes and the speed stays at initialSpeed every
        // tick.
        return initialDirection.m_82549_(side.m_82490_(lateral)).m_82541_().m_82490_(initialSpeed);
    }
}
