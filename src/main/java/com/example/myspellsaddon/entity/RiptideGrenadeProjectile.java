package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Riptide grenade — anchors and pulses, repeatedly dragging everything in radius inward.
 *
 * <p>On landing the grenade stops dead ({@link #m_6532_} zeroes its velocity on the first hit)
 * and then emits {@link #PULSE_COUNT} pull-waves, one every {@link #PULSE_INTERVAL_TICKS}, each
 * shoving every living entity within {@link #RADIUS} toward the anchor point at {@link
 * #PULL_STRENGTH}.
 */
public class RiptideGrenadeProjectile extends ThrowableItemProjectile {

    private static final float RADIUS = 5.0f;
    // Ticks after landing before the pulse timer starts.
    private static final int ARM_TICKS = 20;
    private static final int PULSE_INTERVAL_TICKS = 20;
    private static final int PULSE_COUNT = 4;
    private static final double PULL_STRENGTH = 0.9;

    private int ticksSinceLanded = -1;
    private int ticksSincePulse = 0;
    /**
     * Counts down once per pulse. The grenade is removed when this reaches zero.
     */
    private int pulsesLeft = PULSE_COUNT;
    private Vec3 anchorPos;

    public RiptideGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public RiptideGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.RIPTIDE_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.RIPTIDE_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
    }

    /** Zero velocity on the first hit so the grenade sits still for the whole pulse window. */
    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        if (ticksSinceLanded < 0) {
            ticksSinceLanded = 0;
            anchorPos = m_20182_();
            m_20256_(Vec3.f_82478_);
            // Turns off block collision so the anchored grenade does not raise more hits during
            // the pulse window.
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }
        // Anchored — hold position.
        m_6034_(anchorPos.f_82479_, anchorPos.f_82480_, anchorPos.f_82481_);
        // The client only holds position. The arm and pulse counters run on the server alone.
        if (m_9236_().f_46443_) return;

        if (ticksSinceLanded < ARM_TICKS) {
            ticksSinceLanded++;
            return;
        }
        // Starts at 0 and is checked after increment, so the first pulse comes 20 ticks after
        // arming and the last about 100 ticks after landing.
        ticksSincePulse++;
        if (ticksSincePulse >= PULSE_INTERVAL_TICKS) {
            ticksSincePulse = 0;
            pullPulse((ServerLevel) m_9236_());
            pulsesLeft--;
            // Removed on the same tick as the final pulse, so exactly PULSE_COUNT pulses go off.
            if (pulsesLeft <= 0) m_146870_();
        }
    }

    private void pullPulse(ServerLevel level) {
        AABB box = new AABB(
                anchorPos.f_82479_ - RADIUS, anchorPos.f_82480_ - RADIUS, anchorPos.f_82481_ - RADIUS,
                anchorPos.f_82479_ + RADIUS, anchorPos.f_82480_ + RADIUS, anchorPos.f_82481_ + RADIUS);
        LivingEntity thrower = (m_19749_() instanceof LivingEntity le) ? le : null;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != thrower);
        for (LivingEntity target : targets) {
            Vec3 toward = anchorPos.m_82546_(target.m_20182_());
            // Skips targets almost on the anchor, where the direction is unstable.
            if (toward.m_82553_() < 0.6) continue;
            // A flat push of 0.9 with no distance falloff, unlike the quasar pull.
            Vec3 pull = toward.m_82541_().m_82490_(PULL_STRENGTH);
            target.m_20256_(target.m_20184_().m_82549_(pull));
            // Marks the velocity change to be sent to the client, so players are moved too.
            target.f_19864_ = true;
        }
        // A little visual wash so the player can see each pulse go off.
        for (int i = 0; i < 12; i++) {
            // π/6 times i for 12 steps spaces particles 30° apart, a full ring at half the radius.
            double angle = (Math.PI / 6) * i;
            double px = anchorPos.f_82479_ + Math.cos(angle) * RADIUS * 0.5;
            double pz = anchorPos.f_82481_ + Math.sin(angle) * RADIUS * 0.5;
            level.m_8767_(ParticleTypes.f_123772_,
                    px, anchorPos.f_82480_ + 0.3, pz, 1, 0, 0.01, 0, 0);
        }
    }
}
