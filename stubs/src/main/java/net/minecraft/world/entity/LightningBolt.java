// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A lightning strike: on its first tick it deals 5 lightning damage to the living entities
 * within 3 blocks and sets them on fire for 8 seconds; it is gone after a few ticks.
 */
public class LightningBolt extends Entity {
    private ServerPlayer cause;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20879_(ServerPlayer cause) {
        this.cause = cause;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!struck && !visualOnly && m_9236_() != null && !m_9236_().f_46443_) {
            struck = true;
            AABB area = new AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3, m_20185_() + 3, m_20186_() + 6 + 3,
                    m_20189_() + 3);
            // Unlike the host, which strikes every entity here through its own handler, only
            // living ones are hurt.
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, area, Entity::m_6084_)) {
                e.m_20254_(8);
                e.m_6469_(m_269291_().lightningBolt(this, cause), 5.0F);
            }
        }
        if (f_19797_ > 3) m_146870_();
    }

    private boolean visualOnly;

    /** A bolt that only shows, hurting no one. */
    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void setCause(ServerPlayer cause) {
        m_20879_(cause);
    }
}
