// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of block: air, a solid block, or a liquid one (neither air nor solid). */
public class Block {
    private final boolean air;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(boolean air, boolean solid) {
        this.air = air;
        this.solid = solid;
        // One state per block here: no properties.
        this.defaultState = new BlockState(this);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public BlockState defaultBlockState() {
        return m_49966_();
    }

    public boolean isAir() {
        return air;
    }

    public boolean isSolid() {
        return solid;
    }

    /** The block an item places, or air for any other item. */
    public static Block m_49814_(Item item) {
        return item instanceof BlockItem bi ? bi.m_40614_() : Blocks.f_50016_;
    }

    @Override
    public String toString() {
        // Gives the bare id; the host's text is Block{id}.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** The item registered under this block's id, or air when there is none. */
    public Item m_5456_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
        Item item = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        return item != null ? item : net.minecraft.world.item.Items.f_41852_;
    }
}
