/*
 * Turns a thrown charge into a timed mine. The first HitResult passed to m_6532_ records
 * landedPos, zeroes motion and sets f_19794_. From then on m_8119_ skips the parent tick, pins the
 * entity to landedPos and counts ticks. On the server it draws a ring of particles that widens
 * with the fuse, and after FUSE_TICKS it detonates once and calls m_146870_. landedPos acts as the
 * settled flag for all three paths, and hasExploded guards the detonation.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class OverchargeGrenadeProjectile extends ThrowableItemProjectile {
    /**
     * Five seconds at 20 ticks per second, so 100 ticks.
     */
    private static final int   FUSE_TICKS         = 5 * 20;
    private static final float MIN_RADIUS         = 3.0F;        // starting radius
    private static final float MAX_RADIUS         = 6.0F;        // max at exactly full fuse
    /**
     * Flat damage with no falloff: every living entity in the blast box takes the full amount,
     * whatever its distance.
     */
    private static final float FULL_FUSE_DAMAGE   = 30.0F * 6.0F; // 180

    /**
     * Counts only ticks after settling, because m_8119_ returns through the parent tick until
     * landedPos is set.
     */
    private int  ticksAlive   = 0;
    private boolean hasExploded = false;
    private Vec3 landedPos;                // non-null once the projectile has settled

    public OverchargeGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public OverchargeGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.OVERCHARGE_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.OVERCHARGE_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06F;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the first hit records a position; later hits leave landedPos and the frozen state
        // untouched.
        if (landedPos == null) {
            landedPos = m_20182_();
            m_20256_(Vec3.f_82478_);
            f_19794_ = true;   // freeze physics update
        }
    }

    @Override
    public void m_8119_() {
        if (landedPos == null) {
            super.m_8119_();
            return;
        }

        // Re-anchor in case vanilla moved us slightly
        m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);
        ticksAlive++;

        // ticksAlive has already advanced on both sides; only the branch past this check casts to
        // ServerLevel and spawns particles or detonates.
        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();

        spawnGrowthParticles(level);

        // hasExploded keeps the blast body to at most one run for this entity.
        if (ticksAlive >= FUSE_TICKS && !hasExploded) {
            hasExploded = true;
            explode(level);
            m_146870_();
        }
    }


    private float currentRadius() {
        // Progress is clamped to 1, so the radius stops at 6. Example: at tick 50, progress is 0.5
        // and the radius is 3 + 3 × 0.5 = 4.5.
        double fuseProgress = Math.min(1.0, ticksAlive / (double) FUSE_TICKS);
        return (float) (MIN_RADIUS + (MAX_RADIUS - MIN_RADIUS) * fuseProgress);
    }

    private void spawnGrowthParticles(ServerLevel level) {
        // One burst every 5 ticks gives 20 bursts over a 100-tick fuse.
        if (ticksAlive % 5 != 0) return; // every 5 ticks, not every tick
        float r = currentRadius();
        for (int i = 0; i < 6; i++) {
            // Six points 60° apart, with the ring turning 0.1 rad per tick, placed at half the
            // current radius: 1.5 blocks at landing, growing to 3.
            double angle = (Math.PI * 2 / 6) * i + ticksAlive * 0.1;
            double x = landedPos.f_82479_ + Math.cos(angle) * r * 0.5;
            double z = landedPos.f_82481_ + Math.sin(angle) * r * 0.5;
            level.m_8767_(ParticleTypes.f_123797_, x, landedPos.f_82480_ + 0.3, z,
                    1, 0, 0.01, 0, 0);
        }
    }

    private void explode(ServerLevel level) {
        // The damage always uses the full radius, not currentRadius(), since it only fires
        // after the fuse is complete.
        float r = MAX_RADIUS;
        double cx = landedPos.f_82479_;
        double cy = landedPos.f_82480_;
        double cz = landedPos.f_82481_;

        // Block-free explosion (no fire, no terrain damage)
        level.m_255391_(this, cx, cy, cz, 0.0F, false, Level.ExplosionInteraction.NONE);

        // A non-living owner yields a null cause, and the filter below then excludes nothing,
        // since no entity equals null.
        LivingEntity cause = m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource src =
                m_269291_().m_269036_(this, cause);

        // A cube 12 blocks on a side, so a target near a corner (up to about 10.4 blocks from the
        // centre) is still hit.
        AABB box = new AABB(cx - r, cy - r, cz - r, cx + r, cy + r, cz + r);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != cause);
        for (LivingEntity t : targets) {
            // Each target receives FULL_FUSE_DAMAGE (180) from the same source.
            t.m_6469_(src, FULL_FUSE_DAMAGE);
        }
    }
}
