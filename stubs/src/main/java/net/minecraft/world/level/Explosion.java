// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * An explosion. Entities within twice the radius take damage that falls off with distance:
 * impact = 1 - distance / (2 radius), damage = (impact^2 + impact) / 2 x 7 x 2 radius + 1 (whole points), and are
 * pushed away by the impact. Unless the interaction is NONE, the blocks within the radius are
 * broken. The detonate event may change the lists first.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;
    private final DamageSource damageSource;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
                     Level.ExplosionInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.interaction = interaction;
        Entity cause = source instanceof Projectile p && p.m_19749_() != null ? p.m_19749_() : source;
        this.damageSource = level.m_269111_().m_269036_(source, cause);
    }

    public Entity m_253049_() {
        return source;
    }

    public float radius() {
        return radius;
    }

    public List<BlockPos> m_46081_() {
        return toBlow;
    }

    void explode() {
        if (interaction != Level.ExplosionInteraction.NONE) {
            int r = (int) Math.ceil(radius);
            BlockPos centre = BlockPos.m_274561_(x, y, z);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos p = centre.m_7918_(dx, dy, dz);
                        // Blows every non-air block in the sphere regardless of resistance; the
                        // host casts rays that resistance weakens.
                        if (dx * dx + dy * dy + dz * dz <= radius * radius && !level.m_8055_(p).m_60795_()) toBlow.add(p);
                    }
                }
            }
        }
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> entities = level.m_6249_(source, box, e -> true);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 centre = new Vec3(x, y, z);
        for (Entity e : entities) {
            double dist = Math.sqrt(e.m_20238_(centre)) / reach;
            if (!(dist <= 1.0)) continue;
            Vec3 away = new Vec3(e.m_20185_() - x, e.m_20188_() - y, e.m_20189_() - z);
            if (away.m_82553_() == 0) continue;
            // No block shields an entity here; the host scales impact by the entity's exposure.
            double impact = 1.0 - dist;
            e.m_6469_(damageSource, (float) (int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            e.m_20256_(e.m_20184_().m_82549_(away.m_82541_().m_82490_(impact)));
        }
        for (BlockPos p : toBlow) level.m_7471_(p, false);
    }
}
