/*
 * Shows the mod's grenade items as a paged grid of icon buttons, ten per row and five rows at a
 * time, and passes the clicked item's registry id to onPick before returning to parent. The item
 * list is gathered once in the constructor by reflection over ModItems. rebuild starts from
 * m_169413_ and re-adds the visible icons, the scroll arrows and the two bottom buttons, and is
 * called again on each arrow click or wheel event. Search All Items swaps in a
 * RegistryPickerScreen over all items with the same parent and callback.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.registry.ModItems;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Small grid picker showing item icons — for grenade item-icon selection. */
public class ItemVisualPickerScreen extends Screen {

    /**
     * Icons are 24 square with 4 between, so each cell is 28 and a full row is 10 * 28 - 4 = 276
     * wide.
     */
    private static final int ICON_SIZE = 24;
    private static final int ICON_GAP = 4;
    private static final int ICONS_PER_ROW = 10;
    private static final int GRID_TOP = 30;
    private static final int VISIBLE_ROWS = 5;

    private final Screen parent;
    private final Consumer<ResourceLocation> onPick;
    private final List<Item> grenadeItems;
    /**
     * First visible grid row, kept within 0..maxScroll by rebuild, the arrows and the wheel
     * handler.
     */
    private int scrollRow = 0;

    public ItemVisualPickerScreen(Screen parent, Component title, Consumer<ResourceLocation> onPick) {
        super(title);
        this.parent = parent;
        this.onPick = onPick;
        this.grenadeItems = grenadeItems();
    }

