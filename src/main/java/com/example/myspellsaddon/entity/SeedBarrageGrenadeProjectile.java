/*
 * Grenade that, when m_6532_ handles a HitResult with f_46443_ false, fires SEED_COUNT
 * HomingSeedProjectile entities from the impact point and then calls m_146870_. Living entities
 * within SEARCH_RADIUS of its bounding box, other than the shooter, are sorted nearest first, and
 * every seed is assigned one of them as its homing target.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public class SeedBarrageGrenadeProjectile extends ThrowableItemProjectile {

    private static final int SEED_COUNT = 14;
    private static final double SEARCH_RADIUS = 8.0;

    public SeedBarrageGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SeedBarrageGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SEED_BARRAGE_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SEED_BARRAGE_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            fireSeeds((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void fireSeeds(ServerLevel level) {
        LivingEntity shooter = this.m_19749_() instanceof LivingEntity le ? le : null;
        AABB area = this.m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> targets = new ArrayList<>(level.m_6443_(LivingEntity.class, area,
                e -> e != shooter && e.m_6084_()));

        // With no candidates no seeds spawn at all, but the caller still calls m_146870_
        // afterwards.
        if (targets.isEmpty()) return;

        // Sort nearest first
        targets.sort(Comparator.comparingDouble(e -> e.m_20280_(this)));

        // Example with 3 targets: seeds 0, 1 and 2 go to the targets in distance order, and seeds
        // 3 to 13, eleven in all, go to the farthest one. The empty check above keeps the index
        // from becoming -1.
        for (int i = 0; i < SEED_COUNT; i++) {
            // One seed per target in order of distance; leftover seeds all go to the farthest one
            LivingEntity target = targets.get(Math.min(i, targets.size() - 1));

            HomingSeedProjectile seed = new HomingSeedProjectile(this.m_9236_(), shooter);
            // Spawn points are jittered by up to ±0.2 blocks on x and z and raised 0.2, so the
            // seeds don't all start from one point.
            seed.m_6034_(
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.4,
                    this.m_20186_() + 0.2,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.4
            );
            seed.setHomingTarget(target);
            // The starting velocity is a random sideways kick of up to ±0.15 on x and z, with a
            // fixed 0.2 upward.
            seed.m_20334_(
                    (this.f_19796_.m_188500_() - 0.5) * 0.3,
                    0.2,
                    (this.f_19796_.m_188500_() - 0.5) * 0.3
            );
            level.m_7967_(seed);
        }
    }
}
