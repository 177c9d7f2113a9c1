/*
 * A projectile with no configuration, damage or particles of its own. Any collision, with an
 * entity or a block, goes straight to m_146870_. Unlike the other crafted projectiles, it neither
 * calls the superclass collision handler nor checks f_46443_ first, so this path runs on both
 * sides.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * Carrier projectile that simply removes itself on any impact.
 */
public class CraftedStrikeCarrierProjectile extends CraftedVisualProjectile {

    public CraftedStrikeCarrierProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedStrikeCarrierProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_STRIKE_CARRIER.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        m_146870_();
    }
}
