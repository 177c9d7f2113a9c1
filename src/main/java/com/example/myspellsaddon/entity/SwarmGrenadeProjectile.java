/*
 * A thrown grenade that, on its first hit, releases a swarm of SwarmBee at the impact point and
 * removes itself. When f_46443_ is false, m_6532_ calls releaseBees and then m_146870_.
 * releaseBees picks the nearest living non-owner within an inflated box and spawns six bees that
 * all home on that one target. If no target is found, no bees appear, but the grenade is still
 * removed.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public class SwarmGrenadeProjectile extends ThrowableItemProjectile {

    private static final int    BEE_COUNT  = 6;
    private static final double SEARCH_RADIUS = 6.0;

    public SwarmGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SwarmGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.SWARM_GRENADE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SWARM_GRENADE.get();
    }

    // ── Impact ───────────────────────────────────────────────────────────────────

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The parent hit handling runs on both sides; bees are spawned only when f_46443_ is
        // false.
        if (this.m_9236_().f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) this.m_9236_();
        releaseBees(serverLevel);
        this.m_146870_();
    }

    private void releaseBees(ServerLevel serverLevel) {
        // When owner is null, the filter below excludes nobody, because no entity equals null.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

        // Find initial target (nearest living entity within radius)
        AABB searchBox = this.m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> results = serverLevel.m_6443_(
                LivingEntity.class, searchBox,
                e -> e != owner && e.m_6084_()
        );
        results.sort((a, b) -> Double.compare(a.m_20280_(this), b.m_20280_(this)));
        // With no candidates, the method returns without spawning, and the caller still removes
        // the grenade.
        if (results.isEmpty()) return;

        // All six bees share this one target; none of the shown code picks a new one.
        LivingEntity target = results.get(0);

        // Spawn 6 bees at the impact point with a slight scatter
        for (int i = 0; i < BEE_COUNT; i++) {
            SwarmBee bee = new SwarmBee(ModEntities.SWARM_BEE.get(), this.m_9236_());
            bee.setOwner(owner);
            // Each bee is scattered up to 0.2 blocks on x and z around the impact, raised 0.2
            // blocks, and given a random yaw.
            bee.m_7678_(
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.4,
                    this.m_20186_() + 0.2,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.4,
                    this.f_19796_.m_188501_() * 360f,
                    0f
            );
            // The target is set before the bee is added to the level, so its first call finds a
            // target and the bee is not removed at once.
            bee.setHomingTarget(target);
            // Give upward initial velocity
            bee.m_20334_(
                    (this.f_19796_.m_188500_() - 0.5) * 0.3,
                    0.2,
                    (this.f_19796_.m_188500_() - 0.5) * 0.3
            );
            serverLevel.m_7967_(bee);
        }
    }
}
