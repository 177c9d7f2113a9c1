package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Whiplash — flies normally, then at TRIGGER_TICK turns toward the
 * nearest living entity within SEARCH_RADIUS (other than the thrower)
 * and keeps flying at its initial speed. A redirected grenade deals
 * REDIRECT_DAMAGE instead of BASE_DAMAGE.
 *
 * If no target is found at trigger time, the grenade keeps its course.
 */
public class WhiplashGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float BASE_DAMAGE = 45f;
    private static final float REDIRECT_DAMAGE = 60f;
    private static final float RADIUS = 4f;
    /** Tick at which the redirect search runs. */
    private static final int TRIGGER_TICK = 20;
    /** Redirect search range. */
    private static final double SEARCH_RADIUS = 12.0;

    private boolean triggered = false;
    private boolean redirected = false;

    public WhiplashGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type,
                                     Level level) {
        super(type, level);
    }

    public WhiplashGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.WHIPLASH_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.WHIPLASH_GRENADE.get();
    }

    @Override
    protected float getDamage() {
        return redirected ? REDIRECT_DAMAGE : BASE_DAMAGE;
    }

    @Override
    protected float getExplosionRadius() {
        return RADIUS;
    }

    @Override
    protected Vec3 reshapeVelocity(Vec3 velocity, int ticks) {
        // The search runs exactly once, on the first tick at or after 20; an empty search still
        // sets triggered, so there is never a retry.
        if (triggered || ticks < TRIGGER_TICK) return velocity;
        triggered = true;

        // A box grown by 12 around the hitbox, so candidates at the corners can be farther than 12
        // blocks away.
        AABB box = m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> candidates = m_9236_().m_6443_(LivingEntity.class,
                box, e -> e != m_19749_() && e.m_6084_());
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            // Squared distance is enough for comparing nearest candidates.
            double d = e.m_20280_(this);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = e;
            }
        }
        if (nearest == null) return velocity;

        // Set before the zero-length check, so a target right on top of the grenade still raises
        // damage to 60 while the course stays unchanged.
        redirected = true;
        Vec3 toward = nearest.m_20191_().m_82399_().m_82546_(m_20182_());
        if (toward.m_82556_() < 1.0e-6) return velocity;
        // Heads for the target's hitbox centre at launch speed; the direction is fixed once, with
        // no further homing.
        return toward.m_82541_().m_82490_(initialSpeed);
    }
}
