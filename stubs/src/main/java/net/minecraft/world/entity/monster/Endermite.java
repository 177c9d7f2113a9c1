// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.PathfinderMob;

public class Endermite extends PathfinderMob {
}
