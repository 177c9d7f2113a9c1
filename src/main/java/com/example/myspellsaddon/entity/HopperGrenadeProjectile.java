/*
 * Trajectory grenade whose reshapeVelocity replaces its velocity with a hop whenever flightTicks
 * is a multiple of HOP_INTERVAL_TICKS, up to MAX_HOPS times. Each hop is aimed horizontally at the
 * nearest living non-owner within SEARCH_RADIUS, falling back to the launch direction. Between
 * hops and after the last one, the velocity passes through unchanged. Its damage and radius are
 * reported to the base class through getDamage and getExplosionRadius.
 */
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

public class HopperGrenadeProjectile extends TrajectoryGrenadeProjectile {
    private static final float DAMAGE = 50.0f;
    private static final float RADIUS = 4.0f;
    private static final int HOP_INTERVAL_TICKS = 20; // one hop per second
    private static final int MAX_HOPS = 3;
    private static final double SEARCH_RADIUS = 12.0;
    private static final double HOP_SPEED = 1.1;
    private static final double HOP_UP_SPEED = 0.35;

    private int hopsUsed = 0;

    public HopperGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public HopperGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.HOPPER_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.HOPPER_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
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
    protected Vec3 reshapeVelocity(Vec3 velocity, int flightTicks) {
        if (hopsUsed >= MAX_HOPS) {
            return velocity;
        }
        // Only multiples of 20 pass, so if flightTicks reaches 0, 20 and 40, all three hops are
        // spent within the first two seconds.
        if (flightTicks % HOP_INTERVAL_TICKS != 0) {
            return velocity;
        }

        hopsUsed++;
        Vec3 direction = findDirectionToNearestTarget();
        // The final hop is softer: hops 1 and 2 give 1.1 horizontal and 0.35 upward, while hop 3
        // (hopsUsed already 3) gives 0.66 and 0.175.
        double hopSpeed = (hopsUsed < MAX_HOPS) ? HOP_SPEED : HOP_SPEED * 0.6;
        double upSpeed = (hopsUsed < MAX_HOPS) ? HOP_UP_SPEED : HOP_UP_SPEED * 0.5;
        // The hop replaces the incoming velocity entirely instead of adding to it.
        return direction.m_82490_(hopSpeed).m_82520_(0.0, upSpeed, 0.0);
    }

    private Vec3 findDirectionToNearestTarget() {
        AABB searchBox = m_20191_().m_82400_(SEARCH_RADIUS);
        // Unlike the homing grenade, any living entity other than the owner qualifies here,
        // players included.
        List<LivingEntity> candidates = m_9236_().m_6443_(LivingEntity.class, searchBox,
                entity -> entity != m_19749_() && entity.m_6084_());

        LivingEntity nearest = null;
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double distSq = candidate.m_20280_(this);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                nearest = candidate;
            }
        }

        if (nearest != null) {
            // Only the x and z differences are used, so the aim is level; all vertical motion
            // comes from upSpeed.
            Vec3 horizontal = new Vec3(
                    nearest.m_20182_().f_82479_ - m_20185_(),
                    0,
                    nearest.m_20182_().f_82481_ - m_20189_()
            );
            // In this branch initialDirection is returned as is, with its vertical part kept,
            // unlike the fallback below, which flattens it.
            if (horizontal.m_82556_() > 1.0E-6) {
                return horizontal.m_82541_();
            }
            // Already right above or below the target: keep the raw launch direction
            return initialDirection != null ? initialDirection : new Vec3(0, 0, 1);
        }

        // No target nearby yet: carry on in the launch direction
        if (initialDirection != null) {
            // Dropping the y part keeps the hop direction level before upSpeed is added.
            Vec3 horizontal = new Vec3(initialDirection.f_82479_, 0, initialDirection.f_82481_);
            return horizontal.m_82541_();
        }
        return new Vec3(0, 0, 1);
    }
}
