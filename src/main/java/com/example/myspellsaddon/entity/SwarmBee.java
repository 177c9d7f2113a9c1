/*
 * A Bee subclass, with its goal selectors cleared through m_262460_, that homes on a single target
 * given from outside. It stings that target on close contact, with damage that grows with a
 * stacking STUNG effect. m_8119_ runs the parent logic, then, when f_46443_ is false, advances
 * both counters, removes the bee on expiry or when the target is lost, and calls steerToward and
 * sting. setHomingTarget must be called before the bee's first server-side call, or the null
 * target removes it at once.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SwarmBee extends Bee {

    private static final int    LIFETIME_TICKS      = 100;  // 5 seconds
    private static final int    STING_INTERVAL_TICKS = 20;  // 1 second between stings
    private static final float  BASE_STING_DAMAGE   = 3.0f;
    private static final float  DAMAGE_PER_STACK    = 2.0f;
    private static final int    MAX_STACKS          = 10;
    private static final int    STUNG_DURATION_TICKS = 60;  // 3 seconds per sting
    private static final double TURN_STRENGTH       = 0.25; // How sharply it turns toward the target
    private static final double STING_DISTANCE_SQR  = 0.8 * 0.8;
    private static final double FLIGHT_SPEED        = 0.5;

    private LivingEntity owner;
    private LivingEntity homingTarget;
    private int ticksAlive = 0;
    /**
     * Because it starts at 20 and is incremented before the check, the first close contact can
     * sting at once.
     */
    private int ticksSinceSting = STING_INTERVAL_TICKS; // can sting immediately

    public SwarmBee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
        // Completely disable all vanilla goals
        this.f_21345_.m_262460_(g -> true);
        this.f_21346_.m_262460_(g -> true);
        this.m_20242_(true);
    }

    public void setOwner(LivingEntity owner)             { this.owner = owner; }
    public void setHomingTarget(LivingEntity t)          { this.homingTarget = t; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;

        ticksAlive++;
        ticksSinceSting++;

        // Expire if too old or no valid target
        if (homingTarget == null || !homingTarget.m_6084_() || ticksAlive >= LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        steerToward(homingTarget);

        // Sting on close contact
        if (this.m_20280_(homingTarget) <= STING_DISTANCE_SQR && ticksSinceSting >= STING_INTERVAL_TICKS) {
            ticksSinceSting = 0;
            sting(homingTarget);
        }
    }

    // ── Homing ───────────────────────────────────────────────────────────────────

    private void steerToward(LivingEntity target) {
        // Aims at the middle of the target's bounding box rather than its feet position.
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 toTarget = targetCenter.m_82546_(this.m_20182_());
        // Within 0.1 blocks of that point (squared length under 0.01), velocity is left unchanged.
        if (toTarget.m_82556_() < 0.01) return;

        Vec3 currentVel = this.m_20184_();
        // Speed never drops below 0.5, but a faster current velocity is kept.
        double speed = Math.max(currentVel.m_82553_(), FLIGHT_SPEED);

        Vec3 dirToTarget = toTarget.m_82541_();
        Vec3 currentDir = currentVel.m_82556_() > 0.01 ? currentVel.m_82541_() : dirToTarget;

        // Blend current direction with direction to target
        Vec3 newDir = currentDir.m_82490_(1.0 - TURN_STRENGTH).m_82549_(dirToTarget.m_82490_(TURN_STRENGTH)).m_82541_();
        this.m_20256_(newDir.m_82490_(speed));
        this.m_21391_(target, 30F, 30F);
    }

    // ── Sting ────────────────────────────────────────────────────────────────────

    private void sting(LivingEntity target) {
        MobEffectInstance existing = target.m_21124_(ModMobEffects.STUNG.get());
        // stackIndex is one more than the existing effect's m_19564_ value, or 0 when the target
        // has no STUNG effect.
        int stackIndex = existing != null ? existing.m_19564_() + 1 : 0;

        // Damage is 3 + 2 × stackIndex: 3 on a fresh target, then 5, 7 and so on.
        float damage = BASE_STING_DAMAGE + DAMAGE_PER_STACK * stackIndex;
        target.m_6469_(this.m_269291_().m_269425_(), damage);

        // The value stored in the new effect is stackIndex, capped at 9. Once the cap is reached,
        // each sting deals 3 + 2 × 10 = 23.
        int newStack = Math.min(stackIndex + 1, MAX_STACKS);
        target.m_7292_(new MobEffectInstance(ModMobEffects.STUNG.get(), STUNG_DURATION_TICKS, newStack - 1, false, true));
    }
}
