// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.material;

/** A kind of fluid; each has one state here. */
public class Fluid {
    private final FluidState state = new FluidState(this);

    public FluidState defaultFluidState() {
        return state;
    }
}
