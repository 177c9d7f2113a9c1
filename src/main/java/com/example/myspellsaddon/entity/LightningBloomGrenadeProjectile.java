/*
 * Detonates on its first hit of any kind, on the server only, then discards itself. bloom collects
 * living entities in a cube around the impact point and builds a chain by repeatedly picking the
 * closest remaining one to the previous link. The chain is completed before any damage is dealt,
 * and damage and arc particles are then applied in chain order.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lightning Bloom Grenade. A thrown item projectile that, on impact, damages
 * up to {@value #MAX_TARGETS_PER_DETONATION} LivingEntities within
 * {@value #BLOOM_RADIUS} blocks of the impact point in a forked-lightning
 * pattern (each arc jumps to the nearest not-yet-struck target from the
 * previous one).
 */
public class LightningBloomGrenadeProjectile extends ThrowableItemProjectile {

    private static final double BLOOM_RADIUS = 6.0;
    private static final int MAX_TARGETS_PER_DETONATION = 5;
    private static final float DAMAGE_PER_STRIKE = 18.0f;

    public LightningBloomGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public LightningBloomGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.LIGHTNING_BLOOM_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.LIGHTNING_BLOOM_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Client copies skip the bloom and the discard, so damage and particle packets come only
        // from the server.
        if (m_9236_().f_46443_) return;
        bloom((ServerLevel) m_9236_());
        m_146870_();
    }

    private void bloom(ServerLevel serverLevel) {
        LivingEntity thrower = (m_19749_() instanceof LivingEntity l) ? l : null;
        Vec3 center = m_20182_();

        // A cube with half-width 6, so entities near its corners, up to about 10.4 blocks away,
        // still qualify.
        AABB searchBox = new AABB(
                center.f_82479_ - BLOOM_RADIUS, center.f_82480_ - BLOOM_RADIUS, center.f_82481_ - BLOOM_RADIUS,
                center.f_82479_ + BLOOM_RADIUS, center.f_82480_ + BLOOM_RADIUS, center.f_82481_ + BLOOM_RADIUS);
        // A separate mutable list, so struck entities can be removed and none is chosen twice.
        List<LivingEntity> nearby = new ArrayList<>(serverLevel.m_6443_(
                LivingEntity.class, searchBox,
                e -> e != thrower && e.m_6084_()));
        if (nearby.isEmpty()) return;

        List<LivingEntity> struck = new ArrayList<>();
        Vec3 chainFrom = center;
        // Stops after 5 links or when candidates run out. With entities 2, 3 and 9 blocks from the
        // impact point, all 3 are struck, in chain order.
        while (!nearby.isEmpty() && struck.size() < MAX_TARGETS_PER_DETONATION) {
            LivingEntity nearest = null;
            double nearestDist = Double.MAX_VALUE;
            for (LivingEntity e : nearby) {
                // Distance is measured from each entity's position to the previous link, which is
                // the impact point for the first link and a struck entity's bounding-box center
                // after that.
                double d = e.m_20182_().m_82557_(chainFrom);
                if (d < nearestDist) {
                    nearestDist = d;
                    nearest = e;
                }
            }
            struck.add(nearest);
            nearby.remove(nearest);
            chainFrom = nearest.m_20191_().m_82399_();
        }

        DamageSource src = m_269291_().m_269425_();
        // Arcs start 0.3 blocks above the impact point and then hop from center to center, drawing
        // the chain from the impact point through each target in turn.
        Vec3 previous = center.m_82520_(0, 0.3, 0);
        for (LivingEntity t : struck) {
            t.m_6469_(src, DAMAGE_PER_STRIKE);
            Vec3 next = t.m_20191_().m_82399_();
            spawnArcParticles(serverLevel, previous, next);
            previous = next;
        }
    }

    private void spawnArcParticles(ServerLevel serverLevel, Vec3 from, Vec3 to) {
        // 10 steps give 11 evenly spaced points, from t = 0 to t = 1 inclusive.
        int steps = 10;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 point = from.m_165921_(to, t);
            serverLevel.m_8767_(ParticleTypes.f_175830_,
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }
}
