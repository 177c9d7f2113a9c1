/*
 * When m_6532_ receives a HitResult, the server side finds the nearest living entity other than
 * the thrower within 6 blocks of the grenade. It releases BEE_COUNT PollinatorBee entities aimed
 * at that one target, then removes the grenade. Each bee gets the thrower as owner, a random spawn
 * offset and yaw, and a small upward launch; PollinatorBee does the chasing and stacking.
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

public class PollinatorGrenadeProjectile extends ThrowableItemProjectile {
    private static final int    BEE_COUNT    = 4;
    private static final double SEARCH_RADIUS = 6.0;

    public PollinatorGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public PollinatorGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.POLLINATOR_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() { return ModItems.POLLINATOR_GRENADE.get(); }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        releaseBees((ServerLevel) m_9236_());
        m_146870_();
    }

    private void releaseBees(ServerLevel level) {
        LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;

        // The search box is the grenade's bounding box grown by 6 blocks on every side, half the
        // piranha grenade's reach.
        AABB box = m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != thrower && e.m_6084_());
        targets.sort((a, b) -> Double.compare(a.m_20280_(this), b.m_20280_(this)));
        // With no targets no bees spawn, but m_6532_ still removes the grenade.
        if (targets.isEmpty()) return;
        // All four bees share the nearest target, so their POLLINATED stacks build on one entity.
        LivingEntity primary = targets.get(0);

        for (int i = 0; i < BEE_COUNT; i++) {
            PollinatorBee bee = new PollinatorBee(ModEntities.POLLINATOR_BEE.get(), m_9236_());
            bee.setOwner(thrower);
            // Spawns each bee within ±0.2 blocks horizontally, 0.2 above the grenade, with a
            // random yaw.
            bee.m_7678_(m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.4, m_20186_() + 0.2,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.4, f_19796_.m_188501_() * 360F, 0F);
            bee.setHomingTarget(primary);
            // A launch of 0.2 upward plus up to ±0.15 horizontally; steerToward takes over from
            // the next server tick.
            bee.m_20334_((f_19796_.m_188500_() - 0.5) * 0.3, 0.2, (f_19796_.m_188500_() - 0.5) * 0.3);
            level.m_7967_(bee);
        }
    }
}
