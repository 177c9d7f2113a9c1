// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A projectile that flies without gravity, speeding up along its power each tick. */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    /** Shot by a shooter from its position along a direction; the power is a tenth of the unit direction. */
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, net.minecraft.world.entity.LivingEntity shooter,
                                     double dx, double dy, double dz, Level level) {
        this(type, level);
        m_5602_(shooter);
        m_7678_(shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), shooter.m_146908_(), shooter.m_146909_());
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len != 0.0) {
            f_36813_ = dx / len * 0.1;
            f_36814_ = dy / len * 0.1;
            f_36815_ = dz / len * 0.1;
        }
    }

    /** Each tick: a hit along the motion ends the flight, else it moves, speeds up by its power and slows by 0.95. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) return;
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) m_6532_(hit);
        if (m_213877_()) return;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        // The slowing stays 0.95 in water, where Minecraft uses 0.8.
        m_20334_((v.f_82479_ + f_36813_) * 0.95, (v.f_82480_ + f_36814_) * 0.95, (v.f_82481_ + f_36815_) * 0.95);
    }

    /** A fireball can be hit (and so turned back). */
    @Override
    public boolean m_6087_() {
        return true;
    }
}
