/*
 * Implements a thrown grenade that pins itself where it lands, waits ARM_TICKS server-side
 * updates, then scatters particles and applies the FROZEN effect to living entities in a cube
 * around the landing point before removing itself. The hit handler sets landedPos and starts
 * ticksSinceLanded. The update method depends on that order, since it reads landedPos only once
 * the counter is non-negative.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Quicksand grenade: arms for {@link #ARM_TICKS} after landing, then bursts in a {@link #RADIUS}
 * radius freezing every entity inside for {@link #ROOT_DURATION_TICKS}.
 */
public class QuicksandGrenadeProjectile extends ThrowableItemProjectile {

    private static final float RADIUS = 5.0f;
    private static final int ARM_TICKS = 20;
    /**
     * Length of the FROZEN effect in ticks, applied at amplifier 0.
     */
    private static final int ROOT_DURATION_TICKS = 60;

    /**
     * -1 while airborne. Landing sets it to 0 and each server-side update afterwards increments
     * it, so the burst fires on the update that sees 20.
     */
    private int ticksSinceLanded = -1;
    private boolean hasBurst = false;
    private Vec3 landedPos;

    public QuicksandGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public QuicksandGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.QUICKSAND_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.QUICKSAND_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Only the first hit records the landing point; later hits leave the countdown running.
        if (ticksSinceLanded < 0) {
            ticksSinceLanded = 0;
            landedPos = m_20182_();
            m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }
        m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);
        // The position pin runs on both sides, but counting and bursting happen only past this
        // return, where the ServerLevel cast below is valid.
        if (m_9236_().f_46443_) return;

        // hasBurst prevents a repeat burst if this branch runs again before removal.
        if (ticksSinceLanded >= ARM_TICKS && !hasBurst) {
            hasBurst = true;
            burst((ServerLevel) m_9236_());
            m_146870_();
        }
        ticksSinceLanded++;
    }

    private void burst(ServerLevel level) {
        double ex = landedPos.f_82479_;
        double ey = landedPos.f_82480_;
        double ez = landedPos.f_82481_;
        for (int i = 0; i < 20; i++) {
            // Offsets are (r − 0.5) × 10; a draw of 0.8 gives +3, so the 20 particles spread over
            // a square centred on the landing point, 0.1 above it.
            double dx = (f_19796_.m_188500_() - 0.5) * RADIUS * 2;
            double dz = (f_19796_.m_188500_() - 0.5) * RADIUS * 2;
            level.m_8767_(ParticleTypes.f_123757_,
                    ex + dx, ey + 0.1, ez + dz, 1, 0, 0, 0, 0);
        }

        LivingEntity thrower = (m_19749_() instanceof LivingEntity le) ? le : null;
        AABB box = new AABB(ex - RADIUS, ey - RADIUS, ez - RADIUS, ex + RADIUS, ey + RADIUS, ez + RADIUS);
        // If the owner is not a LivingEntity, thrower is null and no entity is excluded.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != thrower);
        for (LivingEntity target : targets) {
            // The arguments after the duration are amplifier 0, not ambient, and visible.
            target.m_7292_(new MobEffectInstance(ModMobEffects.FROZEN.get(), ROOT_DURATION_TICKS, 0, false, true));
        }
    }
}
