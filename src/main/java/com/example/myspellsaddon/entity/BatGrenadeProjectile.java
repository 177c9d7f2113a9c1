package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Bat Grenade — grenade with an erratic, wobbling path, 45 damage.
 * It overrides {@link #getDamage()} / {@link #getExplosionRadius()} / {@link #reshapeVelocity(Vec3, int)}
 * to change its delivery style.
 */
public class BatGrenadeProjectile extends TrajectoryGrenadeProjectile {

    /**
     * Each value is returned by an override below, which the base class reads in place of its own.
     */
    private static final float DAMAGE = 45.0f;
    private static final float RADIUS = 3.5f;

    /** How much random offset to inject into the direction — controls how wobbly it looks. */
    private static final double JITTER_STRENGTH = 0.10;

    public BatGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public BatGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.BAT_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.BAT_GRENADE.get();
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
    protected Vec3 reshapeVelocity(Vec3 velocity, int fuseTicks) {
        // Nudge the velocity direction by a small random offset, then rescale
        // back to the original speed so momentum isn't lost — just the line it travels.
        if (velocity.m_82556_() < 1.0E-6) return velocity;

        // Speed is taken before normalising so the result can be scaled back to the same length.
        double speed = velocity.m_82553_();
        Vec3 direction = velocity.m_82541_();
        // Each axis gets a value in [-0.05, 0.05), with vertical halved to [-0.025, 0.025), so the
        // wobble is mostly sideways.
        Vec3 jitter = new Vec3(
            (f_19796_.m_188500_() - 0.5) * JITTER_STRENGTH,
            (f_19796_.m_188500_() - 0.5) * JITTER_STRENGTH * 0.5,
            (f_19796_.m_188500_() - 0.5) * JITTER_STRENGTH
        );
        // Renormalising after adding jitter keeps speed unchanged; only the heading shifts.
        return direction.m_82549_(jitter).m_82541_().m_82490_(speed);
    }
}
