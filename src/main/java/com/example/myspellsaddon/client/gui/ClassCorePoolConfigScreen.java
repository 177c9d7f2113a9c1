/*
 * Edits one custom-pool slot of the parent screen: six text fields, a share-target cycle button
 * and two HUD bar colors. Every widget reads from and writes into a parent array at slotIndex, so
 * the parent owns all values. m_7856_ clears its widgets, then lays rows from top to bottom;
 * addRow and addColorRow each return the y for the next row. The color swatches open a
 * ColorPickerScreen whose callback stores the picked value. The share button scans the parent's
 * slotResources for the next other custom-pool slot.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.item.ClassCoreResource;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

/**
 * Configuration screen for a {@link ClassCoreResource#CUSTOM_POOL} slot. Exposes the per-pool
 * values — name, max, cost, regen, regen delay, depletion — as text inputs, the "Share Pool With"
 * cycle button and the HUD bar colors. All values are stored in the parent {@link ClassCoreConfigScreen}.
 */
public class ClassCorePoolConfigScreen extends Screen {

    /**
     * Owner of every pool array edited here.
     */
    private final ClassCoreConfigScreen parent;
    /**
     * Zero-based slot whose pool settings are shown; the same index is used in every parent array.
     */
    private final int slotIndex;

    private Button shareButton;

    public ClassCorePoolConfigScreen(ClassCoreConfigScreen parent, int slotIndex) {
        // One-based slot number in the title: slotIndex 2 shows as 3.
        super(Component.m_237110_("gui.myspellsaddon.class_core.pool_title", slotIndex + 1));
        this.parent = parent;
        this.slotIndex = slotIndex;
    }

    @Override
    protected void m_7856_() {
        // Clearing first means a repeated build starts from an empty widget list instead of
        // stacking duplicate widgets.
        this.m_169413_();
        int centerX = this.f_96543_ / 2;
        // Rows sit 26 apart from y=40. The six text rows end at 170, Share goes at 196, the colors
        // at 222 and 248, and Back at 274+10=284.
        int y = 40;
        int rowSpacing = 26;

        // Only the name row is free text (up to 32 characters). The other five take numbers of up
        // to 8 characters.
        y = addRow(y, rowSpacing, centerX, "gui.myspellsaddon.class_core.pool.name",
                "gui.myspellsaddon.class_core.pool.name.tooltip", false, parent.poolNameText, slotIndex);
        y = addRow(y, rowSpacing, centerX, "gui.myspellsaddon.class_core.pool.max",
                "gui.myspellsaddon.class_core.pool.max.tooltip", true, parent.poolMaxText, slotIndex);
        y = addRow(y, rowSpacing, centerX, "gui.myspellsaddon.class_core.pool.cost",
                "gui.myspellsaddon.class_core.pool.cost.tooltip", true, parent.poolCostText, slotIndex);
        y = addRow(y, rowSpacing, centerX, "gui.myspellsaddon.class_core.pool.regen",
                "gui.myspellsaddon.class_core.pool.regen.tooltip", true, parent.poolRegenText, slotIndex);
        y = addRow(y, rowSpacing, centerX, "gui.myspellsaddon.class_core.pool.regen_delay",
                "gui.myspellsaddon.class_core.pool.regen_delay.tooltip", true, parent.poolRegenDelayText, slotIndex);
        y = addRow(y, rowSpacing, centerX, "gui.myspellsaddon.class_core.pool.deplete",
                "gui.myspellsaddon.class_core.pool.deplete.tooltip", true, parent.poolDepleteText, slotIndex);

        // "Share Pool With" — cycles among slots whose resource is a custom pool (never this slot).
        Button shareLabel = Button.m_253074_(Component.m_237115_("gui.myspellsaddon.class_core.pool.share"), b -> {})
                .m_252987_(centerX - 150, y, 140, 20)
                .m_253136_();
        shareLabel.f_93623_ = false;
        this.m_142416_(shareLabel);
        // The label is computed from the current share target. cycleShareWith updates it in place
        // after each press.
        shareButton = Button.m_253074_(Component.m_237113_(shareLabel()), b -> cycleShareWith())
                .m_252987_(centerX - 5, y, 110, 20)
                .m_253136_();
        shareButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.myspellsaddon.class_core.pool.share.tooltip")));
        this.m_142416_(shareButton);
        y += rowSpacing;

        // Colors of the pool's HUD bar — swatch buttons opening the color picker.
        y = addColorRow(y, rowSpacing, centerX, "Bar Color", parent.poolColor);
        y = addColorRow(y, rowSpacing, centerX, "Bar Background", parent.poolBgColor);

        this.m_142416_(
                Button.m_253074_(Component.m_237115_("gui.myspellsaddon.class_core.pool.back"), b -> goBack())
                        .m_252987_(centerX - 60, y + 10, 120, 20)
                        .m_253136_());
    }

