// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Chicken extends PathfinderMob {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }
}
