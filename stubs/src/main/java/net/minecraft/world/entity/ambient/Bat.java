// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Bat extends Mob {
    private boolean resting;

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    /**
     * Only stored here; the host keeps it in synced entity data.
     */
    public void m_27456_(boolean resting) {
        this.resting = resting;
    }
}
