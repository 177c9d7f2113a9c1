/*
 * Shows the effect keys of one spell as a grid of buttons filtered by a search box, and hands the
 * clicked key to onPick before switching back to parent. Typing resets scroll and calls
 * rebuildRows, and the scroll wheel handler also calls it after moving scroll. rebuildRows removes
 * the previous row buttons tracked in rowWidgets and adds a fresh set for the current search and
 * scroll. Layout is recomputed from the screen size on every call through the panel helpers, and
 * filtered() runs again each frame to decide whether to draw the no-match text.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * a searchable list of every effect in one spell. clicking a row hands its key to the
 * callback and returns to the parent screen
 */
public class EffectListScreen extends Screen {

    /**
     * Rows are 14 pixels tall but placed 16 apart, leaving a 2 pixel gap; GAP separates the
     * columns and the search row from the list.
     */
    private static final int ROW_HEIGHT = 14;
    private static final int ROW_STEP = 16;
    private static final int GAP = 4;

    private final Screen parent;
    /**
     * Keeps the spell's order, and a row's number is its index here plus one, so numbers stay the
     * same when the search hides other rows.
     */
    private final List<String> instanceKeys;
    /**
     * Keys missing from labels show and search as the raw key.
     */
    private final Map<String, String> labels;
    /**
     * Only compared with equals, so a null or absent key leaves every row in the default style.
     */
    private final String selected;
    private final Consumer<String> onPick;

    private EditBox searchBox;
    /**
     * search lives on the screen and is passed back into each new search box, so the text survives
     * when the widgets are built again.
     */
    private String search = "";
    private int scroll;
    /**
     * Holds only the row buttons, so rebuildRows can remove them without touching the search box
     * or the Close button.
     */
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();

    public EffectListScreen(Screen parent, List<String> instanceKeys,
                            Map<String, String> labels, String selected, Consumer<String> onPick) {
        super(Component.m_237113_("Effects in this Spell"));
        this.parent = parent;
        this.instanceKeys = instanceKeys;
        this.labels = labels;
        this.selected = selected;
        this.onPick = onPick;
    }

    /**
     * Width less 20, capped at 720 and centred by left(); e.g. a width of 900 gives a 720 wide
     * panel starting at 90.
     */
    private int panelWidth() { return Math.min(this.f_96543_ - 20, 720); }
    private int panelHeight() { return this.f_96544_ - 20; }
    private int left() { return (this.f_96543_ - panelWidth()) / 2; }
    private int top() { return (this.f_96544_ - panelHeight()) / 2; }

    /**
     * One column per full 170 pixels of panel, at least one: a 720 panel gives 4 columns, a 150
     * panel gives 1.
     */
    private int columns() { return Math.max(1, panelWidth() / 170); }
    /**
     * The list starts below the 16 pixel title band, one row step for the search row and a gap, so
     * 36 pixels under top().
     */
    private int listTop() { return top() + 16 + ROW_STEP + GAP; }
    /**
     * Rows that fit between listTop and 6 pixels above the panel bottom, at least one; e.g. height
     * 300 gives top 10, listTop 46 and (10 + 280 - 6 - 46) / 16 = 14 rows.
     */
    private int visibleRows() {
        return Math.max(1, (top() + panelHeight() - 6 - listTop()) / ROW_STEP);
    }

    @Override
    protected void m_7856_() {
        int x = left();
        int y = top() + 16;
        int w = panelWidth();

        // Spans the panel width less 76, leaving room for the 70 wide Close button at the right
        // edge.
        searchBox = new ThemedEditBox(f_96547_, x + 1, y + 1, w - 76, 12, Component.m_237113_("Search"));
        searchBox.m_94199_(64);
        searchBox.m_94144_(search);
        searchBox.m_257771_(Component.m_237113_("Search effects in this spell...")
                .m_130938_(s -> s.m_178520_(0x808080)));
        // Every edit goes back to the first row, since the old offset may lie past the end of a
        // shorter result.
        searchBox.m_94151_(text -> {
            search = text;
            scroll = 0;
            rebuildRows();
        });
        m_142416_(searchBox);
        m_264313_(searchBox);

        m_142416_(ThemedButton.themed(Component.m_237113_("Close"),
                        b -> m_7379_())
                .style(ThemedButton.Style.DANGER)
                .bounds(x + w - 70, y, 70, 14).build());

        rebuildRows();
    }

