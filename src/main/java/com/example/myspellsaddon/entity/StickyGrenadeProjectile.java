/*
 * A thrown grenade that flies until its hit handler fires, then latches onto the living entity or
 * block it hit and detonates after a fuse. m_6532_ sets the stuck state through attachToEntity or
 * attachToBlock. From then on m_8119_ stops calling the parent's m_8119_, re-anchors the grenade
 * on the stuck entity using the saved offset, and keeps counting ticksAlive toward fuseTicks. When
 * the fuse runs out and the level's f_46443_ flag is false, explode calls m_255391_ and then
 * separately damages the living entities in a cube around the grenade. The setters only matter if
 * called before the fuse is reached.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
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

public class StickyGrenadeProjectile extends ThrowableItemProjectile {

    private float damage = 15f;
    private float explosionRadius = 3f;
    /**
     * Counted from the first call to m_8119_, not from sticking, so a grenade still airborne after
     * 50 calls detonates wherever it is.
     */
    private int   fuseTicks      = 50;
    private int   ticksAlive     = 0;
    /**
     * Guards explode so it runs at most once per instance, even if m_8119_ is called again after
     * the fuse is reached.
     */
    private boolean hasExploded  = false;

    // Sticky state
    private boolean stuck = false;
    /**
     * Null while stuck means the grenade hit a block, so m_8119_ leaves its position alone.
     */
    private LivingEntity stuckToEntity = null;
    /**
     * Holds the grenade position minus the target position at impact; e.g. grenade (10, 65, 5) and
     * target (9, 64, 5) give (1, 1, 0), which is re-added to the target position on every call.
     */
    private Vec3 stuckOffset = Vec3.f_82478_;

    // ── Constructors ────────────────────────────────────────────────────────────

    public StickyGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public StickyGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.STICKY_GRENADE.get(), owner, level);
    }

    // ── Configurable effect values ───────────────────────────────────────────────

    public void setDamage(float damage)          { this.damage = damage; }
    public void setExplosionRadius(float radius) { this.explosionRadius = radius; }
    public void setFuseTicks(int ticks)          { this.fuseTicks = ticks; }

    // ── Item & gravity ────────────────────────────────────────────────────────────

    @Override
    protected Item m_7881_() {
        return ModItems.STICKY_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05F;
    }

    // ── Tick loop ─────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        // Only in flight does the parent m_8119_ run; once stuck, f_19797_ is incremented by hand
        // below so that counter keeps advancing.
        if (!stuck) {
            // Normal flight
            super.m_8119_();
        } else {
            // Track the entity it's stuck to so it doesn't float away
            this.m_20256_(Vec3.f_82478_);
            if (stuckToEntity != null) {
                if (stuckToEntity.m_6084_()) {
                    this.m_6034_(
                            stuckToEntity.m_20185_() + stuckOffset.f_82479_,
                            stuckToEntity.m_20186_() + stuckOffset.f_82480_,
                            stuckToEntity.m_20189_() + stuckOffset.f_82481_
                    );
                } else {
                    // Entity died, detonate right away
                    ticksAlive = fuseTicks; // trigger detonation
                }
            }
            this.f_19797_++;
        }

        ticksAlive++;
        // The cast in explode is only reached when f_46443_ is false.
        if (!this.m_9236_().f_46443_ && ticksAlive >= fuseTicks && !hasExploded) {
            hasExploded = true;
            explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    // ── Hit handling (attach on impact) ───────────────────────────────────────────

    @Override
    protected void m_6532_(HitResult result) {
        // Only the first hit is handled, because later hits find stuck already true. The parent
        // m_6532_ is never called here.
        if (this.m_9236_().f_46443_ || stuck) return;

        if (result instanceof EntityHitResult entityHit) {
            Entity target = entityHit.m_82443_();
            // A non-living entity hit leaves the grenade unstuck, so it keeps flying.
            if (target instanceof LivingEntity living) {
                attachToEntity(living);
            }
        } else if (result instanceof BlockHitResult) {
            attachToBlock();
        }
    }

    /**
     * Left empty so the parent's entity-hit handling does nothing; all impact logic lives in
     * m_6532_.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        // Handled in onHit override above
    }

    private void attachToEntity(LivingEntity target) {
        stuck = true;
        stuckToEntity = target;
        stuckOffset = this.m_20182_().m_82546_(target.m_20182_());
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Keeps the current position; with stuckToEntity null, m_8119_ never moves it again.
     */
    private void attachToBlock() {
        stuck = true;
        stuckToEntity = null;
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    // ── Explosion ─────────────────────────────────────────────────────────────────

    private void explode(ServerLevel serverLevel) {
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();

        // Radius comes from explosionRadius with ExplosionInteraction.NONE; the damage dealt below
        // is separate from this call.
        serverLevel.m_255391_(
                this,
                x, y, z,
                explosionRadius,
                false,
                Level.ExplosionInteraction.NONE
        );

        // When m_19749_ is not a LivingEntity, owner is null and the damage source gets no
        // attacker.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource source = this.m_269291_().m_269036_(this, owner);

        // A cube, not a sphere: radius 3 around (0, 64, 0) spans x and z from -3 to 3 and y from
        // 61 to 67, so corner entities about 5.2 blocks away are still hit.
        AABB area = new AABB(
                x - explosionRadius, y - explosionRadius, z - explosionRadius,
                x + explosionRadius, y + explosionRadius, z + explosionRadius
        );

        // Every entity the query returns takes the full damage value regardless of distance. The
        // owner is skipped.
        for (LivingEntity entity : serverLevel.m_6443_(LivingEntity.class, area,
                e -> e != this.m_19749_())) {
            entity.f_19802_ = 0;
            entity.m_6469_(source, damage);
        }
    }
}
