package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Orbit Grenade — circles the thrower for ~1.5s (trig-synthesised orbit
 * around the owner's position), then on the first non-orbit tick scans for
 * the nearest living entity within 16 blocks and launches itself at 1.3x the
 * thrown speed. Damage 50 / explosion radius 4.0.
 */
public class OrbitGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 50.0f;
    private static final float RADIUS = 4.0f;

    /** How many ticks the grenade orbits the thrower before launching. */
    private static final int ORBIT_TICKS = 30;
    /** Radius around a point one block above the thrower's feet. */
    private static final double ORBIT_RADIUS = 2.5;
    /** Angular speed (rad/tick) — ~1 rev per second. */
    private static final double ORBIT_ANGULAR_SPEED = 0.35;
    /** Auto-target search radius once the orbit phase ends. */
    private static final double SEARCH_RADIUS = 16.0;

    private double orbitAngle = 0.0;
    private boolean launched = false;

    public OrbitGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public OrbitGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.ORBIT_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.ORBIT_GRENADE.get();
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
    protected Vec3 reshapeVelocity(Vec3 current, int ticksAlive) {
        Entity shooter = this.m_19749_();
        LivingEntity shooterLiving = shooter instanceof LivingEntity l ? l : null;

        // Without a living owner, the orbit is skipped entirely and the grenade launches on its
        // first call.
        if (ticksAlive < ORBIT_TICKS && shooterLiving != null) {
            // Snap the position to the orbit circle around the owner.
            orbitAngle += ORBIT_ANGULAR_SPEED;
            // The orbit centre follows the owner every tick, so the circle moves with the owner.
            Vec3 ownerPos = shooterLiving.m_20182_().m_82520_(0, 1, 0);
            double dx = ownerPos.f_82479_ + Math.cos(orbitAngle) * ORBIT_RADIUS;
            double dz = ownerPos.f_82481_ + Math.sin(orbitAngle) * ORBIT_RADIUS;
            Vec3 orbitPos = new Vec3(dx, ownerPos.f_82480_, dz);
            this.m_6034_(orbitPos.f_82479_, orbitPos.f_82480_, orbitPos.f_82481_);

            // Return a tangential velocity along the orbit.
            Vec3 tangent = new Vec3(-Math.sin(orbitAngle), 0, Math.cos(orbitAngle));
            // The tangential speed is 0.35 × 2.5 = 0.875 per tick, matching the angular step. The
            // position is set directly regardless.
            return tangent.m_82490_(ORBIT_ANGULAR_SPEED * ORBIT_RADIUS);
        }

        // Targeting happens once. After that, the velocity it was given passes through unchanged,
        // so the grenade does not home.
        if (launched) return current;
        launched = true;

        // Find the nearest target in the search box.
        AABB search = this.m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> candidates = this.m_9236_().m_6443_(LivingEntity.class, search,
                le -> le != shooterLiving && le.m_6084_());

        LivingEntity target = null;
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double d2 = candidate.m_20280_(this);
            if (d2 < bestDistSq) {
                bestDistSq = d2;
                target = candidate;
            }
        }

        Vec3 dir;
        if (target != null) {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(this.m_20182_());
            // If the target's centre practically coincides with the grenade, normalising would be
            // undefined, so the grenade falls back to its thrown direction or +z.
            dir = (toTarget.m_82556_() > 1.0e-6)
                    ? toTarget.m_82541_()
                    : (initialDirection != null ? initialDirection : new Vec3(0, 0, 1));
        } else {
            dir = (initialDirection != null) ? initialDirection : new Vec3(0, 0, 1);
        }
        // The launch speed is 1.3 × initialSpeed. An initialSpeed of 1.0 gives 1.3.
        return dir.m_82490_(initialSpeed * 1.3);
    }
}
