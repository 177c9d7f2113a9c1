// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.item.alchemy;

/** A kind of potion. */
public class Potion {
}
