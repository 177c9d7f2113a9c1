/*
 * Turret mob that acts on each tick where f_46443_ is false and it passes m_6084_. Each tick it
 * counts down a lifetime, and every fireIntervalTicks ticks it fires one
 * MagicMissileBoltProjectile at the nearest eligible living entity within SEARCH_RADIUS. The
 * setters change the fire rate and bolt damage after construction.
 */
package com.example.myspellsaddon.entity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SentryMob extends PathfinderMob {

    private static final double SEARCH_RADIUS = 8.0;
    private static final double BOLT_SPEED = 1.2;

    private int fireIntervalTicks = 8;
    private float boltDamage = 6.0f;
    private int lifetimeTicksLeft = 20 * 10;

    private LivingEntity owner;
    private int ticksSinceFire = 0;

    public SentryMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21345_.m_262460_(g -> true);
        this.f_21346_.m_262460_(g -> true);
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    public void setFireIntervalTicks(int ticks) {
        this.fireIntervalTicks = ticks;
    }

    public void setBoltDamage(float damage) {
        this.boltDamage = damage;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || !this.m_6084_()) return;

        // The default of 20 * 10 = 200 ticks counts down once per live tick. When it reaches 0 the
        // mob calls m_146870_, and it does not fire on that tick.
        lifetimeTicksLeft--;
        if (lifetimeTicksLeft <= 0) {
            this.m_146870_();
            return;
        }

        ticksSinceFire++;
        // With the default interval of 8, the first shot comes on the 8th tick and then one every
        // 8 ticks. An interval of 0 or less fires every tick.
        if (ticksSinceFire >= fireIntervalTicks) {
            ticksSinceFire = 0;
            fireAtNearestEnemy();
        }
    }

    private void fireAtNearestEnemy() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        AABB area = this.m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e != owner && e != this && e.m_6084_() && !(e instanceof SentryMob));

        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (LivingEntity e : targets) {
            double d = e.m_20280_(this);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = e;
            }
        }
        if (nearest == null) return;

        // Start the bolt from the drone's own position (chest height) and aim it
        // directly at the target's centre.
        Vec3 from = this.m_20182_().m_82520_(0, this.m_20192_() * 0.8, 0);
        Vec3 dir = nearest.m_20191_().m_82399_().m_82546_(from);
        // An offset below 1e-4 by m_82556_ is skipped rather than normalised.
        if (dir.m_82556_() < 1e-4) return;
        dir = dir.m_82541_();
        this.m_21391_(nearest, 180.0f, 180.0f); // turn to face it

        // The bolt is created with owner rather than this mob. Its velocity is dir scaled by
        // BOLT_SPEED, 1.2.
        MagicMissileBoltProjectile bolt = new MagicMissileBoltProjectile(this.m_9236_(), owner);
        bolt.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        bolt.m_20256_(dir.m_82490_(BOLT_SPEED));
        bolt.setDamage(boltDamage);
        level.m_7967_(bolt);
    }
}
