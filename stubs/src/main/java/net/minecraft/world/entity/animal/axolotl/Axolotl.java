// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.PathfinderMob;

public class Axolotl extends PathfinderMob {
}
