// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * No lingering cloud on a hit, unlike the host.
 */
public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) {
        super(type, level);
    }

    public DragonFireball(Level level, net.minecraft.world.entity.LivingEntity shooter, double dx, double dy, double dz) {
        super(EntityType.f_20561_, shooter, dx, dy, dz, level);
    }
}
