/*
 * Stores a per-stack icon override as a string in the item's NBT, where an empty string means no
 * override.
 */
package com.example.myspellsaddon.spellmaker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Per-instance icon override, stored as a string tag on the spell item stack. */
public final class SpellIconUtil {
    private static final String KEY_ICON_ITEM = "MSA_IconItem";

    private SpellIconUtil() {}

    public static String getIconItem(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(KEY_ICON_ITEM) ? tag.m_128461_(KEY_ICON_ITEM) : "";
    }

    public static void setIconItem(ItemStack stack, String id) {
        // A null or blank id removes the key, so getIconItem returns "" again; a stack that has no
        // tag is left without one.
        if (id == null || id.isBlank()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(KEY_ICON_ITEM);
        } else {
            stack.m_41784_().m_128359_(KEY_ICON_ITEM, id);
        }
    }
}
