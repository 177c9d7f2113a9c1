package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A single needle shot from the Needle Pod grenade's burst.
 *
 * Travels in a straight line until it hits a living entity. On hit it does
 * a small dose of magic damage and discards. On block / range hits it
 * silently discards. Lifetime is capped by its own {@link #RANGE} check.
 */
public class NeedlePelletProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 4.0f;
    /**
     * Range is measured as straight-line distance from the position seen on the first tick, not as
     * a travel path.
     */
    private static final double RANGE = 6.0;

    private Vec3 origin;

    public NeedlePelletProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public NeedlePelletProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.NEEDLE_PELLET.get(), level);
        if (thrower != null) this.m_5602_(thrower);
    }

    @Override
    protected Item m_7881_() {
        // Reuse the magic-missile bolt as the visual.
        return ModItems.MAGIC_MISSILE_BOLT.get();
    }

    @Override
    protected float m_7139_() {
        // With no gravity, distance from the origin grows linearly, so RANGE acts as a time limit:
        // 6 blocks reaches the limit within a few ticks at speed 1.2.
        return 0.0f; // straight line, no gravity drop
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        super.m_5790_(hitResult);
        // A hit on a non-living entity does nothing here and does not discard the pellet, so it
        // keeps flying.
        if (!this.m_9236_().f_46443_ && hitResult.m_82443_() instanceof LivingEntity le) {
            Entity thrower = this.m_19749_();
            LivingEntity shooter = thrower instanceof LivingEntity lt ? lt : null;
            le.m_6469_(this.m_269291_().m_269104_(this, shooter), DAMAGE);
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Entity hits are left to m_5790_. Discarding here as well would remove the pellet before
        // m_5790_ could check for a living target.
        if (!this.m_9236_().f_46443_ && !(hitResult instanceof EntityHitResult)) this.m_146870_();
    }

    @Override
    public void m_8119_() {
        // The origin is captured before the first movement step, so the first tick's travel counts
        // toward RANGE.
        if (origin == null) origin = m_20182_();
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && m_20182_().m_82554_(origin) >= RANGE) {
            this.m_146870_();
        }
    }
}
