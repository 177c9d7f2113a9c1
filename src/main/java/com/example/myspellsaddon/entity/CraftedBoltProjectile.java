/*
 * Fires a straight-flying damage bolt: setVisual and setDamageOverTime store the visual item,
 * damage, school and damage-over-time settings, and a hit on a living entity in m_5790_ hands them
 * all to SpellMakerUtil.applyDamage. The hit handlers and the lifetime counter act only when
 * m_9236_().f_46443_ is false. Each of these paths ends by calling m_146870_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class CraftedBoltProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 3f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval  = 10;

    private int ticksAlive = 0;
    private static final int LIFETIME_TICKS = 100;

    public CraftedBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BOLT.get(), level);
        // The shooter is optional. With null, m_5602_ is skipped and m_5790_ later passes a null
        // shooter to applyDamage.
        if (shooter != null) this.m_5602_(shooter);
    }

    public void setVisual(Item visualItem, float damage, String school) {
        this.visualItem = visualItem;
        SpellMakerUtil.applyVisual(this, this.visualItem);
        this.damage = damage;
        this.school = school;
    }

    public void setDamageOverTime(boolean enabled, int durationTicks, int tickInterval) {
        this.damageOverTime    = enabled;
        this.dotDurationTicks  = durationTicks;
        this.dotTickInterval   = tickInterval;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    // Zero gravity — straight laser line
    @Override
    protected float m_7139_() { return 0.0f; }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;

        // Only living targets take damage and end the bolt. A hit on any other entity leaves it
        // flying, because m_6532_ also skips m_146870_ for entity results.
        if (m_9236_() instanceof ServerLevel serverLevel
                && result.m_82443_() instanceof LivingEntity target) {
            LivingEntity shooter = m_19749_() instanceof LivingEntity living ? living : null;
            SpellMakerUtil.applyDamage(serverLevel, this, shooter,
                    target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        // Any non-entity result ends the bolt here. Entity results are left to the living-target
        // check in m_5790_.
        if (!(result instanceof EntityHitResult)) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // Counted only where f_46443_ is false, after super.m_8119_. With LIFETIME_TICKS at 100,
        // the 100th such call reaches the limit and calls m_146870_.
        ticksAlive++;
        if (ticksAlive >= LIFETIME_TICKS) {
            m_146870_();
        }
    }
}
