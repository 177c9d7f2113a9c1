/*
 * Bursts once on impact. After the base hit handling, and only past the level check that allows
 * the ServerLevel cast, it plays a sound and gathers each living entity in a cube of half-side 3
 * around the grenade, except a living owner. It gives them all the Webbed effect for one shared
 * random duration, then calls m_146870_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/**
 * Web Grenade — bursts on impact and applies the Webbed effect to entities
 * in a small radius.
 */
public class WebGrenadeProjectile extends ThrowableItemProjectile {

    /** Burst radius. */
    private static final float EXPLOSION_RADIUS = 3.0f;
    /**
     * Effect duration is picked randomly in [MIN, MAX] once per burst
     * (3–5s).
     */
    private static final int MIN_WEB_DURATION_TICKS = 60;
    private static final int MAX_WEB_DURATION_TICKS = 100;
    /**
     * Upper bound on the rolled duration (140 = 7s).
     */
    private static final int HARD_CAP_DURATION_TICKS = 140;

    public WebGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type,
                                Level level) {
        super(type, level);
    }

    public WebGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.WEB_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.WEB_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Returning here skips both the burst and m_146870_; the ServerLevel cast below depends on
        // this check.
        if (m_9236_().f_46443_) return;

        ServerLevel sl = (ServerLevel) m_9236_();
        burst(sl);
        m_146870_();
    }

    private void burst(ServerLevel sl) {
        // Coordinates are read at the moment of the hit, so the burst is centred where the grenade
        // stood then.
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();

        // Burst sound.
        sl.m_6263_(null, x, y, z, SoundEvents.f_12435_,
                SoundSource.PLAYERS, 1.2f, 0.6f);

        // When the owner is absent or not a LivingEntity, attacker is null and the filter below
        // excludes nobody.
        var attacker = (m_19749_() instanceof LivingEntity le) ? le : null;
        // The area is a box, not a sphere: with half-side 3, a target near a corner about 5.2
        // blocks away is still caught.
        AABB box = new AABB(x - EXPLOSION_RADIUS, y - EXPLOSION_RADIUS,
                z - EXPLOSION_RADIUS, x + EXPLOSION_RADIUS, y + EXPLOSION_RADIUS,
                z + EXPLOSION_RADIUS);

        List<LivingEntity> hit = sl.m_6443_(LivingEntity.class, box,
                e -> e != attacker);
        // One duration roll shared by every entity caught in the burst.
        int groupDuration = Math.min(
                MIN_WEB_DURATION_TICKS + f_19796_.m_188503_(MAX_WEB_DURATION_TICKS - MIN_WEB_DURATION_TICKS + 1),
                HARD_CAP_DURATION_TICKS);
        // Each entity gets the same groupDuration, 60 plus a roll over 41 values, e.g. 60 + 17 =
        // 77 ticks, at amplifier 0.
        for (LivingEntity e : hit) {
            e.m_7292_(new MobEffectInstance(
                    ModMobEffects.WEBBED.get(),
                    groupDuration,
                    0,
                    false, true));
        }
    }
}
