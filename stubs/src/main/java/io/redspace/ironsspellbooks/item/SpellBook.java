// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** A spell book: an item worn in a curio slot whose stack holds a spell container of its slot count. */
public class SpellBook extends Item {
    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots, Item.Properties properties) {
        super(properties.m_41487_(1));
        this.maxSpellSlots = maxSpellSlots;
    }

    /** Whether using the item equips it into its curio slot. */
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
