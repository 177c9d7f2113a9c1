// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Lights no block it hits, unlike the host.
 */
public class SmallFireball extends AbstractHurtingProjectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, net.minecraft.world.entity.LivingEntity shooter, double dx, double dy, double dz) {
        super(EntityType.f_20527_, shooter, dx, dy, dz, level);
    }

    /** Sets what it hits on fire for 5 seconds and hurts it by 5. */
    @Override
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
        if (m_9236_().f_46443_) return;
        net.minecraft.world.entity.Entity target = result.m_82443_();
        target.m_20254_(5);
        target.m_6469_(m_269291_().m_269104_(this, m_19749_()), 5.0F);
    }

    /** Any hit ends its flight. */
    @Override
    protected void m_6532_(net.minecraft.world.phys.HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_) m_146870_();
    }
}
