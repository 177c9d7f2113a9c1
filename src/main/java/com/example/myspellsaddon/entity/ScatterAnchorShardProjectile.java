package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ScatterAnchorShardProjectile extends ThrowableItemProjectile {

    /** Damage dealt to the stuck target when the yank completes. */
    private static final float DAMAGE = 40.0f;
    private static final int YANK_TICKS = 50;
    /** Per-tick blend of the shard's heading toward its target. */
    private static final double TURN_STRENGTH = 0.14;

    /** Assigned before spawn; shard stores this to yank the target toward later. */
    private Vec3 rallyPoint;
    /** The entity this shard is launched at. Null if there were not enough targets for every shard. */
    private LivingEntity homingTarget;
    /**
     * Set only by stick(); stays null if the shard never touches a living entity, and then the
     * yank does nothing.
     */
    private LivingEntity stuckTo;
    private Vec3 stuckOffset = Vec3.f_82478_;
    /**
     * Counts both in flight and while stuck, so the yank comes 50 ticks after spawn, not 50 after
     * sticking.
     */
    private int ticksAlive = 0;
    private boolean stuck = false;
    private boolean hasYanked = false;

    public ScatterAnchorShardProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ScatterAnchorShardProjectile(Level level, LivingEntity shooter) {
        // The owner is set only when a shooter exists, since the grenade passes null when its
        // owner is not a living entity.
        super(ModEntities.SCATTER_ANCHOR_SHARD.get(), level);
        if (shooter != null) {
            this.m_5602_(shooter);
        }
    }

    public void setRallyPoint(Vec3 rallyPoint) {
        this.rallyPoint = rallyPoint;
    }

    public void setHomingTarget(LivingEntity target) {
        this.homingTarget = target;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SCATTER_ANCHOR_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.02f;
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Once stuck, later hits are ignored so the shard cannot move to a second entity.
        if (this.m_9236_().f_46443_ || stuck) return;
        if (result instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living) {
            stick(living);
        }
    }

    // Disable the projectile's own impact damage so it only sticks - damage is kept for the yank.
    @Override
    protected void m_5790_(EntityHitResult result) {}

    private void stick(LivingEntity target) {
        stuck = true;
        stuckTo = target;
        // The offset is kept so the shard rides the same spot on the target as it moves.
        stuckOffset = this.m_20182_().m_82546_(target.m_20182_());
        this.m_20256_(Vec3.f_82478_);
        // No-physics plus no-gravity stop the shard from colliding or falling while it follows the
        // target.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        if (!stuck) {
            // Server-side only: steer toward the locked target, then let physics carry the shard.
            if (!this.m_9236_().f_46443_ && homingTarget != null && homingTarget.m_6084_()) {
                steerToward(homingTarget);
                // Proximity fallback: count close proximity as a hit so fast/randomised motion
                // can't slingshot a shard past its target forever.
                if (this.m_20280_(homingTarget) < 1.0) {
                    stick(homingTarget);
                }
            }
            super.m_8119_();
            ticksAlive++;
        } else {
            if (stuckTo != null && stuckTo.m_6084_()) {
                this.m_6034_(
                    stuckTo.m_20185_() + stuckOffset.f_82479_,
                    stuckTo.m_20186_() + stuckOffset.f_82480_,
                    stuckTo.m_20189_() + stuckOffset.f_82481_
                );
            }
            // The parent tick is skipped while stuck, so the base tick counter is advanced by
            // hand.
            this.f_19797_++;
            ticksAlive++;
        }

        // Fires once on the server at 50 ticks whether or not the shard stuck; it is then
        // discarded either way.
        if (!this.m_9236_().f_46443_ && ticksAlive >= YANK_TICKS && !hasYanked) {
            hasYanked = true;
            yank((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    /**
     * Blend this tick's heading a small fraction of the way toward the target
     * while keeping the shard's speed (at least 0.4), so only the direction
     * bends over time.
     */
    private void steerToward(LivingEntity target) {
        Vec3 toCenter = target.m_20191_().m_82399_().m_82546_(this.m_20182_());
        if (toCenter.m_82556_() < 0.01) return; // already on top of it; skip this tick rather than turn on noise

        Vec3 current = this.m_20184_();
        // The 0.4 floor means a slowed shard is sped back up, so the speed test below is always
        // true.
        double speed = Math.max(current.m_82553_(), 0.4);
        Vec3 heading = speed > 0.01 ? current.m_82541_() : toCenter.m_82541_();
        // Example: 0.86 of current heading plus 0.14 toward the target, normalised, bends the path
        // a little each tick.
        Vec3 blended = heading.m_82490_(1.0 - TURN_STRENGTH)
                .m_82549_(toCenter.m_82541_().m_82490_(TURN_STRENGTH))
                .m_82541_();
        this.m_20256_(blended.m_82490_(speed));
    }

    private void yank(ServerLevel level) {
        // Does nothing if the shard never stuck, the target died, or no rally point was set.
        if (stuckTo == null || !stuckTo.m_6084_() || rallyPoint == null) return;
        // The teleport happens before the damage, so the hit lands at the rally point.
        stuckTo.m_6021_(rallyPoint.f_82479_, rallyPoint.f_82480_, rallyPoint.f_82481_);
        DamageSource source = this.m_269291_().m_269425_();
        stuckTo.m_6469_(source, DAMAGE);
    }
}
