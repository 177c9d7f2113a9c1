// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The host's blocks, registered under minecraft:<name> when this class loads. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(true, false));
    /**
     * Each block built with solid true here collides as a full cube and stops rays. In the game,
     * the lantern, iron bars, cactus, anvil, soul sand, mud and honey block have smaller collision
     * shapes, so entities get closer to them or sink into them.
     */
    public static final Block f_50069_ = register("stone", new Block(false, true));
    public static final Block f_49990_ = register("water", new LiquidBlock());
    public static final Block f_152537_ = register("dripstone_block", new Block(false, true));
    public static final Block f_152550_ = register("deepslate", new Block(false, true));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(false, true));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(false, true));
    public static final Block f_220844_ = register("mud_bricks", new Block(false, true));
    public static final Block f_49992_ = register("sand", new Block(false, true));
    public static final Block f_49993_ = register("red_sand", new Block(false, true));
    public static final Block f_49994_ = register("gravel", new Block(false, true));
    public static final Block f_50010_ = register("stripped_oak_log", new Block(false, true));
    public static final Block f_50058_ = register("glass", new Block(false, true));
    public static final Block f_50062_ = register("sandstone", new Block(false, true));
    public static final Block f_50075_ = register("iron_block", new Block(false, true));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(false, true));
    public static final Block f_50080_ = register("obsidian", new Block(false, true));
    public static final Block f_50128_ = register("cactus", new Block(false, true));
    public static final Block f_50222_ = register("stone_bricks", new Block(false, true));
    public static final Block f_50322_ = register("anvil", new Block(false, true));
    public static final Block f_50333_ = register("quartz_block", new Block(false, true));
    public static final Block f_50334_ = register("andesite", new Block(false, true));
    public static final Block f_50354_ = register("packed_ice", new Block(false, true));
    public static final Block f_50374_ = register("slime_block", new Block(false, true));
    public static final Block f_50378_ = register("prismarine_bricks", new Block(false, true));
    public static final Block f_50450_ = register("magma_block", new Block(false, true));
    public static final Block f_50451_ = register("nether_wart_block", new Block(false, true));
    public static final Block f_50505_ = register("black_concrete", new Block(false, true));
    public static final Block f_50546_ = register("coarse_dirt", new Block(false, true));
    public static final Block f_50652_ = register("cobblestone", new Block(false, true));
    public static final Block f_50681_ = register("lantern", new Block(false, true));
    public static final Block f_50705_ = register("oak_planks", new Block(false, true));
    public static final Block f_50719_ = register("honey_block", new Block(false, true));
    public static final Block f_50723_ = register("crying_obsidian", new Block(false, true));
    public static final Block f_50734_ = register("polished_blackstone", new Block(false, true));
    public static final Block f_220864_ = register("mud", new Block(false, true));
    public static final Block f_152490_ = register("amethyst_block", new Block(false, true));
    public static final Block f_50568_ = register("blue_ice", new Block(false, true));
    public static final Block f_50127_ = register("snow_block", new Block(false, true));
    public static final Block f_50701_ = register("shroomlight", new Block(false, true));
    /**
     * Scaffolding here has no collision at all, so entities fall through it. In the game, an
     * entity can stand on top of scaffolding unless it is descending.
     */
    public static final Block f_50616_ = register("scaffolding", new Block(false, false));
    public static final Block f_50377_ = register("prismarine", new Block(false, true));
    public static final Block f_50259_ = register("end_stone", new Block(false, true));
    public static final Block f_50183_ = register("iron_bars", new Block(false, true));
    public static final Block f_50137_ = register("basalt", new Block(false, true));
    public static final Block f_50136_ = register("soul_soil", new Block(false, true));
    public static final Block f_50135_ = register("soul_sand", new Block(false, true));
    public static final Block f_50033_ = register("cobweb", new Block(false, false));
    public static final Block f_50009_ = register("stripped_dark_oak_log", new Block(false, true));
    public static final Block f_220855_ = register("sculk", new Block(false, true));
    public static final Block f_152544_ = register("moss_block", new Block(false, true));
    public static final Block f_152504_ = register("copper_block", new Block(false, true));
    public static final Block f_152499_ = register("powder_snow", new Block(false, false));
    public static final Block f_152497_ = register("calcite", new Block(false, true));
    public static final Block BARRIER = register("barrier", new Block(false, true));
    public static final Block AIR = f_50016_;
    public static final Block WATER = f_49990_;

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
