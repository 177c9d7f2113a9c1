/*
 * Lists one family's variant templates, sorted by SpellFamilies.order, as a single column of
 * buttons with a hint drawn to their right, plus Back and Cancel along the bottom. Left-click
 * passes the template to onPick; right-click flips its favorite flag in PickerPrefs and then calls
 * m_232761_. The widget pass and the render pass walk the variants with the same start, step and
 * cut-off, so each hint lines up with its button and stops where the buttons stop.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.client.PickerPrefs;
import com.example.myspellsaddon.spellmaker.SpellFamilies;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * the picked family's concrete variants as one column of wide buttons - click one to use
 * it, right-click to toggle it as a favorite. each row shows a faded hint beside it and
 * the family's one-line blurb sits under the title
 */
public class FamilyPickerScreen extends Screen {

    private static final int ROW_HEIGHT = 14;
    private static final int ROW_STEP = 16;

    private final Screen picker;
    private final String family;
    private final List<SpellMakerTemplate> variants;
    private final Consumer<SpellMakerTemplate> onPick;

    public FamilyPickerScreen(Screen picker, String family, List<SpellMakerTemplate> variants,
                              Consumer<SpellMakerTemplate> onPick) {
        super(Component.m_237113_(family));
        this.picker = picker;
        this.family = family;
        // Copies before sorting, so the caller's list keeps its own order.
        this.variants = new ArrayList<>(variants);
        this.variants.sort(Comparator.comparingInt(SpellFamilies::order));
        this.onPick = onPick;
    }

    private int panelWidth() { return Math.min(this.f_96543_ - 20, 460); }
    private int panelHeight() {
        // Room for the title and blurb (44), one step per variant and 22 for the bottom buttons,
        // capped at the height less 20; e.g. 5 variants give 44 + 80 + 22 = 146.
        return Math.min(this.f_96544_ - 20, 44 + variants.size() * ROW_STEP + 22);
    }
    private int startX() { return (this.f_96543_ - panelWidth()) / 2; }
    private int startY() { return (this.f_96544_ - panelHeight()) / 2; }

    /**
     * Buttons take half the panel, at most 170, and the rest of the row holds the hint.
     */
    private int buttonWidth() { return Math.min(170, panelWidth() / 2); }

    @Override
    protected void m_7856_() {
        int x = startX();
        int y = startY() + 30;
        int w = buttonWidth();
        // The last row must end 22 above the panel bottom, clear of the Back and Cancel row.
        int maxY = startY() + panelHeight() - 16 - 6;

        for (SpellMakerTemplate t : variants) {
            // Stops at the first row that would overflow, so a short window hides the trailing
            // variants.
            if (y + ROW_HEIGHT > maxY) {
                break;
            }
            boolean fav = PickerPrefs.isFavorite(t.id());
            m_142416_(ThemedButton.themed(
                            Component.m_237113_((fav ? "\u2605 " : "") + t.displayName()),
                            b -> onPick.accept(t))
                    .style(ThemedButton.Style.PRIMARY)
                    .tooltip(PickerTooltips.of(t, null, fav))
                    .onRightClick(() -> {
                        PickerPrefs.toggleFavorite(t.id());
                        this.m_232761_();
                    })
                    .bounds(x, y, w, ROW_HEIGHT)
                    .build());
            y += ROW_STEP;
        }

        int bottom = startY() + panelHeight() - ROW_HEIGHT - 2;
        int halfGap = 2;
        // Back and Cancel split the panel width with a 2 pixel gap; Cancel takes the remainder so
        // an odd width is not lost, e.g. 459 gives 228 and 229.
        int bw = (panelWidth() - halfGap) / 2;
        m_142416_(ThemedButton.themed(Component.m_237113_("< Back"), b -> m_7379_())
                .bounds(x, bottom, bw, ROW_HEIGHT).build());
        m_142416_(ThemedButton.themed(Component.m_237113_("Cancel"), b -> {
                    // Switches to the picker and then also runs the picker's own m_7379_.
                    f_96541_.m_91152_(picker);
                    picker.m_7379_();
                })
                .style(ThemedButton.Style.DANGER)
                .bounds(x + bw + halfGap, bottom, panelWidth() - bw - halfGap, ROW_HEIGHT).build());
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(picker);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        int x = startX();
        int y = startY();
        int w = panelWidth();
        int h = panelHeight();

        graphics.m_280509_(x - 4, y - 4, x + w + 4, y + h + 4, 0xF0101418);
        graphics.m_280637_(x - 4, y - 4, w + 8, h + 8, 0xFF454B52);

        graphics.m_280137_(f_96547_, f_96539_.getString() + " - choose a variant (" + variants.size() + ")",
                x + w / 2, y + 2, 0xFFFFFF);

        // The blurb is cut to the panel width so it stays inside the panel.
        String blurb = f_96547_.m_92834_(SpellFamilies.blurb(family), w);
        graphics.m_280137_(f_96547_, blurb, x + w / 2, y + 15, 0xFF9AA4AF);

        int rowY = y + 30;
        // The hint column starts 6 pixels right of the buttons and takes the remaining width.
        int hintX = x + buttonWidth() + 6;
        int hintW = w - buttonWidth() - 6;
        int maxY = y + h - 16 - 6;
        for (SpellMakerTemplate t : variants) {
            if (rowY + ROW_HEIGHT > maxY) {
                break;
            }
            String hint = SpellFamilies.hintOf(t);
            // Variants without a hint leave their row blank.
            if (hint != null) {
                graphics.m_280488_(f_96547_, f_96547_.m_92834_(hint, hintW), hintX, rowY + 3, 0xFFD8DEE4);
            }
            rowY += ROW_STEP;
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
