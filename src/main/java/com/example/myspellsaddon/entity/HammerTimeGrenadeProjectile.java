/*
 * A grenade whose first m_6532_ call, when f_46443_ is false, detonates and then calls m_146870_.
 * The detonation makes a zero-power explosion call and deals MAIN_DAMAGE to each LivingEntity in a
 * cube of half-width MAIN_EXPLOSION_RADIUS, except the owner. It then throws SUB_GRENADE_COUNT
 * HammerTimeSubGrenadeProjectiles outward in a ring. The subs are given the same owner, so their
 * own filters skip the same entity.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class HammerTimeGrenadeProjectile extends ThrowableItemProjectile {
    private static final float MAIN_DAMAGE = 10.0F;
    private static final float MAIN_EXPLOSION_RADIUS = 2.5F;
    private static final int SUB_GRENADE_COUNT = 5;
    private static final double SUB_THROW_SPEED = 0.55D;

    public HammerTimeGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public HammerTimeGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.HAMMER_TIME_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.HAMMER_TIME_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) {
            return;
        }

        detonate((ServerLevel) this.m_9236_());
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // No direct damage to the entity hit; the detonation handles it.
    }

    private void detonate(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        level.m_255391_(this, x, y, z, 0.0F, false, Level.ExplosionInteraction.NONE);

        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        DamageSource damageSource = this.m_269291_().m_269036_(this, owner);
        AABB area = new AABB(
                x - MAIN_EXPLOSION_RADIUS,
                y - MAIN_EXPLOSION_RADIUS,
                z - MAIN_EXPLOSION_RADIUS,
                x + MAIN_EXPLOSION_RADIUS,
                y + MAIN_EXPLOSION_RADIUS,
                z + MAIN_EXPLOSION_RADIUS);

        // If the owner is null, nothing is excluded from the damage.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, e -> e != owner)) {
            target.m_6469_(damageSource, MAIN_DAMAGE);
        }

        for (int i = 0; i < SUB_GRENADE_COUNT; i++) {
            // The angles are evenly spaced at 0°, 72°, 144°, 216° and 288°. Example: at i = 1, dx
            // ≈ 0.309 and dz ≈ 0.951, so the velocity is about (0.17, 0.35, 0.52).
            double theta = (Math.PI * 2.0D * i) / SUB_GRENADE_COUNT;
            double dx = Math.cos(theta);
            double dz = Math.sin(theta);
            HammerTimeSubGrenadeProjectile sub = new HammerTimeSubGrenadeProjectile(this.m_9236_(), owner);
            // The subs start 0.2 above the detonation point, and all of them get the same fixed
            // upward speed of 0.35.
            sub.m_6034_(x, y + 0.2D, z);
            sub.m_20334_(dx * SUB_THROW_SPEED, 0.35D, dz * SUB_THROW_SPEED);
            level.m_7967_(sub);
        }
    }
}
