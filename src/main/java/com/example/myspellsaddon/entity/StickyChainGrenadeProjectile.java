/*
 * A thrown grenade that sticks to the first living entity or block it hits, then after a fuse
 * emits a series of small damaging pulses and removes itself. m_6532_ sets stuck and, for an
 * entity hit, stuckToEntity plus stuckOffset; m_8119_ then stops calling the parent tick and
 * instead carries the grenade along with that entity and runs the pulse timer. ticksAlive is
 * shared by both phases, so flight time counts toward FUSE_TICKS, and pulsesLeft counts down to
 * removal.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class StickyChainGrenadeProjectile extends ThrowableItemProjectile {

    // Micro-explosion stats
    private static final float MICRO_DAMAGE = 3.0F;
    /**
     * Half-extent of the pulse's damage cube: 2.4 blocks across, centered on the grenade.
     */
    private static final float MICRO_RADIUS = 1.2F;

    // Timer config: how long before pulsing starts, and how fast it pulses
    private static final int FUSE_TICKS = 40;         // ticks alive before pulsing starts
    private static final int PULSE_INTERVAL_TICKS = 12; // then one pulse every 0.6 s
    /**
     * If the grenade sticks before the fuse ends, pulses fire at ticksAlive 51, 63, 75, 87 and 99,
     * up to 15 damage per target; if flight already used up the fuse, the first pulse comes 12
     * ticks after sticking.
     */
    private static final int PULSE_COUNT = 5;          // total pulses before self-destruct

    // Sticky state
    private boolean stuck = false;
    private LivingEntity stuckToEntity = null;
    /**
     * Captured at stick time as grenade position minus target position, then re-added to the
     * target's position every tick.
     */
    private Vec3 stuckOffset = Vec3.f_82478_; // offset from entity's feet at time of stick

    // Timer internals
    private int ticksAlive = 0;
    private int pulsesLeft = PULSE_COUNT;
    private int ticksSincePulse = 0;

    public StickyChainGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public StickyChainGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.STICKY_CHAIN_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.STICKY_CHAIN_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05F;
    }

    @Override
    public void m_8119_() {
        if (this.stuck) {
            // Lock position to the entity each tick while stuck
            if (this.stuckToEntity != null && this.stuckToEntity.m_6084_()) {
                double tx = this.stuckToEntity.m_20185_() + this.stuckOffset.f_82479_;
                double ty = this.stuckToEntity.m_20186_() + this.stuckOffset.f_82480_;
                double tz = this.stuckToEntity.m_20189_() + this.stuckOffset.f_82481_;
                this.m_6034_(tx, ty, tz);
            }
            this.m_20256_(Vec3.f_82478_);
            // The parent tick is skipped while stuck, so f_19797_ is advanced here by hand.
            ++this.f_19797_;
            ++this.ticksAlive;

            if (this.m_9236_().f_46443_) return;

            ServerLevel level = (ServerLevel) this.m_9236_();

            // Waiting for fuse to burn
            if (this.ticksAlive < FUSE_TICKS) return;

            ++this.ticksSincePulse;
            if (this.ticksSincePulse >= PULSE_INTERVAL_TICKS) {
                this.ticksSincePulse = 0;
                this.pulse(level);
                --this.pulsesLeft;
                if (this.pulsesLeft <= 0) {
                    this.m_146870_();
                }
            }
        } else {
            super.m_8119_();
            // In-flight time also counts toward the fuse
            ++this.ticksAlive;
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Only the first server-side hit counts, so the client never sets stuck; the parent
        // m_6532_ is not called here.
        if (this.m_9236_().f_46443_ || this.stuck) return;

        // A hit on an entity that is not a LivingEntity matches neither branch, so the grenade
        // keeps flying.
        if (result instanceof EntityHitResult entityResult && entityResult.m_82443_() instanceof LivingEntity target) {
            this.stuck = true;
            this.stuckToEntity = target;
            // Record where on the entity we stuck so we can keep riding with them
            this.stuckOffset = this.m_20182_().m_82546_(target.m_20182_());
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            this.m_20242_(true); // no gravity — stay exactly where we land
        } else if (result instanceof BlockHitResult) {
            this.stuck = true;
            this.stuckToEntity = null;
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            this.m_20242_(true);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Intercepted in m_6532_ — do nothing here
    }

    private void pulse(ServerLevel level) {
        double ex = this.m_20185_(), ey = this.m_20186_(), ez = this.m_20189_();
        // Zero radius, no fire and ExplosionInteraction.NONE: this call supplies only the effect,
        // and damage comes from the box scan below.
        level.m_255391_(this, ex, ey, ez, 0.0F, false, Level.ExplosionInteraction.NONE);

        // Tiny spark effect for each pulse
        for (int i = 0; i < 5; ++i) {
            // Sparks land within 0.3 blocks of the grenade on each axis.
            double rx = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
            double ry = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
            double rz = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
            level.m_8767_(ParticleTypes.f_123813_, ex + rx, ey + ry, ez + rz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        LivingEntity shooter = (this.m_19749_() instanceof LivingEntity s) ? s : null;
        DamageSource ds = this.m_269291_().m_269036_(this, shooter);

        AABB box = new AABB(ex - MICRO_RADIUS, ey - MICRO_RADIUS, ez - MICRO_RADIUS,
                            ex + MICRO_RADIUS, ey + MICRO_RADIUS, ez + MICRO_RADIUS);
        // The entity the grenade is stuck to is inside the box and is hit too, unless it is the
        // thrower.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != shooter);
        for (LivingEntity t : targets) {
            t.m_6469_(ds, MICRO_DAMAGE);
        }
    }
}