    // collects every registered ModItems entry whose id ends in "_grenade"
    private static List<Item> grenadeItems() {
        List<Item> out = new ArrayList<>();
        // Reads each RegistryObject field with f.get(null); a field that throws
        // IllegalAccessException is skipped, as is an object that is not present or not an Item.
        for (Field f : ModItems.class.getDeclaredFields()) {
            if (!RegistryObject.class.isAssignableFrom(f.getType())) continue;
            try {
                RegistryObject<?> ro = (RegistryObject<?>) f.get(null);
                if (ro.isPresent() && ro.get() instanceof Item it
                        && ro.getId().m_135815_().endsWith("_grenade")) {
                    out.add(it);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        // Sorted by registry path so the grid order does not depend on the order reflection
        // returns the fields.
        out.sort(Comparator.comparing(i -> ForgeRegistries.ITEMS.getKey(i).m_135815_()));
        return out;
    }

    @Override
    protected void m_7856_() {
        rebuild();
    }

    private void rebuild() {
        this.m_169413_();
        int gridW = ICONS_PER_ROW * (ICON_SIZE + ICON_GAP) - ICON_GAP;
        int startX = (this.f_96543_ - gridW) / 2;
        int startY = GRID_TOP;

        // Ceiling division; e.g. 23 grenades make 3 rows, within the 5 visible, so maxScroll is 0
        // and no arrows are added.
        int totalRows = (grenadeItems.size() + ICONS_PER_ROW - 1) / ICONS_PER_ROW;
        int maxScroll = Math.max(0, totalRows - VISIBLE_ROWS);
        // Only the upper bound is applied here; the arrow and wheel paths keep it from going below
        // zero.
        scrollRow = Math.min(scrollRow, maxScroll);

        int firstIdx = scrollRow * ICONS_PER_ROW;
        // At most 50 items are placed per page.
        int endIdx = Math.min(grenadeItems.size(), firstIdx + ICONS_PER_ROW * VISIBLE_ROWS);
        for (int i = firstIdx; i < endIdx; i++) {
            int local = i - firstIdx;
            int col = local % ICONS_PER_ROW;
            int row = local / ICONS_PER_ROW;
            int x = startX + col * (ICON_SIZE + ICON_GAP);
            int y = startY + row * (ICON_SIZE + ICON_GAP);
            Item item = grenadeItems.get(i);
            final ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            IconButton btn = new IconButton(x, y, ICON_SIZE,
                    new ItemStack(item),
                    b -> { onPick.accept(id); this.m_7379_(); });
            btn.m_257544_(Tooltip.m_257550_(Component.m_237113_(id.m_135815_())));
            this.m_142416_(btn);
        }

        // The bottom buttons sit 10 below the full five-row block whether or not rows are filled:
        // 30 + 140 + 10 = 180.
        int navY = startY + VISIBLE_ROWS * (ICON_SIZE + ICON_GAP) + 10;
        if (maxScroll > 0) {
            Button up = ThemedButton.themed(Component.m_237113_("^"), b -> {
                scrollRow = Math.max(0, scrollRow - 1);
                rebuild();
            }).bounds(startX + gridW + 8, startY, 16, 16).build();
            // The up arrow is flagged by scrollRow > 0 and the down arrow by scrollRow <
            // maxScroll, so each end of the range turns one arrow off.
            up.f_93623_ = scrollRow > 0;
            this.m_142416_(up);

            Button down = ThemedButton.themed(Component.m_237113_("v"), b -> {
                scrollRow = Math.min(maxScroll, scrollRow + 1);
                rebuild();
            }).bounds(startX + gridW + 8, startY + VISIBLE_ROWS * (ICON_SIZE + ICON_GAP) - 16, 16, 16).build();
            down.f_93623_ = scrollRow < maxScroll;
            this.m_142416_(down);
        }

        this.m_142416_(ThemedButton.themed(
                Component.m_237113_("Search All Items"), b -> searchAll())
                .style(ThemedButton.Style.PRIMARY)
                .bounds(this.f_96543_ / 2 - 90, navY, 180, 16).build());

        this.m_142416_(ThemedButton.themed(
                Component.m_237113_("Cancel"), b -> this.m_7379_())
                .style(ThemedButton.Style.DANGER)
                .bounds(this.f_96543_ / 2 - 90, navY + 20, 180, 16).build());
    }

    private void searchAll() {
        // The new screen gets this screen's parent, title and onPick rather than this screen.
        this.f_96541_.m_91152_(new RegistryPickerScreen(this.parent, this.f_96539_, ForgeRegistries.ITEMS, onPick));
    }

    @Override
    public boolean m_6050_(double mx, double my, double scroll) {
        int totalRows = (grenadeItems.size() + ICONS_PER_ROW - 1) / ICONS_PER_ROW;
        int maxScroll = Math.max(0, totalRows - VISIBLE_ROWS);
        // One row per wheel event against the sign of scroll, clamped to 0..maxScroll before
        // rebuilding.
        scrollRow = Math.max(0, Math.min(maxScroll, scrollRow - (int) Math.signum(scroll)));
        rebuild();
        return true;
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        // The 276 wide grid plus 56 for the arrows gives 332, and the panel is fixed at 210 tall
        // from y 6.
        int width = ICONS_PER_ROW * (ICON_SIZE + ICON_GAP) - ICON_GAP + 56;
        int x = (this.f_96543_ - width) / 2;
        int y = 6;
        int height = 216 - y;
        ThemedPickerScreen.drawPanel(g, x, y, width, height);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 4, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Square button that draws a coloured border, a dark fill and the item centred on top.
     */
    private static class IconButton extends Button {
        private final ItemStack previewStack;

        IconButton(int x, int y, int size, ItemStack previewStack, OnPress onPress) {
            super(x, y, size, size, Component.m_237119_(), onPress, Button.f_252438_);
            this.previewStack = previewStack;
        }

        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            int x = this.m_252754_();
            int y = this.m_252907_();
            // The border colour switches on m_198029_.
            int bg = this.m_198029_() ? 0xFF56C767 : 0xFF3FA34D;
            g.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, bg);
            g.m_280509_(x + 2, y + 2, x + this.f_93618_ - 2, y + this.f_93619_ - 2, 0xFF1F3D25);
            // Items draw 16 pixels square, so a 24 pixel button insets them by (24 - 16) / 2 = 4.
            g.m_280480_(previewStack, this.m_252754_() + (this.f_93618_ - 16) / 2,
                    this.m_252907_() + (this.f_93619_ - 16) / 2);
        }
    }
}
