/*
 * Server-side, each tick counts the seed's age and removes it at LIFETIME_TICKS. Otherwise it
 * turns the velocity 30% toward the bounding-box centre of homingTarget before the base tick runs.
 * Steering happens only if the spawning code calls setHomingTarget with a living target. Damage
 * uses m_269104_ with the seed and its thrower.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Seed that steers toward its set target. On hitting a living entity it deals its damage,
 * then fizzles out and despawns. On any non-entity impact it also despawns. If it
 * has not hit anything within 4 seconds it despawns on its own.
 */
public class HomingSeedProjectile extends ThrowableItemProjectile {
    private static final float DAMAGE = 5.0f;
    private static final int LIFETIME_TICKS = 80; // 4 seconds
    private static final double TURN_STRENGTH = 0.3;

    /**
     * Stays null unless setHomingTarget is called; a null or dead target leaves the seed flying on
     * its current velocity.
     */
    private LivingEntity homingTarget;
    private int ticksAlive = 0;

    public HomingSeedProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public HomingSeedProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.HOMING_SEED.get(), level);
        if (thrower != null) {
            m_5602_(thrower);
        }
    }

    public void setHomingTarget(LivingEntity target) {
        this.homingTarget = target;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.MAGIC_MISSILE_BOLT.get();
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        super.m_5790_(hitResult);
        // A hit on a non-living entity falls through without removal, and m_6532_ skips entity
        // hits too, so the seed keeps flying.
        if (!m_9236_().f_46443_ && hitResult.m_82443_() instanceof LivingEntity target) {
            LivingEntity thrower = m_19749_() instanceof LivingEntity living ? living : null;
            target.m_6469_(m_269291_().m_269104_(this, thrower), DAMAGE);
            m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        if (!m_9236_().f_46443_ && !(hitResult instanceof EntityHitResult)) {
            m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        // The client only runs the base tick, so lifetime and steering are decided solely on the
        // server side.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        ticksAlive++;
        // The check follows the increment, so the seed is removed on its 80th server tick without
        // moving that tick.
        if (ticksAlive >= LIFETIME_TICKS) {
            m_146870_();
            return;
        }

        if (homingTarget != null && homingTarget.m_6084_()) {
            steerToward(homingTarget);
        }

        super.m_8119_();
    }

    private void steerToward(LivingEntity target) {
        Vec3 currentPos = m_20182_();
        Vec3 targetPos = target.m_20191_().m_82399_();
        Vec3 toTarget = targetPos.m_82546_(currentPos);
        if (toTarget.m_82556_() < 0.01) {
            return;
        }

        Vec3 currentVel = m_20184_();
        // Speed has a floor of 0.6, so a slow seed is sped up: a velocity of length 0.2 is
        // rescaled to 0.6 along the blended heading.
        double currentSpeed = Math.max(currentVel.m_82553_(), 0.6);
        Vec3 dirToTarget = toTarget.m_82541_();
        // With near-zero velocity there is no heading to blend, so the seed points straight at the
        // target.
        Vec3 blended = currentVel.m_82556_() > 0.01
                ? currentVel.m_82541_().m_82490_(1 - TURN_STRENGTH).m_82549_(dirToTarget.m_82490_(TURN_STRENGTH))
                : dirToTarget;
        m_20256_(blended.m_82541_().m_82490_(currentSpeed));
    }
}
