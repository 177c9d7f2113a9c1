// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The host's blocks, registered under minecraft:<name> when this class loads. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(true, false));
    public static final Block f_50069_ = register("stone", new Block(false, true));
    public static final Block f_49990_ = register("water", new LiquidBlock());
    public static final Block AIR = f_50016_;
    public static final Block WATER = f_49990_;

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
