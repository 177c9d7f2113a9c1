/*
 * Implements a thrown grenade that, once it lands, pins itself at the landing point, drags nearby
 * living entities toward that point on each server-side update, and then explodes. The hit handler
 * m_6532_ records anchorPos and starts ticksSinceLanded at 0. The per-tick m_8119_ then sees a
 * non-negative counter, re-pins the grenade to the anchor, and runs the pull and the particle
 * ring. After PULL_DURATION_TICKS it calls explode and removes the entity. anchorPos must be set
 * before any landed tick reads it, which the shared counter ensures.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModParticles;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Quasar grenade — stationary vacuum. On landing it holds position for {@link
 * #PULL_DURATION_TICKS}, dragging every living entity within {@link #PULL_RADIUS} toward the
 * anchor each tick, then detonates for {@link #DAMAGE} in {@link #EXPLOSION_RADIUS}.
 */
public class QuasarGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Flat damage given to each target inside the explosion cube; it is not scaled by distance.
     */
    private static final float DAMAGE = 28.0f;
    private static final float EXPLOSION_RADIUS = 5.0f;
    private static final double PULL_RADIUS = 8.0;
    /**
     * The counter starts at 0 and pulling runs on counts 0 through 45, with detonation on count
     * 45, so there are 46 server-side pull passes in total.
     */
    private static final int PULL_DURATION_TICKS = 45;
    private static final double PULL_STRENGTH = 0.18;

    /**
     * -1 means still in flight, and any value of 0 or more sends m_8119_ down the anchored branch.
     */
    private int ticksSinceLanded = -1;
    private boolean hasExploded = false;
    private Vec3 anchorPos = null;

    public QuasarGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public QuasarGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.QUASAR_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.QUASAR_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
    }

    /**
     * Lock in the landing spot immediately and kill motion, so {@link #m_8119_()} can hold the
     * grenade perfectly still while the pull builds.
     */
    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Only the first server-side hit records the anchor; the ticksSinceLanded guard stops
        // later hits from moving it or restarting the countdown.
        if (!m_9236_().f_46443_ && ticksSinceLanded < 0) {
            ticksSinceLanded = 0;
            anchorPos = m_20182_();
            m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    // No direct-hit effect; the pull and the detonation handle all damage.
    @Override
    protected void m_5790_(EntityHitResult r) {
    }

    @Override
    public void m_8119_() {
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }
        // Velocity is cleared and position reset to the anchor on every landed call, so nothing
        // can drift the grenade during the pull.
        m_20256_(Vec3.f_82478_);
        m_6034_(anchorPos.f_82479_, anchorPos.f_82480_, anchorPos.f_82481_);
        if (!m_9236_().f_46443_) {
            ServerLevel level = (ServerLevel) m_9236_();

            pullNearbyEntities(level);
            spawnVortexParticles(level);

            // hasExploded guards against a second detonation if this branch runs again before
            // removal takes effect.
            if (ticksSinceLanded >= PULL_DURATION_TICKS && !hasExploded) {
                hasExploded = true;
                explode(level);
                m_146870_();
            }
        }
        ticksSinceLanded++;
    }

    /** Tugs every living entity within {@link #PULL_RADIUS} toward the anchor, stronger up close. */
    private void pullNearbyEntities(ServerLevel level) {
        AABB box = new AABB(
                anchorPos.f_82479_ - PULL_RADIUS, anchorPos.f_82480_ - PULL_RADIUS, anchorPos.f_82481_ - PULL_RADIUS,
                anchorPos.f_82479_ + PULL_RADIUS, anchorPos.f_82480_ + PULL_RADIUS, anchorPos.f_82481_ + PULL_RADIUS);
        net.minecraft.world.entity.Entity shooter = m_19749_();
        // The owner is excluded; with no owner the filter compares against null and excludes
        // nothing.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != shooter);
        for (LivingEntity target : targets) {
            Vec3 toward = anchorPos.m_82546_(target.m_20182_());
            double dist = toward.m_82553_();
            // Entities within 0.6 of the anchor are skipped, which also avoids normalizing a
            // near-zero vector.
            if (dist < 0.6) continue;
            // Falloff is 1 at the anchor and 0 at PULL_RADIUS or beyond, and entities in the
            // cube's corners past 8 still get the 0.4 floor. Example: dist 4 gives falloff 0.5 and
            // a pull of 0.18 × 0.9 = 0.162, while dist 8 or more gives 0.18 × 0.4 = 0.072.
            double falloff = 1.0 - Math.min(1.0, dist / PULL_RADIUS);
            Vec3 pull = toward.m_82541_().m_82490_(PULL_STRENGTH * (0.4 + falloff));
            // The pull is added to the existing velocity, so it accumulates over successive ticks;
            // f_19864_ is set after each change.
            target.m_20256_(target.m_20184_().m_82549_(pull));
            target.f_19864_ = true;
        }
    }

    /** A tightening ring of abyssal shroud particles around the anchor that shrinks as the charge matures. */
    private void spawnVortexParticles(ServerLevel level) {
        // The ring radius shrinks linearly from 4.3 at count 0 to 0.3 at count 45; for example it
        // is 2.3 halfway, at count 22.5.
        double ringRadius = (EXPLOSION_RADIUS * 0.8) * (1.0 - ((double) ticksSinceLanded / PULL_DURATION_TICKS)) + 0.3;
        int particles = 3;
        for (int i = 0; i < particles; i++) {
            // Three particles sit 2π/3 apart and are rotated by 0.4 radians per unit of the
            // level's m_46467_ value, which makes the ring spin.
            double angle = (level.m_46467_() * 0.4) + (i * (Math.PI * 2 / particles));
            double px = anchorPos.f_82479_ + Math.cos(angle) * ringRadius;
            double pz = anchorPos.f_82481_ + Math.sin(angle) * ringRadius;
            level.m_8767_(ModParticles.ABYSSAL_SHROUD.get(), px, anchorPos.f_82480_ + 0.3, pz, 1, 0.0, 0.01, 0.0, 0.0);
        }
    }

    /** Detonate: a block-safe explosion plus {@link #DAMAGE} burst to everyone in {@link #EXPLOSION_RADIUS}. */
    private void explode(ServerLevel level) {
        double ex = anchorPos.f_82479_;
        double ey = anchorPos.f_82480_;
        double ez = anchorPos.f_82481_;
        // The level explosion uses ExplosionInteraction.NONE; the per-target DAMAGE below is
        // applied separately from it.
        level.m_255391_(this, ex, ey, ez, EXPLOSION_RADIUS, false, Level.ExplosionInteraction.NONE);

        LivingEntity thrower = (m_19749_() instanceof LivingEntity le) ? le : null;
        DamageSource source = m_269291_().m_269036_(this, thrower);
        AABB death = new AABB(ex - EXPLOSION_RADIUS, ey - EXPLOSION_RADIUS, ez - EXPLOSION_RADIUS,
                ex + EXPLOSION_RADIUS, ey + EXPLOSION_RADIUS, ez + EXPLOSION_RADIUS);
        net.minecraft.world.entity.Entity shooter = m_19749_();
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class, death, e -> e != shooter);
        for (LivingEntity target : hit) {
            target.f_19802_ = 0;
            target.m_6469_(source, DAMAGE);
        }
    }
}
