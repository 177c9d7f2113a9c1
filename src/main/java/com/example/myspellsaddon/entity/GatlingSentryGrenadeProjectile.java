/*
 * A grenade whose first m_6532_ call, when f_46443_ is false, places a SentryMob at its own
 * position with a random yaw. The sentry receives the thrower as owner plus fixed fire-interval
 * and bolt-damage settings, and then m_146870_ removes the grenade.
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

public class GatlingSentryGrenadeProjectile extends ThrowableItemProjectile {
    /**
     * This value is only handed to SentryMob, which decides how it is used.
     */
    private static final int FIRE_INTERVAL_TICKS = 3;
    private static final float BOLT_DAMAGE = 3.0F;

    public GatlingSentryGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public GatlingSentryGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.GATLING_SENTRY_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.GATLING_SENTRY_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) {
            return;
        }

        deploySentry((ServerLevel) this.m_9236_());
        this.m_146870_();
    }

    private void deploySentry(ServerLevel level) {
        // This may be null when the owner is not a LivingEntity, and it is passed to setOwner as
        // is.
        LivingEntity shooter = this.m_19749_() instanceof LivingEntity living ? living : null;
        SentryMob sentry = new SentryMob(ModEntities.SENTRY_MOB.get(), this.m_9236_());
        // The yaw falls anywhere in [0, 360), and the pitch is fixed at 0.
        float yaw = this.f_19796_.m_188501_() * 360.0F;
        sentry.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), yaw, 0.0F);
        sentry.setOwner(shooter);
        sentry.setFireIntervalTicks(FIRE_INTERVAL_TICKS);
        sentry.setBoltDamage(BOLT_DAMAGE);
        // The sentry is added only after all its settings are applied, so it enters the level
        // fully configured.
        level.m_7967_(sentry);
    }
}
