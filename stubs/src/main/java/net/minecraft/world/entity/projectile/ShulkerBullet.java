// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShulkerBullet extends Projectile {
    private net.minecraft.world.entity.Entity target;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    /** A bullet from the shooter that homes in on the target (the axis is the first one it moves along). */
    public ShulkerBullet(Level level, net.minecraft.world.entity.LivingEntity shooter, net.minecraft.world.entity.Entity target,
                         net.minecraft.core.Direction.Axis axis) {
        this(EntityType.f_20522_, level);
        m_5602_(shooter);
        this.target = target;
        m_7678_(shooter.m_20185_(), shooter.m_20186_() + 0.5, shooter.m_20189_(), shooter.m_146908_(), shooter.m_146909_());
    }

    /**
     * Each tick it turns toward its target at 0.15 blocks a tick and moves; touching the target
     * deals 4 damage and levitation for 10 s, then it is gone. A dead or missing target ends it.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_() || m_9236_().f_46443_) return;
        // Removed here; the host lets a bullet without a target fall.
        if (target == null || !target.m_6084_() || target.m_213877_()) {
            m_146870_();
            return;
        }
        net.minecraft.world.phys.Vec3 to = target.m_20191_().m_82399_().m_82546_(m_20182_());
        if (to.m_82553_() < 0.6 || m_20191_().m_82381_(target.m_20191_())) {
            net.minecraft.world.entity.Entity owner = m_19749_();
            target.m_6469_(owner == null ? m_269291_().m_269425_() : m_269291_().m_269104_(this, owner), 4.0F);
            if (target instanceof net.minecraft.world.entity.LivingEntity living) {
                living.m_147207_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19620_, 200), owner);
            }
            m_146870_();
            return;
        }
        // Flies straight here; the host steps along one axis at a time.
        net.minecraft.world.phys.Vec3 step = to.m_82541_().m_82490_(Math.min(0.15, to.m_82553_()));
        m_20256_(step);
        m_6034_(m_20185_() + step.f_82479_, m_20186_() + step.f_82480_, m_20189_() + step.f_82481_);
    }
}
