// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;
import java.util.function.Predicate;

public class ProjectileUtil {
    /** What an entity's motion this tick would hit: the nearest entity before any block, else the block, else a miss. */
    public static HitResult m_278158_(Entity entity, Predicate<Entity> canHit) {
        Vec3 from = entity.m_20182_();
        Vec3 to = from.m_82549_(entity.m_20184_());
        Level level = entity.m_9236_();
        HitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (blockHit.m_6662_() != HitResult.Type.MISS) to = blockHit.m_82450_();
        EntityHitResult entityHit = m_37304_(level, entity, from, to,
                entity.m_20191_().m_82369_(entity.m_20184_()).m_82400_(1.0), canHit);
        return entityHit != null ? entityHit : blockHit;
    }

    /** The nearest entity (its box grown by 0.3) that the segment from..to passes through, or null. */
    public static EntityHitResult m_37304_(Level level, Entity except, Vec3 from, Vec3 to, AABB area,
                                           Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity e : level.m_6249_(except, area, filter)) {
            AABB box = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = box.m_82371_(from, to);
            if (hit.isPresent()) {
                double d = from.m_82557_(hit.get());
                if (d < best) {
                    best = d;
                    found = e;
                    foundAt = hit.get();
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }
}
