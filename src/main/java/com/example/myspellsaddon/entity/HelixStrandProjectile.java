package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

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
 * One strand of the helix: while following its parent grenade it has no collision and is
 * positioned by the grenade every tick. Once released it homes on the nearest living entity
 * for at most 4 seconds and deals its damage on contact; hitting a block ends it.
 */
public class HelixStrandProjectile extends ThrowableItemProjectile {
    private static final float DAMAGE = 25.0f;
    private static final int HOMING_LIFETIME_TICKS = 80;
    private static final double TURN_STRENGTH = 0.3;
    private static final double HOMING_SPEED = 1.0;
    private static final double SEARCH_RADIUS = 16.0;

    /**
     * Starts true so a fresh strand ignores collisions and damage until unravel is called.
     */
    private boolean following = true;
    private int homingTicks = 0;
    private LivingEntity homingTarget;

    public HelixStrandProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public HelixStrandProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.HELIX_STRAND.get(), level);
        if (thrower != null) {
            m_5602_(thrower);
        }
        // Without this the braided strands would collide with the grenade and with each other.
        this.f_19794_ = true; // no collision while braiding
    }

    /** Snaps this strand onto its spot in the helix while it is still following the grenade. */
    public void followTo(Vec3 position) {
        // After unravel the grenade's position updates are ignored, so late calls cannot drag the
        // strand back.
        if (following) {
            m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        }
    }

    /** Breaks off the helix: from here on the strand homes on the nearest enemy. */
    public void unravel() {
        following = false;
        this.f_19794_ = false;

        // The search box is a cube reaching 16 blocks from the strand's bounds, not a sphere.
        AABB search = m_20191_().m_82400_(SEARCH_RADIUS);
        LivingEntity thrower = m_19749_() instanceof LivingEntity living ? living : null;
        List<LivingEntity> candidates = m_9236_().m_6443_(LivingEntity.class, search,
                e -> e != thrower && e.m_6084_());

        LivingEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double distSq = candidate.m_20280_(this);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }
        // The target is chosen once here; a strand never retargets if it dies.
        this.homingTarget = best;

        // Give it a little nudge forward so it flies instead of hanging in place
        Vec3 kick = homingTarget != null
                ? homingTarget.m_20191_().m_82399_().m_82546_(m_20182_()).m_82541_()
                : new Vec3(0, 0, 1);
        m_20256_(kick.m_82490_(HOMING_SPEED));
    }

    @Override
    protected Item m_7881_() {
        return ModItems.HELIX_STORM_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        super.m_5790_(hitResult);
        // Only released strands on the server deal damage, so a strand touching something
        // mid-braid is harmless.
        if (!following && !m_9236_().f_46443_ && hitResult.m_82443_() instanceof LivingEntity target) {
            LivingEntity thrower = m_19749_() instanceof LivingEntity living ? living : null;
            target.m_6469_(m_269291_().m_269104_(this, thrower), DAMAGE);
            m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Entity hits are left to the entity handler so a living hit is not discarded before
        // damage applies.
        if (!following && !m_9236_().f_46443_ && !(hitResult instanceof EntityHitResult)) {
            // Hit a block while homing: fizzle out, no damage
            m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        if (following) {
            // Position is driven entirely by the parent grenade; just count time (no homing)
            this.f_19797_++;
            return;
        }

        this.homingTicks++;
        // 80 ticks is 4 seconds of homing after release, not counted from spawn.
        if (homingTicks >= HOMING_LIFETIME_TICKS) {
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
        // Speed is held at no less than 0.6, so a slowed strand picks back up while steering.
        double currentSpeed = Math.max(currentVel.m_82553_(), HOMING_SPEED * 0.6);
        Vec3 dirToTarget = toTarget.m_82541_();
        // 70 percent current heading plus 30 percent toward target; a near-stopped strand points
        // straight at the target.
        Vec3 blended = currentVel.m_82556_() > 0.01
                ? currentVel.m_82541_().m_82490_(1 - TURN_STRENGTH).m_82549_(dirToTarget.m_82490_(TURN_STRENGTH))
                : dirToTarget;
        m_20256_(blended.m_82541_().m_82490_(currentSpeed));
    }
}
