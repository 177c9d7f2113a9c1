// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LargeFireball extends AbstractHurtingProjectile {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, net.minecraft.world.entity.LivingEntity shooter, double dx, double dy, double dz, int explosionPower) {
        super(EntityType.f_20463_, shooter, dx, dy, dz, level);
        this.explosionPower = explosionPower;
    }

    /** On a hit it explodes with its power, on the server. */
    @Override
    protected void m_6532_(net.minecraft.world.phys.HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_) {
            // Never lights fires here; the host does when mob griefing is on.
            m_9236_().m_255391_(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, false, Level.ExplosionInteraction.MOB);
            m_146870_();
        }
    }
}
