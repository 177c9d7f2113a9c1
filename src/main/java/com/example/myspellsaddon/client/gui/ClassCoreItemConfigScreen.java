/*
 * Edits the required item and amount for one slot. Both values are written straight into the
 * parent screen's itemIdText and itemAmountText arrays at slotIndex, so the parent holds the state
 * and this screen keeps only its widgets. The pick button opens a RegistryPickerScreen over the
 * item registry. Its callback stores the chosen id and shows this screen again, so the pick
 * button's label is rebuilt from the new id. The amount box copies every accepted edit back to the
 * parent at once, and Back or closing returns to the parent.
 */
package com.example.myspellsaddon.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Configuration screen for one class-core item slot: the item picked from the registry and the
 * amount, both stored in the parent {@link ClassCoreConfigScreen}.
 */
public class ClassCoreItemConfigScreen extends Screen {

    /**
     * Owner of the item arrays this screen reads and writes. This screen is only a view over one
     * entry of them.
     */
    private final ClassCoreConfigScreen parent;
    /**
     * Zero-based index into the parent's item arrays.
     */
    private final int slotIndex;

    private EditBox amountBox;

    public ClassCoreItemConfigScreen(ClassCoreConfigScreen parent, int slotIndex) {
        // The title shows the slot one-based, so slotIndex 0 reads as slot 1.
        super(Component.m_237110_("gui.myspellsaddon.class_core.item_title", slotIndex + 1));
        this.parent = parent;
        this.slotIndex = slotIndex;
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        int y = 40;
        int rowSpacing = 26;

        // Item (read-only).
        Button itemValue = Button.m_253074_(Component.m_237115_("gui.myspellsaddon.class_core.item.id"), b -> {})
                .m_252987_(centerX - 150, y, 140, 20)
                .m_253136_();
        // The label button is switched off so it only shows text; its press action does nothing
        // anyway.
        itemValue.f_93623_ = false;
        this.m_142416_(itemValue);

        // Pick button: opens the item registry picker.
        this.m_142416_(
                Button.m_253074_(Component.m_237113_(shortName(parent.itemIdText[slotIndex])), b ->
                                Minecraft.m_91087_().m_91152_(new RegistryPickerScreen(this,
                                        Component.m_237115_("gui.myspellsaddon.class_core.item.pick"),
                                        ForgeRegistries.ITEMS, id -> {
                                    // The full namespaced id is stored. shortName trims it only
                                    // for the button label.
                                    parent.itemIdText[slotIndex] = id.toString();
                                    // Coming back rebuilds this screen's widgets, which refreshes
                                    // the pick button with the new id.
                                    Minecraft.m_91087_().m_91152_(this);
                                })))
                        .m_252987_(centerX - 5, y, 110, 20)
                        .m_253136_());
        y += rowSpacing;

        // Amount (read-only label).
        Button amountValue = Button.m_253074_(Component.m_237115_("gui.myspellsaddon.class_core.item.amount"), b -> {})
                .m_252987_(centerX - 150, y, 140, 20)
                .m_253136_();
        amountValue.f_93623_ = false;
        this.m_142416_(amountValue);
        amountBox = new EditBox(this.f_96547_, centerX - 5, y, 110, 20,
                Component.m_237115_("gui.myspellsaddon.class_core.item.amount"));
        // Five characters cap the amount at 99999.
        amountBox.m_94199_(5);
        // Any non-digit is refused, so signs and decimal points never reach the parent's amount
        // text.
        amountBox.m_94153_(ClassCoreItemConfigScreen::isDigitsOnly);
        // A null entry in the parent shows as an empty box.
        amountBox.m_94144_(parent.itemAmountText[slotIndex] == null ? "" : parent.itemAmountText[slotIndex]);
        amountBox.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.myspellsaddon.class_core.item.amount.tooltip")));
        // Each change is saved as raw text. Turning it into a number is left to whoever reads
        // itemAmountText.
        amountBox.m_94151_(text -> parent.itemAmountText[slotIndex] = text);
        this.m_142416_(amountBox);
        y += rowSpacing;

        // Back.
        this.m_142416_(
                Button.m_253074_(Component.m_237115_("gui.myspellsaddon.class_core.item.back"), b -> goBack())
                        .m_252987_(centerX - 60, y + 10, 120, 20)
                        .m_253136_());
    }

    /** Just the item name (path) so it fits the picker button. */
    private static String shortName(String id) {
        // A null or blank id shows a placeholder instead of an empty button.
        if (id == null || id.isBlank()) return "(none picked)";
        int colon = id.indexOf(':');
        // Only the first colon splits the id, so "minecraft:stone" becomes "stone". An id without
        // a colon is returned whole.
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private static boolean isDigitsOnly(String text) {
        // The empty string is accepted so the player can clear the box before typing.
        if (text.isEmpty()) return true;
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits, not only 0 to 9.
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    private void goBack() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        // Closing follows the same path as the Back button, back to the parent.
        goBack();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The title is drawn after the widgets, centred at y=15.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        // Returns false, so the game keeps running while this screen is open.
        return false;
    }
}
