/*
 * A gravity-free bolt that damages the first living entity it touches and then discards itself.
 * Block hits discard it as well. A hit on a non-living entity leaves the bolt flying, because both
 * hit handlers skip that case. The tick counts flight time on the server and discards the bolt
 * after 100 ticks.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Straight-flying magic bolt that hurts the first living entity it hits. */
public class MagicMissileBoltProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 3.0f;
    /**
     * A negative value is the sentinel for the default damage of 3; setDamage with any
     * non-negative value, including 0, replaces it.
     */
    private float damageOverride = -1.0f;
    public void setDamage(float damage) { this.damageOverride = damage; }

    private int ticksAlive = 0;
    private static final int LIFETIME_TICKS = 100; // 5 seconds of flight

    public MagicMissileBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public MagicMissileBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.MAGIC_MISSILE_BOLT.get(), level);
        if (shooter != null) {
            this.m_5602_(shooter);
        }
    }

    @Override
    protected Item m_7881_() {
        return ModItems.MAGIC_MISSILE_BOLT.get();
    }

    @Override
    protected float m_7139_() {
        // Zero gravity keeps the bolt on a straight line.
        return 0.0f;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;

        if (result.m_82443_() instanceof LivingEntity target) {
            LivingEntity shooter = (m_19749_() instanceof LivingEntity s) ? s : null;
            DamageSource src = m_269291_().m_269104_(this, shooter);
            target.m_6469_(src, damageOverride >= 0 ? damageOverride : DAMAGE);
            // Discarding only after a living target is damaged keeps the bolt flying past
            // non-living entities.
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;

        // Entity hits are already handled by the entity-hit handler above, which the base hit
        // handler dispatches to.
        if (result instanceof EntityHitResult) return;
        this.m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;

        // Counted only on the server, after the base tick has moved the bolt.
        ticksAlive++;
        if (ticksAlive >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }
}
