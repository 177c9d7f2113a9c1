// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

/** A fixed number of item stack slots, empty to start with. */
public class ItemStackHandler implements IItemHandlerModifiable {
    private final ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (slot < 0 || slot >= stacks.length) throw new IndexOutOfBoundsException("Slot " + slot + " not in [0," + stacks.length + ")");
        return stacks[slot];
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= stacks.length) throw new IndexOutOfBoundsException("Slot " + slot + " not in [0," + stacks.length + ")");
        // Unlike Forge, no onContentsChanged call follows.
        stacks[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }
}
