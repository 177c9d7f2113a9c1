/*
 * Defines a short-range, gravity-free bolt. It damages the first living entity it touches and is
 * discarded on any block hit. A server-side tick counter removes it once its range runs out.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SpiralBarrageBoltProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 6f;
    private static final double SPEED = 1.40;
    private static final double RANGE = 7.0;
    /**
     * 7.0 / 1.40 = 5 ticks of travel, plus 4 ticks of slack, gives a lifetime of 9 ticks.
     */
    private static final int MAX_LIFETIME_TICKS = (int) Math.ceil(RANGE / SPEED) + 4;

    private int ticksAlive = 0;

    public SpiralBarrageBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SpiralBarrageBoltProjectile(Level level, LivingEntity thrower) {
        // Uses the constructor without an owner and sets the owner only when given, so a null
        // thrower leaves the bolt ownerless.
        super(ModEntities.SPIRAL_BARRAGE_BOLT.get(), level);
        if (thrower != null) m_5602_(thrower);
    }

    @Override protected Item m_7881_() { return ModItems.SPIRAL_BARRAGE_GRENADE.get(); }

    /**
     * Zero gravity keeps the bolt on a straight line.
     */
    @Override protected float m_7139_() { return 0.0f; }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;
        // A non-living entity hit neither damages nor discards the bolt, so it keeps flying.
        if (result.m_82443_() instanceof LivingEntity target) {
            LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;
            target.m_6469_(m_269291_().m_269104_(this, thrower), DAMAGE);
            m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        // Entity hits are left to m_5790_; every other hit result removes the bolt.
        if (!(result instanceof EntityHitResult)) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // ticksAlive counts only server ticks, so only the server enforces the lifetime.
        if (m_9236_().f_46443_) return;
        ticksAlive++;
        if (ticksAlive >= MAX_LIFETIME_TICKS) m_146870_();
    }
}
