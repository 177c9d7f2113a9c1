/*
 * Extends the impact projectile with steering. Each server tick it counts its lifetime, and if it
 * has no living target it picks the nearest living non-owner in a box grown 16 blocks around its
 * own. It then blends its velocity toward that target's center before the parent tick moves it.
 * When lifetimeTicks runs out it calls onImpact where it is and removes itself. presetTarget
 * supplies a target so the first search is skipped while that target is alive.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CraftedHomingProjectile extends CraftedImpactProjectile {
    private static final double SEARCH_RADIUS = 16.0;

    private float turnStrength = 0.3f;
    private int lifetimeTicks = 100;
    private int ticksAlive = 0;
    protected LivingEntity homingTarget;

    public CraftedHomingProjectile(EntityType<? extends CraftedImpactProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedHomingProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_HOMING.get(), level, shooter);
    }

    @Override
    public void configure(ParamValues values) {
        super.configure(values);
        this.turnStrength = values.getFloat("turnStrength", 0.3f);
        // Floored at 1, so the lifetime check always ends the missile eventually.
        this.lifetimeTicks = Math.max(1, values.getInt("homingLifetimeTicks", 100));
    }

    @Override
    protected float m_7139_() {
        // No gravity, so only the steering changes its course.
        return 0.0f;
    }

    public void presetTarget(LivingEntity target) {
        this.homingTarget = target;
    }

    @Override
    public void m_8119_() {
        // Clients only run the parent tick; steering and the lifetime count are server-side.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        ticksAlive++;
        // With the default of 100, the missile bursts in place on its 100th server tick even if it
        // never hit anything.
        if (ticksAlive >= lifetimeTicks) {
            onImpact((ServerLevel) m_9236_());
            m_146870_();
            return;
        }

        // A missing or dead target is replaced. If none is found, the search repeats every tick.
        if (homingTarget == null || !homingTarget.m_6084_()) {
            homingTarget = findNearestEnemy();
        }
        if (homingTarget != null) {
            steerToward(homingTarget);
        }

        super.m_8119_();
    }

    private LivingEntity findNearestEnemy() {
        LivingEntity owner = m_19749_() instanceof LivingEntity ? (LivingEntity) m_19749_() : null;
        AABB aabb = m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> candidates = m_9236_().m_6443_(LivingEntity.class, aabb,
                e -> e != owner && e.m_6084_());
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            // Squared distances keep the ordering without a square root. Ties keep the first
            // candidate found.
            double d = candidate.m_20280_(this);
            if (d < bestDist) {
                bestDist = d;
                best = candidate;
            }
        }
        return best;
    }

    private void steerToward(LivingEntity target) {
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 toTarget = targetCenter.m_82546_(m_20182_());
        // Within 0.1 blocks of the center (squared length below 0.01) it skips steering, avoiding
        // normalizing a near-zero vector.
        if (toTarget.m_82556_() < 0.01) {
            return;
        }

        Vec3 velocity = m_20184_();
        // Speed is at least 0.6, so a slowed missile is sped back up while it steers.
        double speed = Math.max(velocity.m_82553_(), 0.6);
        Vec3 desired = toTarget.m_82541_();
        Vec3 currentDir = velocity.m_82556_() > 0.01 ? velocity.m_82541_() : desired;
        // Blends 70% of the current heading with 30% of the desired one at the default strength.
        // For a target at a right angle, that turns about atan(0.3/0.7), roughly 23° per tick. A
        // strength of 1 snaps straight to the target and 0 never turns.
        Vec3 blended = currentDir.m_82490_(1.0 - turnStrength)
                .m_82549_(desired.m_82490_(turnStrength))
                .m_82541_();
        m_20256_(blended.m_82490_(speed));
    }
}
