// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.material;

/** The fluid held in a block position (the empty fluid where there is none). */
public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) {
        return tag.contains(fluid);
    }
}
