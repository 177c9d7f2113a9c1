/*
 * Grenade that, when m_6532_ handles a HitResult with f_46443_ false, spawns SHARD_COUNT
 * ScatterAnchorShardProjectile entities in an even ring and then calls m_146870_. Every shard
 * stores the impact vector as its rally point. The first shards are given nearby living entities
 * as homing targets, nearest first.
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
import net.minecraft.world.phys.Vec3;

public class ScatterAnchorGrenadeProjectile extends ThrowableItemProjectile {

    private static final int SHARD_COUNT = 3;
    /** Radius around the impact point used to find nearest targets to lock onto. */
    private static final double TARGET_SEARCH_RADIUS = 8.0;

    public ScatterAnchorGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ScatterAnchorGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SCATTER_ANCHOR_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SCATTER_ANCHOR_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            spawnShards((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void spawnShards(ServerLevel level) {
        Vec3 at = this.m_20182_();
        LivingEntity shooter = this.m_19749_() instanceof LivingEntity le ? le : null;

        AABB area = this.m_20191_().m_82400_(TARGET_SEARCH_RADIUS);
        // Leaves out the shooter and any entity failing m_6084_, then copies the result into an
        // ArrayList and sorts it by m_20280_ to this grenade, smallest first.
        List<LivingEntity> nearby = new ArrayList<>(level.m_6443_(LivingEntity.class, area,
                e -> e != shooter && e.m_6084_()));
        nearby.sort(Comparator.comparingDouble(e -> e.m_20280_(this)));

        for (int i = 0; i < SHARD_COUNT; i++) {
            // With 3 shards the angles are 0, 2π/3 and 4π/3, giving horizontal velocities of (0.4,
            // 0) and about (-0.2, ±0.35).
            double angle = (2 * Math.PI / SHARD_COUNT) * i;
            double vx = Math.cos(angle) * 0.4;
            double vz = Math.sin(angle) * 0.4;

            ScatterAnchorShardProjectile shard = new ScatterAnchorShardProjectile(this.m_9236_(), shooter);
            shard.m_6034_(this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_());
            shard.m_20334_(vx, 0.2, vz);
            shard.setRallyPoint(at);

            // Shard i homes on the i-th nearest entity; when there are fewer entities than shards,
            // the remaining shards fly without a target.
            if (i < nearby.size()) {
                shard.setHomingTarget(nearby.get(i));
            }

            level.m_7967_(shard);
        }
    }
}
