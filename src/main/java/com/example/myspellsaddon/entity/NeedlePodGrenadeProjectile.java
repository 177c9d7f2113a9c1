/*
 * Runs the Needle Pod shell: on a server-side hit it spawns pellets at its own position, each
 * fired along a different direction spread over a sphere, then removes itself. Pellets receive the
 * shell's living owner, or none.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shell of the Needle Pod grenade. Throws normally, and on impact ejects
 * {@link #PELLET_COUNT} {@link NeedlePelletProjectile}s in a near-uniform
 * spherical burst.
 */
public class NeedlePodGrenadeProjectile extends ThrowableItemProjectile {

    private static final int PELLET_COUNT = 24;
    private static final double PELLET_SPEED = 1.2;

    public NeedlePodGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public NeedlePodGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.NEEDLE_POD_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.NEEDLE_POD_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        if (!this.m_9236_().f_46443_) {
            burst((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void burst(ServerLevel level) {
        Entity shooter = this.m_19749_();
        LivingEntity shooterLiving = shooter instanceof LivingEntity le ? le : null;
        Vec3 origin = this.m_20182_();

        // Golden angle, spreading the pellets evenly over a sphere.
        double phi = Math.PI * (3.0 - Math.sqrt(5.0));

        for (int i = 0; i < PELLET_COUNT; i++) {
            // y falls linearly from 1 to -1: i = 0 gives 1, i = 1 gives 1 - 2/23 ≈ 0.913, i = 23
            // gives -1. PELLET_COUNT must be at least 2 or this divides by zero.
            double y = 1.0 - (i / (double) (PELLET_COUNT - 1)) * 2.0;
            // r is the ring radius at height y; max clamps tiny negatives from rounding near the
            // poles, where r is 0 and the pellet flies straight up or down.
            double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double theta = phi * i;
            double dx = Math.cos(theta) * r;
            double dz = Math.sin(theta) * r;

            // y² + r² = 1, so dir is a unit vector and every pellet leaves at exactly
            // PELLET_SPEED, 1.2 per tick.
            Vec3 dir = new Vec3(dx, y, dz);
            NeedlePelletProjectile pellet = new NeedlePelletProjectile(this.m_9236_(), shooterLiving);
            pellet.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            pellet.m_20256_(dir.m_82490_(PELLET_SPEED));
            level.m_7967_(pellet);
        }
    }
}
