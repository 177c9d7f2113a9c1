// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Frog extends PathfinderMob {
    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }
}
