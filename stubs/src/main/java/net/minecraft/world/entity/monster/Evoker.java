// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Evoker extends PathfinderMob {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }
}
