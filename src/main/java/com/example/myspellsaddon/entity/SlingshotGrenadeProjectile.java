package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Slingshot Grenade — drifts backwards for a few ticks after launch, then lashes
 * forward at high speed along the original aim.
 */
public class SlingshotGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 55.0f;
    private static final float RADIUS = 4.0f;

    /** Ticks of backwards pull before the forward lash. */
    private static final int PULLBACK_TICKS = 6;
    /** Forward lash speed as a multiple of the fired speed. */
    private static final double FORWARD_SPEED_MULT = 2.0;

    /** Whether the backward pull has already been converted into the forward lash. */
    private boolean launched = false;

    public SlingshotGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public SlingshotGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.SLINGSHOT_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SLINGSHOT_GRENADE.get();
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
     * Two-phase launch: a few ticks drifting backwards (the pull), then a single
     * fast forward lash along the original aim, after which the velocity is left alone.
     */
    @Override
    protected Vec3 reshapeVelocity(Vec3 v, int ticksInFlight) {
        // Without a recorded initial direction, both phases are skipped and the bolt flies
        // normally.
        if (initialDirection == null) return v;

        // Pull phase covers ticks 0 to 6 inclusive and reverses the aim at 0.6 of the fired speed;
        // a speed of 1.0 gives a drift of 0.6 per tick backwards.
        if (ticksInFlight <= PULLBACK_TICKS) {
            // The pull: drift backwards at moderate speed.
            return initialDirection.m_82490_(-initialSpeed * 0.6);
        }
        // The launched flag makes the lash a single impulse; after it, gravity and drag act freely
        // on the returned velocity.
        if (!launched) {
            // The lash: one hard forward impulse, then free flight.
            launched = true;
            // With FORWARD_SPEED_MULT at 2.0, a fired speed of 1.0 becomes a lash of 2.0 along the
            // original aim.
            return initialDirection.m_82490_(initialSpeed * FORWARD_SPEED_MULT);
        }
        return v;
    }
}
