// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world;

/** The difficulty in effect at a place, handed to a mob as it is set up; the same everywhere here. */
public class DifficultyInstance {
}