    private SpellMakerTemplate templateOf(String key) {
        // Null when the key's template id is not registered; callers then leave out the category
        // and description.
        return SpellMakerTemplates.get(HybridSpellTemplate.templateIdOf(key)).orElse(null);
    }

    /**
     * Keeps keys in instanceKeys order whose label (or the key itself when unlabeled) or template
     * category name contains the trimmed, lower-cased search; a blank search keeps every key.
     */
    private List<String> filtered() {
        String s = search.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String key : instanceKeys) {
            SpellMakerTemplate t = templateOf(key);
            String cat = t == null ? "" : t.category().displayName();
            if (s.isEmpty()
                    || labels.getOrDefault(key, key).toLowerCase(Locale.ROOT).contains(s)
                    || cat.toLowerCase(Locale.ROOT).contains(s)) {
                out.add(key);
            }
        }
        return out;
    }

    private void rebuildRows() {
        for (AbstractWidget w : rowWidgets) {
            m_169411_(w);
        }
        rowWidgets.clear();

        List<String> shown = filtered();
        int cols = columns();
        int rows = visibleRows();
        // Ceiling division: 9 keys in 4 columns give 3 rows.
        int totalRows = (shown.size() + cols - 1) / cols;
        // Clamps scroll to 0..totalRows - rows, which also pulls back the wheel handler's
        // unbounded increase; when everything fits, scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, totalRows - rows)));

        int x = left();
        // Columns share the panel width after a GAP between each pair; 720 with 4 columns gives
        // (720 - 12) / 4 = 177.
        int colWidth = (panelWidth() - GAP * (cols - 1)) / cols;

        // Runs from the first index of the scrolled row to the end of the last visible row; e.g.
        // scroll 2 with 4 columns and 14 rows covers indices 8 to 63.
        for (int i = scroll * cols; i < shown.size() && i < (scroll + rows) * cols; i++) {
            String key = shown.get(i);
            int row = (i / cols) - scroll;
            int col = i % cols;
            SpellMakerTemplate t = templateOf(key);
            // indexOf finds the first occurrence, so duplicate keys all show the number of the
            // first one.
            int number = instanceKeys.indexOf(key) + 1;
            MutableComponent tooltip = Component.m_237113_(labels.getOrDefault(key, key)
                    + (t == null ? "" : " - " + t.category().displayName()));
            if (t != null && !t.description().isBlank()) {
                tooltip.m_7220_(Component.m_237113_("\n" + t.description()).m_130940_(ChatFormatting.GRAY));
            }

            ThemedButton button = ThemedButton.themed(
                            Component.m_237113_(number + ". " + labels.getOrDefault(key, key)),
                            b -> {
                                onPick.accept(key);
                                // The pick callback runs before the switch back to parent.
                                f_96541_.m_91152_(parent);
                            })
                    .style(key.equals(selected) ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                    .tooltip(tooltip)
                    .bounds(x + col * (colWidth + GAP), listTop() + row * ROW_STEP, colWidth, ROW_HEIGHT)
                    .build();
            rowWidgets.add(button);
            m_142416_(button);
        }
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Moves one row per wheel event whatever the size of delta; the upper bound is applied in
        // rebuildRows.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        rebuildRows();
        return true;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = left();
        int y = top();
        ThemedPickerScreen.drawPanel(graphics, x, y, panelWidth(), panelHeight());
        graphics.m_280137_(f_96547_, f_96539_.getString() + " (" + instanceKeys.size() + ")",
                x + panelWidth() / 2, y + 3, 0xFFFFFF);

        if (filtered().isEmpty()) {
            graphics.m_280488_(f_96547_, "No effects match.", x + 4, listTop() + 4, 0xFF9AA4AF);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
