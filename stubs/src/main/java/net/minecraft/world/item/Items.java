// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items; each is registered under minecraft:<name> when this class loads. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_41980_ = register("ice", new Item(new Item.Properties()));

    public static final Item f_41905_ = hostItem();
    public static final Item f_42364_ = hostItem();
    public static final Item f_42398_ = hostItem();
    public static final Item f_42461_ = hostItem();
    public static final Item f_42518_ = hostItem();
    public static final Item f_42525_ = hostItem();
    public static final Item f_42542_ = hostItem();
    public static final Item f_42584_ = hostItem();
    public static final Item f_42613_ = hostItem();
    public static final Item f_151041_ = hostItem();

    /** A host item that the mod only shows (as a projectile's look); it takes no registry id here. */
    private static Item hostItem() {
        return new Item(new Item.Properties());
    }

    protected static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
