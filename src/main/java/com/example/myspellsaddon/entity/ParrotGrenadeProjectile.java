/*
 * When m_6532_ receives a HitResult, the server side spawns PARROT_COUNT ExplodingParrot entities
 * around the impact point and removes the grenade. Each parrot gets the thrower as owner, a small
 * random position offset, a random yaw and an upward launch velocity.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ParrotGrenadeProjectile extends ThrowableItemProjectile {
    private static final int PARROT_COUNT = 3;

    public ParrotGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ParrotGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.PARROT_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.PARROT_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Spawning and m_146870_ happen only past this check, where the level can be cast to
        // ServerLevel.
        if (m_9236_().f_46443_) return;

        spawnParrots((ServerLevel) m_9236_());
        m_146870_();
    }

    private void spawnParrots(ServerLevel level) {
        // An owner that is not a LivingEntity is handed to each parrot as null.
        LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;

        for (int i = 0; i < PARROT_COUNT; i++) {
            ExplodingParrot parrot = new ExplodingParrot(ModEntities.EXPLODING_PARROT.get(), m_9236_());
            parrot.setOwner(thrower);
            // Offsets x and z by up to ±0.25 blocks, keeps y, and picks a yaw in [0, 360) with
            // pitch 0.
            parrot.m_7678_(
                    m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.5,
                    m_20186_(),
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.5,
                    f_19796_.m_188501_() * 360F,
                    0F
            );
            // Gives a fixed 0.4 upward push plus up to ±0.15 horizontally on each axis, so the
            // three parrots scatter.
            parrot.m_20334_(
                    (f_19796_.m_188500_() - 0.5) * 0.3,
                    0.4,
                    (f_19796_.m_188500_() - 0.5) * 0.3
            );
            level.m_7967_(parrot);
        }
    }
}
