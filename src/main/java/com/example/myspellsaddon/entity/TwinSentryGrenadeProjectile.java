/*
 * On a hit where f_46443_ is false, spawns two SentryMob entities, one on each side of the
 * grenade's path and OFFSET apart, then removes the grenade. The sideways direction is the
 * horizontal perpendicular of the velocity at the moment of the hit. Each sentry gets the thrower
 * as its owner when the thrower is a LivingEntity, a random yaw, and REDUCED_HEALTH applied to
 * Attributes.f_22276_ (when present) and through m_21153_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class TwinSentryGrenadeProjectile extends ThrowableItemProjectile {
    private static final float REDUCED_HEALTH = 10.0f;
    private static final double OFFSET = 5.0;

    public TwinSentryGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public TwinSentryGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.TWIN_SENTRY_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.TWIN_SENTRY_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) {
            return;
        }

        ServerLevel level = (ServerLevel) this.m_9236_();
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        Vec3 incoming = this.m_20184_();
        // Mapping (x, z) to (-z, x) gives a horizontal vector at right angles to the motion; for
        // example, velocity (1, 0, 0) gives (0, 0, 1), so the sentries land 2.5 to either side
        // along z.
        Vec3 perpendicular = new Vec3(-incoming.f_82481_, 0.0, incoming.f_82479_);
        // A vertical or stalled velocity gives a near-zero perpendicular, so the x axis is used
        // instead to keep the normalization meaningful.
        if (perpendicular.m_82556_() < 1.0E-4) {
            perpendicular = new Vec3(1.0, 0.0, 0.0);
        }
        perpendicular = perpendicular.m_82541_();

        this.deploySentry(level, owner, perpendicular.m_82490_(OFFSET / 2.0));
        this.deploySentry(level, owner, perpendicular.m_82490_(-OFFSET / 2.0));
        this.m_146870_();
    }

    private void deploySentry(ServerLevel level, LivingEntity owner, Vec3 offset) {
        SentryMob sentry = new SentryMob(ModEntities.SENTRY_MOB.get(), this.m_9236_());
        // Only x and z are offset, so both sentries keep the grenade's y; the yaw is m_188501_
        // scaled by 360.
        sentry.m_7678_(this.m_20185_() + offset.f_82479_, this.m_20186_(), this.m_20189_() + offset.f_82481_, this.f_19796_.m_188501_() * 360.0f, 0.0f);
        sentry.setOwner(owner);
        if (sentry.m_21051_(Attributes.f_22276_) != null) {
            sentry.m_21051_(Attributes.f_22276_).m_22100_(REDUCED_HEALTH);
        }
        sentry.m_21153_(REDUCED_HEALTH);
        level.m_7967_(sentry);
    }
}
