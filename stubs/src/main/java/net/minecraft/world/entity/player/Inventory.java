// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A player's 36 main slots (0-8 the hotbar), 4 armor slots and the offhand, numbered in that order. */
public class Inventory {
    public final List<ItemStack> f_35974_ = slots(36);
    public final List<ItemStack> f_35975_ = slots(4);
    public final List<ItemStack> f_35976_ = slots(1);
    /** The selected hotbar slot. */
    public int f_35977_;
    public Inventory(Player player) {
    }

    private static List<ItemStack> slots(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.f_41583_);
        return Arrays.asList(a);
    }

    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    private List<ItemStack> listOf(int slot) {
        if (slot < f_35974_.size()) return f_35974_;
        if (slot < f_35974_.size() + f_35975_.size()) return f_35975_;
        return f_35976_;
    }

    private int indexIn(int slot) {
        if (slot < f_35974_.size()) return slot;
        if (slot < f_35974_.size() + f_35975_.size()) return slot - f_35974_.size();
        return slot - f_35974_.size() - f_35975_.size();
    }

    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= m_6643_()) return ItemStack.f_41583_;
        return listOf(slot).get(indexIn(slot));
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= m_6643_()) return;
        listOf(slot).set(indexIn(slot), stack == null ? ItemStack.f_41583_ : stack);
    }

    /**
     * Adds the stack to the main slots: first onto stacks of the same item and tag up to the max
     * stack size, then into empty slots. What fits leaves the given stack (its count drops); true
     * when all of it fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Tried in slot order; Minecraft first tries the selected slot and offhand.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack there = f_35974_.get(i);
            if (!there.m_41619_() && there.m_41720_() == stack.m_41720_()
                    && Objects.equals(there.m_41783_(), stack.m_41783_())) {
                int moved = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
                if (moved > 0) {
                    there.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (!f_35974_.get(i).m_41619_()) continue;
            ItemStack put = stack.m_41777_();
            int moved = Math.min(stack.m_41613_(), Math.max(1, stack.m_41741_()));
            put.m_41764_(moved);
            f_35974_.set(i, put);
            stack.m_41774_(moved);
        }
        // True only if all fit; Minecraft gives true if any fit, always for creative players.
        return stack.m_41619_();
    }

    /** How many of the item the inventory holds, over all slots. */
    public int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }
}
