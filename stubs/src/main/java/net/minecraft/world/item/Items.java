// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items; each is registered under minecraft:<name> when this class loads. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /**
     * Snowball, splash potion and ender pearl are plain Items in this stub, so using one does
     * nothing; in the game each is thrown when used.
     */
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    /**
     * Ice, conduit and lightning rod are plain Items here rather than BlockItems as in the game,
     * so they name no block.
     */
    public static final Item f_41980_ = register("ice", new Item(new Item.Properties()));

    public static final Item f_41905_ = register("stone",
            new BlockItem(net.minecraft.world.level.block.Blocks.f_50069_, new Item.Properties()));
    public static final Item f_42364_ = register("conduit", new Item(new Item.Properties()));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42461_ = register("clay_ball", new Item(new Item.Properties()));
    public static final Item f_42518_ = register("slime_ball", new Item(new Item.Properties()));
    public static final Item f_42525_ = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item f_42542_ = register("magma_cream", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_151041_ = register("lightning_rod", new Item(new Item.Properties()));

    /** Host items the mod names only by id. */
    private static final String[] NAMED_BY_ID = {
        "amethyst_cluster", "amethyst_shard", "baked_potato", "barrel", "beacon", "bell", "black_dye",
        "blaze_powder", "blaze_rod", "bone_block", "bone_meal", "brown_mushroom", "cake", "carved_pumpkin",
        "chain", "chest", "clock", "coal_block", "cooked_beef", "diamond_block",
        "diamond_sword", "dispenser", "echo_shard", "elytra", "end_crystal", "ender_chest", "ender_eye",
        "feather", "fermented_spider_eye", "firework_rocket", "firework_star",
        "flower_pot", "glass_pane", "glow_berries", "glowstone", "goat_horn", "gold_block",
        "gold_nugget", "gray_wool", "hay_block", "heart_of_the_sea", "honeycomb", "ink_sac", "iron_axe",
        "iron_helmet", "iron_hoe", "iron_horse_armor", "iron_nugget", "iron_sword", "jukebox", "kelp", "lead",
        "leather", "lodestone", "minecart", "nether_star", "netherite_sword",
        "note_block", "oak_boat", "observer", "paper", "phantom_membrane", "pink_wool", "piston",
        "pointed_dripstone", "polished_andesite", "prismarine_shard", "pufferfish", "rabbit_hide", "red_dye",
        "redstone_block", "rooted_dirt", "rotten_flesh", "saddle", "sea_lantern", "skeleton_skull",
        "soul_lantern", "spectral_arrow", "spider_eye", "stone_pressure_plate",
        "stonecutter", "sweet_berries", "tripwire_hook", "tropical_fish", "vine", "white_dye",
        "wither_skeleton_skull"
    };

    static {
        // Every host block has its item form, registered under the block's id.
        net.minecraft.world.level.block.Block air = net.minecraft.world.level.block.Blocks.f_50016_;
        // Every block but air gets a BlockItem here, unlike the game, where blocks such as fire or
        // water have no item form.
        for (ResourceLocation id : ForgeRegistries.BLOCKS.getKeys()) {
            net.minecraft.world.level.block.Block block = ForgeRegistries.BLOCKS.getValue(id);
            if (block != air && !ForgeRegistries.ITEMS.containsKey(id)) {
                ForgeRegistries.ITEMS.register(id, new BlockItem(block, new Item.Properties()));
            }
        }
        for (String name : NAMED_BY_ID) {
            ResourceLocation id = new ResourceLocation("minecraft", name);
            if (!ForgeRegistries.ITEMS.containsKey(id)) ForgeRegistries.ITEMS.register(id, new Item(new Item.Properties()));
        }
    }

    protected static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
