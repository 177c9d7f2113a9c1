// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

/** Data shared by the members of one spawned group. */
public interface SpawnGroupData {
}
