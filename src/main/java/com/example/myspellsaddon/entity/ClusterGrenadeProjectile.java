/*
 * Turns a thrown item projectile into a one-shot area attack. When m_6532_ receives a hit result
 * where f_46443_ is false, detonate issues an explosion call with radius 0 at the grenade's
 * position. It then applies MAIN_DAMAGE to each living entity in a cube around that point,
 * skipping the thrower, and spawns BOMBLET_COUNT MirvSubGrenadeProjectile instances overhead.
 * Finally the grenade removes itself with m_146870_, and because m_5790_ is left empty, entity
 * hits add no behaviour of their own.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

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

/**
 * Grenade that explodes with a small radius on impact and spawns a rain of
 * MIRV sub-grenades above the impact point: small splash, large aerial swarm.
 */
public class ClusterGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Flat damage per victim with no falloff, so an entity at the cube's corner takes the same 8
     * as one at the centre.
     */
    private static final float MAIN_DAMAGE = 8f;
    /**
     * Half the edge of the damage cube, so the cube spans 4 blocks on each axis; it sizes only the
     * AABB, since the explosion call itself is passed 0.
     */
    private static final float MAIN_EXPLOSION_RADIUS = 2f;

    private static final int BOMBLET_COUNT = 6;
    /**
     * Horizontal offsets are drawn separately for x and z, so bomblets fill a 10 by 10 square
     * around the impact point rather than a circle.
     */
    private static final double RAIN_AREA_RADIUS = 5.0;
    /**
     * Bomblets start this many blocks above the impact height and fall from there.
     */
    private static final double RAIN_HEIGHT = 8.0;

    public ClusterGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ClusterGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CLUSTER_GRENADE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.CLUSTER_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Damage and spawning run only when f_46443_ is false, and the ServerLevel cast on the
        // next line relies on that check.
        if (!this.m_9236_().f_46443_) {
            detonate((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Detonation is handled in m_6532_
    }

    private void detonate(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        // Small explosion that places no fire and breaks no blocks
        level.m_255391_(this, x, y, z, 0f,
                false, Level.ExplosionInteraction.NONE);

        // Owner is null when m_19749_ is not a LivingEntity, and both the damage source and every
        // bomblet then carry that null owner.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource source = this.m_269291_().m_269036_(this, owner);
        AABB aabb = new AABB(x - MAIN_EXPLOSION_RADIUS, y - MAIN_EXPLOSION_RADIUS,
                z - MAIN_EXPLOSION_RADIUS, x + MAIN_EXPLOSION_RADIUS,
                y + MAIN_EXPLOSION_RADIUS, z + MAIN_EXPLOSION_RADIUS);
        List<LivingEntity> victims = level.m_6443_(LivingEntity.class, aabb,
                e -> e != this.m_19749_());
        for (LivingEntity victim : victims) {
            victim.m_6469_(source, MAIN_DAMAGE);
        }

        // Spawn the rain of child sub-grenades
        for (int i = 0; i < BOMBLET_COUNT; i++) {
            // A draw of 0.8 gives (0.8 - 0.5) * 2 * 5 = 3 blocks of offset, and draws of 0 and 1
            // map to -5 and +5.
            double ox = (this.f_19796_.m_188500_() - 0.5) * 2.0 * RAIN_AREA_RADIUS;
            double oz = (this.f_19796_.m_188500_() - 0.5) * 2.0 * RAIN_AREA_RADIUS;
            MirvSubGrenadeProjectile bomblet = new MirvSubGrenadeProjectile(this.m_9236_(), owner);
            bomblet.m_6034_(x + ox, y + RAIN_HEIGHT, z + oz);
            // Drift is tiny and purely horizontal: a draw of 0.9 gives (0.9 - 0.5) * 0.05 = 0.02
            // on that axis, and vertical velocity starts at 0.
            bomblet.m_20334_((this.f_19796_.m_188500_() - 0.5) * 0.05, 0.0,
                    (this.f_19796_.m_188500_() - 0.5) * 0.05);
            level.m_7967_(bomblet);
        }
    }
}
