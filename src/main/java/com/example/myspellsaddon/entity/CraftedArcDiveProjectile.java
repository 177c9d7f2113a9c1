/*
 * Reuses CraftedImpactProjectile except that its m_7139_ override returns 0.03. The owner
 * constructor supplies the CRAFTED_ARC_DIVE entity type together with the level and owner.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;

/** Crafted impact variant with low gravity. */
public class CraftedArcDiveProjectile extends CraftedImpactProjectile {
    public CraftedArcDiveProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedArcDiveProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_ARC_DIVE.get(), level, owner);
    }

    @Override
    protected float m_7139_() {
        return 0.03f;
    }
}
