/*
 * Grenade that detonates on any hit: after super.m_6532_, the server runs a non-block-breaking
 * explosion, deals flat damage to living entities in a box around the impact, then launches four
 * shards and despawns. The shards are owned by the thrower and curve back toward it.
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

/**
 * Boomerang Grenade — does a small explosion where it lands,
 * and launches shards that curve back toward the thrower.
 */
public class BoomerangGrenadeProjectile extends ThrowableItemProjectile {

    private static final float MAIN_DAMAGE = 6.0f;
    private static final float MAIN_EXPLOSION_RADIUS = 2.0f;
    private static final int SHARD_COUNT = 4;
    private static final double SHARD_INITIAL_SPEED = 0.5;

    public BoomerangGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public BoomerangGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.BOOMERANG_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.BOOMERANG_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Parent handling runs first; detonation and despawn happen only on the server, which the
        // ServerLevel cast relies on.
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        detonate((ServerLevel) m_9236_());
        m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Impact hit functions as a normal explosion below — no extra direct hit handling needed.
    }

    private void detonate(ServerLevel level) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();

        // Small, non-block-breaking explosion for the main impact damage.
        level.m_255391_(this, cx, cy, cz, MAIN_EXPLOSION_RADIUS, false, Level.ExplosionInteraction.NONE);

        LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource src = m_269291_().m_269036_(this, thrower);
        // Cube of half-width 2 around the impact; because it is a box, entities near its corners,
        // up to about 3.5 blocks away, are still hit.
        AABB aabb = new AABB(cx - MAIN_EXPLOSION_RADIUS, cy - MAIN_EXPLOSION_RADIUS, cz - MAIN_EXPLOSION_RADIUS,
            cx + MAIN_EXPLOSION_RADIUS, cy + MAIN_EXPLOSION_RADIUS, cz + MAIN_EXPLOSION_RADIUS);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, aabb, e -> e != thrower)) {
            // f_19802_ is set to 0 just before the 6 flat damage, which comes after the explosion
            // call above.
            e.f_19802_ = 0;
            e.m_6469_(src, MAIN_DAMAGE);
        }

        // Launch returning shards in evenly-spaced directions around the impact point.
        if (thrower == null) return;
        for (int i = 0; i < SHARD_COUNT; i++) {
            // Four directions a quarter turn apart: i = 1 gives an angle of π/2, so vx ≈ 0 and vz
            // = 0.5.
            double angle = (Math.PI * 2 / SHARD_COUNT) * i;
            double vx = Math.cos(angle) * SHARD_INITIAL_SPEED;
            double vz = Math.sin(angle) * SHARD_INITIAL_SPEED;

            BoomerangShardProjectile shard = new BoomerangShardProjectile(m_9236_(), thrower);
            shard.m_6034_(cx, cy + 0.2, cz);
            // Horizontal speed 0.5 plus 0.25 upward, starting 0.2 above the impact, so the shards
            // rise slightly before steering home.
            shard.m_20334_(vx, 0.25, vz);
            level.m_7967_(shard);
        }
    }
}
