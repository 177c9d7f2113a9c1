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

/**
 * Mirror Grenade. On its first impact it explodes once, centered on the
 * impact point, then stays in place ({@code noPhysics}, no motion) instead of
 * discarding. After {@value #MIRROR_DELAY_TICKS} ticks it detonates a second,
 * identical blast at {@link #originPos} (the thrower's position when the
 * grenade was thrown), then discards.
 */
public class MirrorGrenadeProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 80.0f;
    private static final float EXPLOSION_RADIUS = 4.0f;
    private static final int MIRROR_DELAY_TICKS = 20;

    /**
     * Null for entities made through the type-only constructor, and in that case the second blast
     * falls back to the grenade's own position.
     */
    private Vec3 originPos;
    private int ticksSinceImpact = -1;
    private boolean hasMirrored = false;

    public MirrorGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public MirrorGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.MIRROR_GRENADE.get(), thrower, level);
        // Where the second, mirrored blast goes off
        this.originPos = thrower.m_20182_();
    }

    @Override
    protected Item m_7881_() {
        return ModItems.MIRROR_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Later impacts while holding still must not explode again.
        if (ticksSinceImpact >= 0) return; // already landed from an earlier impact

        // First impact: explode right where the grenade lands, then hold still
        // instead of discarding.
        ticksSinceImpact = 0;
        m_20256_(Vec3.f_82478_);
        // Turns off physics so it stays at the impact point for the delay.
        this.f_19794_ = true;

        if (!m_9236_().f_46443_) {
            explodeAt((ServerLevel) m_9236_(), m_20182_());
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // No damage on direct entity hit; the impact blast is handled in the general hit handler.
    }

    @Override
    public void m_8119_() {
        if (ticksSinceImpact < 0) {
            super.m_8119_(); // normal throw arc
            return;
        }

        // Sitting at impact point, no movement
        m_20256_(Vec3.f_82478_);
        ticksSinceImpact++;
        // 20 ticks after the first impact, which is about one second.
        if (!m_9236_().f_46443_ && ticksSinceImpact >= MIRROR_DELAY_TICKS && !hasMirrored) {
            hasMirrored = true;
            explodeAt((ServerLevel) m_9236_(), originPos != null ? originPos : m_20182_());
            m_146870_();
        }
    }

    private void explodeAt(ServerLevel serverLevel, Vec3 center) {
        double cx = center.f_82479_, cy = center.f_82480_, cz = center.f_82481_;

        serverLevel.m_255391_(this, cx, cy, cz, 0.0f, false,
                Level.ExplosionInteraction.NONE);

        LivingEntity thrower = m_19749_() instanceof LivingEntity l ? l : null;
        DamageSource src = m_269291_().m_269036_(this, thrower);
        AABB area = new AABB(
                cx - EXPLOSION_RADIUS, cy - EXPLOSION_RADIUS, cz - EXPLOSION_RADIUS,
                cx + EXPLOSION_RADIUS, cy + EXPLOSION_RADIUS, cz + EXPLOSION_RADIUS);
        for (LivingEntity e : serverLevel.m_6443_(LivingEntity.class, area,
                other -> other != thrower)) {
            e.m_6469_(src, DAMAGE);
        }
    }
}
