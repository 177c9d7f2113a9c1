// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    private int fuse = 80;

    public void m_32085_(int fuse) {
        this.fuse = fuse;
    }

    /** Counts its fuse down and then explodes with radius 4. */
    @Override
    public void m_8119_() {
        // Never falls or moves here, unlike Minecraft's TNT.
        super.m_8119_();
        if (--fuse <= 0) {
            m_146870_();
            if (!m_9236_().f_46443_) {
                m_9236_().m_255391_(this, m_20185_(), m_20186_(), m_20189_(), 4.0F, false,
                        net.minecraft.world.level.Level.ExplosionInteraction.TNT);
            }
        }
    }
}
