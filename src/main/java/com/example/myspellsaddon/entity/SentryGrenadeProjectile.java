/*
 * Grenade that, when m_6532_ handles a HitResult with f_46443_ false, spawns a SentryMob at its
 * own coordinates and then calls m_146870_. The drone gets a random yaw and, as its owner, the
 * grenade's m_19749_ result. That owner is null when the result is not a LivingEntity.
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

public class SentryGrenadeProjectile extends ThrowableItemProjectile {

    public SentryGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SentryGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SENTRY_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SENTRY_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            deploySentry((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void deploySentry(ServerLevel level) {
        LivingEntity shooter = this.m_19749_() instanceof LivingEntity le ? le : null;
        // On impact the grenade drops a Sentry Drone with a random facing,
        // which then attacks on its own.
        SentryMob drone = new SentryMob(ModEntities.SENTRY_MOB.get(), this.m_9236_());
        // Pitch is fixed at 0. Yaw is m_188501_ scaled by 360.
        drone.m_7678_(
                this.m_20185_(),
                this.m_20186_(),
                this.m_20189_(),
                this.f_19796_.m_188501_() * 360f,
                0
        );
        // SentryMob skips its owner when choosing targets and passes the owner to its bolts, so
        // the owner is set before m_7967_ adds the drone.
        drone.setOwner(shooter);
        level.m_7967_(drone);
    }
}
