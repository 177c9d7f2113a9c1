/*
 * When m_6532_ receives a HitResult, the server side picks living targets near the impact point,
 * nearest first, and launches PIRANHA_COUNT PiranhaSubProjectile instances at them before removing
 * the grenade. Each sub gets the thrower, a homing target, a small spawn spread and an upward
 * push. PiranhaSubProjectile handles homing and biting from there.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public class PiranhaGrenadeProjectile extends ThrowableItemProjectile {

    private static final int    PIRANHA_COUNT = 3;
    private static final double SEARCH_RADIUS = 12.0;

    public PiranhaGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public PiranhaGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.PIRANHA_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() { return ModItems.PIRANHA_GRENADE.get(); }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        spawnPiranhas((ServerLevel) m_9236_());
        m_146870_();
    }

    private void spawnPiranhas(ServerLevel level) {
        LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;

        // Search area is the grenade's own bounding box grown by 12 blocks on every side.
        AABB box = m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> candidates = new ArrayList<>(level.m_6443_(LivingEntity.class, box,
                e -> e != thrower && e.m_6084_()));
        // Sort by distance so closest targets are picked first
        candidates.sort((a, b) -> Double.compare(a.m_20280_(this), b.m_20280_(this)));
        // With no candidates no piranhas spawn, but m_6532_ still removes the grenade.
        if (candidates.isEmpty()) return;

        for (int i = 0; i < PIRANHA_COUNT; i++) {
            // The index is clamped to the last candidate. With two targets the piranhas go to
            // indices 0, 1, 1; with one target all three chase it.
            LivingEntity target = candidates.get(Math.min(i, candidates.size() - 1));
            // A null thrower is allowed; the sub's constructor sets an owner only when it is
            // non-null.
            PiranhaSubProjectile sub = new PiranhaSubProjectile(m_9236_(), thrower);
            // Slight spread so they don't stack in one frame
            sub.m_6034_(
                    m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.4,
                    m_20186_() + 0.2,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.4
            );
            // The target is set before m_7967_, so the first m_8119_ already has it; without it
            // the sub removes itself on its first server tick.
            sub.setHomingTarget(target);
            // A gentle 0.15 lift plus up to ±0.1 horizontal drift; steerToward then bends this
            // toward the target.
            sub.m_20334_(
                    (f_19796_.m_188500_() - 0.5) * 0.2,
                    0.15,
                    (f_19796_.m_188500_() - 0.5) * 0.2
            );
            level.m_7967_(sub);
        }
    }
}
