// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Display extends Entity {
    public Display(EntityType<? extends Display> type, Level level) {
        super(type, level);
    }
}
