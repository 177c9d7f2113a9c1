// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Unlike the host, hits neither explode nor wither.
 */
public class WitherSkull extends AbstractHurtingProjectile {
    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    private boolean dangerous;

    /** A dangerous (blue) skull. */
    public void m_37629_(boolean dangerous) {
        this.dangerous = dangerous;
    }

    public WitherSkull(Level level, net.minecraft.world.entity.LivingEntity shooter, double dx, double dy, double dz) {
        super(EntityType.f_20498_, shooter, dx, dy, dz, level);
    }
}
