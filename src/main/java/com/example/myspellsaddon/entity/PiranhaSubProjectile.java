/*
 * Runs each piranha launched by PiranhaGrenadeProjectile through two server-side phases in
 * m_8119_. While unlatched, steerToward blends the velocity toward the target's box centre before
 * the parent tick. Once the piranha is within 0.7 blocks, latch stores its offset from the target
 * and freezes it. While latched, it is placed at the target's position plus that offset every tick
 * and bites on a fixed cadence. On the client only the parent tick runs.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Homing projectile that, once touching the target, latches on and bites
 * every 0.5 s. After the last bite it deals a final burst and disappears.
 */
public class PiranhaSubProjectile extends ThrowableItemProjectile {

    /**
     * Six bites of 6 deal 36 damage before the 7-damage final burst.
     */
    private static final float  BITE_DAMAGE   = 8.0F  * 0.75F;
    private static final int    BITE_INTERVAL_TICKS = 10;              // 0.5 s
    private static final int    BITE_COUNT    = 6;                              // number of bites
    private static final float  FINAL_BURST_DAMAGE = 14.0F * 0.5F;
    private static final double TURN_STRENGTH = 0.2;
    /**
     * Squared so it compares directly with m_20280_ without a square root.
     */
    private static final double LATCH_DISTANCE_SQR = 0.7 * 0.7;

    private LivingEntity homingTarget;
    private boolean latched = false;
    private Vec3 latchOffset = Vec3.f_82478_;
    private int ticksSinceLatch = 0;
    /**
     * Counts down per bite; reaching 0 triggers the burst and removal.
     */
    private int bitesLeft = BITE_COUNT;

    public PiranhaSubProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public PiranhaSubProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.PIRANHA_SUB.get(), level);
        // A null thrower leaves the projectile without an owner.
        if (thrower != null) m_5602_(thrower);
    }

    public void setHomingTarget(LivingEntity t) { this.homingTarget = t; }

    @Override
    protected Item m_7881_() { return ModItems.PIRANHA_GRENADE.get(); }

    @Override
    protected float m_7139_() { return 0F; }

    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        // Also applies while latched: if the target goes away mid-bite, the projectile vanishes
        // and the final burst never happens.
        if (homingTarget == null || !homingTarget.m_6084_()) {
            this.m_146870_();
            return;
        }

        if (!latched) {
            steerToward(homingTarget);
            // The new velocity is set before the parent tick moves the projectile.
            super.m_8119_();

            // Distance is measured after this tick's movement.
            if (m_20280_(homingTarget) <= LATCH_DISTANCE_SQR) {
                latch(homingTarget);
            }
        } else {
            // Stick to target
            this.m_6034_(
                    homingTarget.m_20185_() + latchOffset.f_82479_,
                    homingTarget.m_20186_() + latchOffset.f_82480_,
                    homingTarget.m_20189_() + latchOffset.f_82481_
            );
            this.m_20256_(Vec3.f_82478_);
            // The parent tick is skipped in this branch, so f_19797_ is advanced here by hand.
            this.f_19797_++;
            ticksSinceLatch++;

            // Bites land at latched ticks 10, 20, … 60, so the sixth bite and the burst come 3 s
            // after latching.
            if (ticksSinceLatch % BITE_INTERVAL_TICKS == 0) {
                DamageSource src = m_269291_().m_269425_();
                homingTarget.m_6469_(src, BITE_DAMAGE);
                bitesLeft--;
                if (bitesLeft <= 0) {
                    // Zeroed immediately before the burst, so the second m_6469_ of this tick runs
                    // with homingTarget.f_19802_ at 0.
                    homingTarget.f_19802_ = 0;
                    homingTarget.m_6469_(src, FINAL_BURST_DAMAGE);
                    m_146870_();
                }
            }
        }
    }

    private void latch(LivingEntity target) {
        latched = true;
        // The offset from the target's position keeps the piranha on the same spot on the target
        // as it moves.
        latchOffset = m_20182_().m_82546_(target.m_20182_());
        m_20256_(Vec3.f_82478_);
        f_19794_ = true;   // freeze physics
        m_20242_(true);
    }

    private void steerToward(LivingEntity target) {
        Vec3 desired = target.m_20191_().m_82399_().m_82546_(m_20182_());
        // Skips steering when almost at the centre, to avoid normalizing a near-zero vector.
        if (desired.m_82556_() < 0.01) return;
        Vec3 current = m_20184_();
        // Speed never drops below 0.5 blocks per tick, even from a near-standstill spawn.
        double speed = Math.max(current.m_82553_(), 0.5);
        Vec3 newDir = current.m_82556_() > 0.01 ? current.m_82541_() : desired.m_82541_();
        // An 80/20 blend of current and desired direction. Example: heading +x with the target due
        // +z gives (0.8, 0, 0.2), a turn of about 14° this tick.
        newDir = newDir.m_82490_(1.0 - TURN_STRENGTH).m_82549_(desired.m_82541_().m_82490_(TURN_STRENGTH));
        this.m_20256_(newDir.m_82541_().m_82490_(speed));
    }
}
