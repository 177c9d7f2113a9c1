package com.example.myspellsaddon.client;

import java.util.HashMap;
import java.util.Map;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Draws a crafted spell's chosen icon (an item id) in its spell slot: the slot of the spell held in
 * the main hand, above the middle of the hotbar. The server sends the choices
 * ({@code SyncSpellIconsPacket}); a blank icon goes back to the spell's own.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SpellSlotIconRenderer {
    /**
     * Spell id to icon stack; only applyIcon changes it.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private SpellSlotIconRenderer() {}

    public static void applyIcon(String spellId, String iconItemId) {
        // A null or blank id clears the choice, as does any id for which no item is found, so the
        // spell's own icon shows again.
        ResourceLocation id = iconItemId == null || iconItemId.isBlank() ? null : ResourceLocation.m_135820_(iconItemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            ICONS.remove(spellId);
        } else {
            ICONS.put(spellId, new ItemStack(item));
        }
    }

    /** The held spell's slot shows its chosen icon, when it has one. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        ItemStack held = player.m_21205_();
        if (!ISpellContainer.isSpellContainer(held)) return;
        // Only the spell at index 0 of the held container is looked at.
        SpellData data = ISpellContainer.get(held).getSpellAtIndex(0);
        if (data == null || data.getSpell() == null) return;
        ItemStack icon = ICONS.get(data.getSpell().getSpellId());
        var g = event.getGuiGraphics();
        // 8 pixels left of centre centres the 16-pixel item; 44 pixels up from the bottom edge
        // puts it above the hotbar.
        if (icon != null) g.m_280480_(icon, g.m_280182_() / 2 - 8, g.m_280206_() - 44);
    }
}
