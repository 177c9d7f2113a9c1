// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.material;

public class Fluids {
    /** The fluid of every non-liquid block. */
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
}
