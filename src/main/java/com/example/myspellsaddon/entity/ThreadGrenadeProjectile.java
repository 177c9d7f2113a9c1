/*
 * Records a trail of points while the grenade flies and then damages along the whole trail. Every
 * RECORD_INTERVAL_TICKS calls to m_8119_ it stores its position in trail, up to MAX_TRAIL_POINTS,
 * and spawns a particle there. On a hit, or after MAX_LIFETIME_TICKS calls, detonate calls
 * m_255391_ at each stored point and deals POINT_DAMAGE to every LivingEntity other than the owner
 * inside a cube of half-size POINT_RADIUS around that point, then removes the grenade.
 * hasDetonated keeps the hit path and the lifetime path from both detonating.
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

public class ThreadGrenadeProjectile extends ThrowableItemProjectile {
    private static final float POINT_DAMAGE = 20.0f;
    private static final float POINT_RADIUS = 2.0f;
    private static final int RECORD_INTERVAL_TICKS = 2;
    private static final int MAX_TRAIL_POINTS = 40;
    private static final int MAX_LIFETIME_TICKS = 100;

    /**
     * With an interval of 2 and a cap of 40, the trail is full by call 80, so the last 20 calls
     * before the lifetime limit add no points.
     */
    private final List<Vec3> trail = new ArrayList<>();
    private int ticksAlive = 0;
    private boolean hasDetonated = false;

    public ThreadGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public ThreadGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.THREAD_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.THREAD_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_ && !this.hasDetonated) {
            this.detonate((ServerLevel) this.m_9236_());
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // super.m_8119_ runs first, so the hit handler may already have detonated during this
        // call; the hasDetonated check then stops any further recording.
        if (this.m_9236_().f_46443_ || this.hasDetonated) {
            return;
        }

        this.ticksAlive++;
        // Example: points are recorded when ticksAlive is 2, 4, 6 and so on up to 80.
        if (this.ticksAlive % RECORD_INTERVAL_TICKS == 0 && this.trail.size() < MAX_TRAIL_POINTS) {
            this.trail.add(this.m_20182_());
            this.m_9236_().m_7106_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0, 0.0, 0.0);
        }

        if (this.ticksAlive >= MAX_LIFETIME_TICKS) {
            this.detonate((ServerLevel) this.m_9236_());
        }
    }

    private void detonate(ServerLevel level) {
        this.hasDetonated = true;
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        DamageSource source = this.m_269291_().m_269036_(this, owner);

        // A hit before the second call leaves the trail empty, so this fallback makes detonation
        // happen once, at the current position.
        if (this.trail.isEmpty()) {
            this.trail.add(this.m_20182_());
        }

        for (Vec3 point : this.trail) {
            level.m_255391_(this, point.f_82479_, point.f_82480_, point.f_82481_, 0.0f, false, Level.ExplosionInteraction.NONE);
            AABB box = new AABB(
                    point.f_82479_ - POINT_RADIUS, point.f_82480_ - POINT_RADIUS, point.f_82481_ - POINT_RADIUS,
                    point.f_82479_ + POINT_RADIUS, point.f_82480_ + POINT_RADIUS, point.f_82481_ + POINT_RADIUS);
            // An entity inside the overlapping boxes of several points gets an m_6469_ call for
            // each of those points, at 20 each.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, entity -> entity != owner);
            for (LivingEntity target : targets) {
                target.m_6469_(source, POINT_DAMAGE);
            }
        }

        this.m_146870_();
    }
}
