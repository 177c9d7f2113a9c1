// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block.entity;

/** Extra data kept with a block; the flat level holds none. */
public abstract class BlockEntity {
}
