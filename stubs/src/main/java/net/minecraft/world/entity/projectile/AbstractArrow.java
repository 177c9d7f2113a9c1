// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    /** Who may pick the arrow up once it lies still. */
    public Pickup f_36705_ = Pickup.DISALLOWED;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** Shot by a shooter: starts just below its eyes and is owned by it. */
    public AbstractArrow(EntityType<? extends AbstractArrow> type, net.minecraft.world.entity.LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        // Pickup stays disallowed; Minecraft allows it when a player shoots.
        m_5602_(shooter);
    }

    /** Each tick: a hit along the motion ends the flight, else it moves, slows by 0.99 and falls by 0.05. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) return;
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) m_6532_(hit);
        if (m_213877_()) return;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        m_20334_(v.f_82479_ * 0.99, v.f_82480_ * 0.99 - 0.05, v.f_82481_ * 0.99);
    }

    /** A hit entity takes 2 damage per unit of speed (rounded up); the arrow is then gone. */
    @Override
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
        int damage = (int) Math.ceil(2.0 * m_20184_().m_82553_());
        Entity owner = m_19749_();
        result.m_82443_().m_6469_(owner == null ? m_269291_().m_269425_() : m_269291_().m_269418_(this, owner), damage);
        m_146870_();
    }

    @Override
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult result) {
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        // Gone on any block hit; Minecraft arrows stick there.
        m_146870_();
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
