// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    /** Fangs at a spot that bite after a warmup of that many ticks. */
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay,
                       net.minecraft.world.entity.LivingEntity owner) {
        this(EntityType.f_20569_, level);
        this.warmupDelayTicks = warmupDelay;
        m_19718_(owner);
        m_7678_(x, y, z, yRot * (180F / (float) Math.PI), 0.0F);
    }

    private net.minecraft.world.entity.LivingEntity owner;

    public void m_19718_(net.minecraft.world.entity.LivingEntity owner) {
        this.owner = owner;
    }

    public void setOwner(net.minecraft.world.entity.LivingEntity owner) {
        m_19718_(owner);
    }

    public net.minecraft.world.entity.LivingEntity m_19749_() {
        return owner;
    }

    /** Bites once right after its warmup: 6 magic damage to the living things it touches, its owner aside; gone after 22 ticks. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19797_ == warmupDelayTicks + 1 && !m_9236_().f_46443_) {
            // The owner's allies are bitten here too; the host spares them.
            for (net.minecraft.world.entity.LivingEntity e : m_9236_().m_6443_(net.minecraft.world.entity.LivingEntity.class,
                    m_20191_().m_82400_(0.2), e -> e != owner && e.m_6084_())) {
                e.m_6469_(owner == null ? m_269291_().m_269425_() : m_269291_().m_269104_(this, owner), 6.0F);
            }
        }
        if (f_19797_ > warmupDelayTicks + 22) m_146870_();
    }
}
