package com.example.myspellsaddon.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Draws a crafted spell's chosen icon (an item id) in its spell slots. The server sends the
 * choices ({@code SyncSpellIconsPacket}); a blank icon goes back to the spell's own.
 */
public final class SpellSlotIconRenderer {
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private SpellSlotIconRenderer() {}

    public static void applyIcon(String spellId, String iconItemId) {
        ResourceLocation id = iconItemId == null || iconItemId.isBlank() ? null : ResourceLocation.m_135820_(iconItemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            ICONS.remove(spellId);
        } else {
            ICONS.put(spellId, new ItemStack(item));
        }
    }

    /** The icon stack of the spell, or null to draw the spell's own icon. */
    public static ItemStack iconOf(String spellId) {
        return ICONS.get(spellId);
    }

    /** Draws the spell's chosen icon in a 16 by 16 slot; false when it has none. */
    public static boolean render(GuiGraphics graphics, String spellId, int x, int y) {
        ItemStack icon = ICONS.get(spellId);
        if (icon == null) return false;
        graphics.m_280480_(icon, x, y);
        return true;
    }
}
