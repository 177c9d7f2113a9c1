// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /** Which blocks count when finding a column's top. */
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
