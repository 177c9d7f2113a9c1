/*
 * Grenade that sticks to the first living entity it hits, then after a fuse pulls that entity back
 * to the thrower's starting point and deals flat damage there. m_6532_ records the target and
 * offset and zeroes motion; while stuck, m_8119_ skips the parent tick and keeps the grenade at
 * target plus offset. After 40 stuck ticks, on the server only, yankAndExplode teleports the
 * target and deals the damage, and the grenade despawns.
 */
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class AnchorGrenadeProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 12.0f;
    private static final float RADIUS = 2.5f;
    private static final int FUSE_TICKS = 40;   // 2 seconds

    /**
     * Null when built with the type/level constructor; yankAndExplode then skips the teleport and
     * uses the grenade's own position instead.
     */
    private Vec3 originPos;           // where the player stood — for the pull back
    private LivingEntity stuckTo = null;
    private Vec3 stuckOffset = Vec3.f_82478_;
    /**
     * Counts only stuck ticks, so the fuse starts at impact, not at the throw.
     */
    private int ticksAlive = 0;
    private boolean stuck = false;
    private boolean hasExploded = false;

    public AnchorGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public AnchorGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.ANCHOR_GRENADE.get(), thrower, level);
        this.originPos = thrower.m_20182_();
    }

    @Override
    protected Item m_7881_() {
        return ModItems.ANCHOR_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Once stuck, later hits are ignored, so the first living entity hit stays the target.
        if (m_9236_().f_46443_ || stuck) return;

        if (result instanceof EntityHitResult ehr && ehr.m_82443_() instanceof LivingEntity hit) {
            stuck = true;
            stuckTo = hit;
            // Example: a grenade at (10, 65, 4) on a target at (9, 64, 4) gives an offset of (1,
            // 1, 0), which is re-added to the target's position every tick.
            stuckOffset = m_20182_().m_82546_(hit.m_20182_());  // record offset from target position
            m_20256_(Vec3.f_82478_);
            f_19794_ = true;
            m_20242_(true);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // m_6532_ handles entity hits
    }

    @Override
    public void m_8119_() {
        if (stuck) {
            // Follow the stuck target
            if (stuckTo != null && stuckTo.m_6084_()) {
                // If the target dies or is gone, the grenade stays where it last was while the
                // fuse keeps counting.
                m_6034_(
                        stuckTo.m_20185_() + stuckOffset.f_82479_,
                        stuckTo.m_20186_() + stuckOffset.f_82480_,
                        stuckTo.m_20189_() + stuckOffset.f_82481_
                );
            }

            f_19797_++;
            ticksAlive++;

            if (!m_9236_().f_46443_ && ticksAlive >= FUSE_TICKS && !hasExploded) {
                hasExploded = true;
                yankAndExplode((ServerLevel) m_9236_());
                m_146870_();
            }
            return;
        }
        super.m_8119_();
    }

    private void yankAndExplode(ServerLevel level) {
        // Teleport the target back to where the player threw from
        if (stuckTo != null && stuckTo.m_6084_() && originPos != null) {
            stuckTo.m_6021_(originPos.f_82479_, originPos.f_82480_, originPos.f_82481_);
        }

        // Explode at the target's (now origin) position — no terrain destruction
        double ex = originPos != null ? originPos.f_82479_ : m_20185_();
        double ey = originPos != null ? originPos.f_82480_ : m_20186_();
        double ez = originPos != null ? originPos.f_82481_ : m_20189_();

        // Explosion passes NONE and a zero radius so no blocks are destroyed and no one is hurt;
        // the flat damage below is dealt separately.
        level.m_255391_(this, ex, ey, ez, 0.0f, false, Level.ExplosionInteraction.NONE);

        // If the owner isn't a living entity, thrower is null and the filter below excludes no
        // one.
        LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource src = m_269291_().m_269036_(this, thrower);

        // A cube 5 blocks wide (2 × 2.5) centred on the pull point; the teleported target lands
        // inside it and takes 12 damage unless it is the thrower.
        AABB aabb = new AABB(ex - RADIUS, ey - RADIUS, ez - RADIUS,
                ex + RADIUS, ey + RADIUS, ez + RADIUS);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, aabb, e -> e != thrower)) {
            e.m_6469_(src, DAMAGE);
        }
    }
}
