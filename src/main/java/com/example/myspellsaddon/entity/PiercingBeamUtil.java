package com.example.myspellsaddon.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PiercingBeamUtil {
    private PiercingBeamUtil() {}

    /**
     * Returns all living entities whose hitbox intersects the line segment from → to.
     * Excludes the given entity and dead entities.
     */
    static List<LivingEntity> gatherAlongLine(ServerLevel level, Vec3 from, Vec3 to, LivingEntity exclude) {
        // A coarse box search first; the exact segment test follows per entity.
        AABB searchBox = new AABB(from, to).m_82400_(0.5);  // small inflation for hitbox tolerance
        List<LivingEntity> result = new ArrayList<>();
        // Dead entities and the excluded one are filtered out before the clip test.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, searchBox,
                ent -> ent != exclude && ent.m_6084_())) {
            // Use the entity hitbox inflated a bit for accuracy
            AABB entBox = e.m_20191_().m_82400_(0.3);
            // clip returns a hit point only if the segment from → to crosses the inflated box.
            if (entBox.m_82371_(from, to).isPresent()) {
                result.add(e);
            }
        }
        return result;
    }
}
