// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends PathfinderMob implements net.minecraft.world.entity.Saddleable {
    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    private boolean tamed;
    private java.util.UUID ownerUUID;
    private boolean saddled;

    public void m_30651_(boolean tamed) {
        this.tamed = tamed;
    }

    public void m_30586_(java.util.UUID owner) {
        this.ownerUUID = owner;
    }

    /** A horse can be saddled once it is tamed. */
    public boolean m_6741_() {
        // Tamed alone; Minecraft also refuses baby and dead horses.
        return tamed;
    }

    public void m_5853_(net.minecraft.sounds.SoundSource source) {
        this.saddled = true;
    }

    public boolean m_6254_() {
        return saddled;
    }
}
