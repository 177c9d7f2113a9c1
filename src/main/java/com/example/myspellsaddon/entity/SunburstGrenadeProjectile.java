/*
 * A thrown grenade that lands, arms, and then sends out four pulses. Each pulse draws a particle
 * ring, heals the owner and players, and damages entities of one MobType. m_6532_ records
 * landedPos on the first hit and flips ticksSinceLanded from -1 to 0. m_8119_ then pins the
 * grenade there on every call. When f_46443_ is false, it first counts ARM_TICKS and then counts
 * PULSE_INTERVAL_TICKS between calls to pulse, and removes the grenade after the last pulse.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SunburstGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Ten server calls pass after landing before pulse counting begins.
     */
    private static final int   ARM_TICKS     = 10;  // 0.5s arming delay after landing
    private static final int   PULSE_INTERVAL_TICKS = 20; // 1s between pulses
    private static final int   PULSE_COUNT   = 4;
    private static final float RADIUS        = 5.0f;
    private static final float HEAL_AMOUNT   = 4.0f; // +2 hearts
    private static final float UNDEAD_DAMAGE = 10.0f; // 5 hearts

    /**
     * Only used as a landed flag (-1 or 0), never incremented.
     */
    private int ticksSinceLanded = -1;
    private int ticksSinceArm    = 0;
    private int ticksSincePulse  = 0;
    private int pulsesLeft       = PULSE_COUNT;
    private Vec3 landedPos;

    // ── Constructors ────────────────────────────────────────────────────────────

    public SunburstGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SunburstGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.SUNBURST_GRENADE.get(), owner, level);
    }

    // ── Item & gravity ────────────────────────────────────────────────────────────

    @Override
    protected Item m_7881_() {
        return ModItems.SUNBURST_GRENADE.get();
    }

    @Override
    protected float m_7139_() { return 0.05F; }

    // ── Landing ──────────────────────────────────────────────────────────────────

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the first hit records landedPos; later hits still run the parent handler.
        if (ticksSinceLanded < 0) {
            ticksSinceLanded = 0;
            landedPos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    // ── Tick loop ────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }

        this.m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);
        // The position is pinned on both sides, but the counters and pulses advance only when
        // f_46443_ is false.
        if (this.m_9236_().f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) this.m_9236_();

        if (ticksSinceArm < ARM_TICKS) {
            ticksSinceArm++;
            return;
        }

        // Tracing from landing: calls 1 to 10 arm, call 30 fires the first pulse, and later pulses
        // follow every 20 calls. The fourth pulse lands on call 90 and removes the grenade.
        ticksSincePulse++;
        if (ticksSincePulse >= PULSE_INTERVAL_TICKS) {
            ticksSincePulse = 0;
            pulse(serverLevel);
            pulsesLeft--;
            if (pulsesLeft <= 0) {
                this.m_146870_();
            }
        }
    }

    // ── Pulse ────────────────────────────────────────────────────────────────────

    private void pulse(ServerLevel serverLevel) {
        double x = landedPos.f_82479_, y = landedPos.f_82480_, z = landedPos.f_82481_;

        // Particle ring
        for (int i = 0; i < 24; i++) {
            // 24 points 15 degrees apart, placed on a ring of radius 4.5 (0.9 × RADIUS) just above
            // the landing height.
            double angle = 2 * Math.PI / 24 * i;
            serverLevel.m_8767_(
                    ParticleTypes.f_123810_,
                    x + Math.cos(angle) * RADIUS * 0.9, y + 0.2, z + Math.sin(angle) * RADIUS * 0.9,
                    1, 0, 0.05, 0, 0
            );
        }

        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

        // The area is a cube 10 blocks wide, so entities in its corners, up to about 8.7 blocks
        // from the centre, are affected.
        AABB area = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        for (LivingEntity entity : serverLevel.m_6443_(LivingEntity.class, area,
                LivingEntity::m_6084_)) {

            // The owner check runs first, so an owner of the matching MobType is healed, not
            // damaged. Every Player is healed, not only the owner.
            if (entity == owner || entity instanceof Player) {
                entity.m_5634_(HEAL_AMOUNT);
            } else if (entity.m_6336_() == MobType.f_21641_) {
                entity.m_6469_(this.m_269291_().m_269425_(), UNDEAD_DAMAGE);
            }
        }
    }
}
