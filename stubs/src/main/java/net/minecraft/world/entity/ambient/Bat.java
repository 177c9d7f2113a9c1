// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.Mob;

public class Bat extends Mob {
}