    private int addRow(int y, int rowSpacing, int centerX, String labelKey, String tooltipKey,
                       boolean numeric, String[] store, int idx) {
        // Left label (read-only, just like the class core items rows).
        Button labelBtn = Button.m_253074_(Component.m_237115_(labelKey), b -> {})
                .m_252987_(centerX - 150, y, 140, 20)
                .m_253136_();
        labelBtn.f_93623_ = false;
        this.m_142416_(labelBtn);

        EditBox box = new EditBox(this.f_96547_, centerX - 5, y, 110, 20, Component.m_237115_(labelKey));
        // Numeric fields allow 8 characters, the name field 32.
        box.m_94199_(numeric ? 8 : 32);
        if (numeric) {
            // Free-text rows get no filter, so any character is accepted there.
            box.m_94153_(ClassCorePoolConfigScreen::isNumericInput);
        }
        // A null stored value shows as an empty box.
        box.m_94144_(store[idx] == null ? "" : store[idx]);
        box.m_257544_(Tooltip.m_257550_(Component.m_237115_(tooltipKey)));
        // The lambda captures the given array and index, so each edit lands straight in that
        // parent entry as raw text.
        box.m_94151_(text -> store[idx] = text);
        this.m_142416_(box);
        return y + rowSpacing;
    }

    /** Color row: a read-only label plus a swatch button opening the color picker. */
    private int addColorRow(int y, int rowSpacing, int centerX, String labelText, int[] store) {
        Button labelBtn = Button.m_253074_(Component.m_237113_(labelText), b -> {})
                .m_252987_(centerX - 150, y, 140, 20)
                .m_253136_();
        labelBtn.f_93623_ = false;
        this.m_142416_(labelBtn);

        // The mask keeps only the RGB bytes for display: 0xFF3366CC becomes 0x3366CC and shows as
        // "#3366CC".
        int rgb = store[slotIndex] & 0x00FFFFFF;
        // The label is a square tinted with the color, followed by its hex code.
        Button swatch = Button.m_253074_(
                        Component.m_237113_("■ ").m_130938_(s -> s.m_131148_(TextColor.m_131266_(rgb)))
                                .m_7220_(Component.m_237113_(String.format(Locale.ROOT, "#%06X", rgb))),
                        b -> Minecraft.m_91087_().m_91152_(new ColorPickerScreen(
                                this, Component.m_237113_(labelText), rgb, picked -> store[slotIndex] = picked)))
                .m_252987_(centerX - 5, y, 110, 20)
                .m_253136_();
        // The tooltip joins the row's literal label with a fixed English suffix.
        swatch.m_257544_(Tooltip.m_257550_(Component.m_237113_(labelText + " of this pool's HUD bar (click to pick)")));
        this.m_142416_(swatch);
        return y + rowSpacing;
    }

    /** The share button's label: "Own" or "Slot N". */
    private String shareLabel() {
        int sw = parent.poolShareWith[slotIndex];
        // Negative, out-of-range or self-pointing values all count as Own. cycleShareWith stores
        // -1 for Own.
        if (sw < 0 || sw >= parent.slotCount || sw == slotIndex) {
            return Component.m_237115_("gui.myspellsaddon.class_core.pool.share.own").getString();
        }
        // The target slot is shown one-based.
        return Component.m_237110_("gui.myspellsaddon.class_core.pool.share.slot", sw + 1).getString();
    }

    /** Cycle the share target: Own → next eligible slot → … → Own. */
    private void cycleShareWith() {
        // total is slotCount+1, so even starting from -1 the scan reaches the wrap to Own within
        // the loop.
        int total = parent.slotCount + 1; // slot indices + "own"
        int cur = parent.poolShareWith[slotIndex];
        // Example with 4 slots and slotIndex 1, where slots 2 and 3 are custom pools: starting
        // from Own (-1), slot 0 is skipped as not a pool and slot 1 as self, stopping at 2. The
        // next press gives 3, and the one after reaches 4 and wraps to -1. With no eligible slot,
        // every press ends on Own.
        for (int step = 0; step < total; step++) {
            cur++;
            if (cur >= parent.slotCount) {
                cur = -1; // wrapped to "Own"
                break;
            }
            if (cur == slotIndex) continue;
            // slotResources holds enum ordinals, turned back into ClassCoreResource here.
            ClassCoreResource res = ClassCoreResource.byOrdinal(parent.slotResources[cur]);
            if (res == ClassCoreResource.CUSTOM_POOL) {
                break; // a valid target
            }
        }
        parent.poolShareWith[slotIndex] = cur;
        // Only the button text is updated; the screen is not rebuilt.
        shareButton.m_93666_(Component.m_237113_(shareLabel()));
    }

    /** Allows digits and a single decimal point. */
    private static boolean isNumericInput(String text) {
        // Empty input is allowed so the field can be cleared.
        if (text.isEmpty()) return true;
        boolean dot = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.') {
                // A second point is refused, so "1.5", ".5" and "5." pass but "1.2.3" does not.
                if (dot) return false;
                dot = true;
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    private void goBack() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent, the same as Back.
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
        // Returns false, so the game is not paused while this screen is open.
        return false;
    }
}
