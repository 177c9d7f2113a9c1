// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.tags;

public class FluidTags {
    /**
     * Holds only still water, unlike the host's tag, which also holds flowing water.
     */
    public static final TagKey<net.minecraft.world.level.material.Fluid> f_13131_ =
            new TagKey<>(new net.minecraft.resources.ResourceLocation("minecraft", "water"),
                    net.minecraft.world.level.material.Fluids.WATER);
}
