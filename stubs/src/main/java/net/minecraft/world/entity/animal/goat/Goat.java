// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.animal.goat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Goat extends PathfinderMob {
    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
    }
}
