/*
 * Gives subclasses a modal picker. On first init it builds the sections once, adds a Cancel
 * button, any subclass header buttons and a search box, then calls rebuildContent. rebuildContent
 * filters the sections, lays out section headers and a five-column grid of entry buttons offset by
 * the scroll, and clamps the scroll. Each search edit, header toggle and wheel step calls
 * rebuildContent again, which removes the previous content widgets first. A click, or Enter on the
 * first match, calls onPicked and then afterPick. Expanded section titles live in a static map
 * keyed by screen class, so they outlast each screen instance.
 */
package com.example.myspellsaddon.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Base for the addon's themed pickers: a backdrop panel with a "Cancel" button, a search field,
 * and a scrollable body of collapsible sections. Subclasses supply the sections and handle the
 * picked value.
 */
public abstract class ThemedPickerScreen<T> extends Screen {

    /** One searchable button: the payload plus how it renders and matches the search. */
    public record Entry<T>(T value, String label, String tooltip) {}

    /** A collapsible header plus its entry buttons. */
    public record Section<T>(String title, List<Entry<T>> entries) {}

    /**
     * Entry buttons per grid row. layout splits the content width by this and gives the last
     * column the leftover pixels.
     */
    protected static final int COLUMNS = 5;
    private static final int ROW_HEIGHT = 14;
    /**
     * Vertical pitch of a grid row: ROW_HEIGHT plus a 2-pixel gap. One wheel step scrolls two of
     * these, 32 pixels.
     */
    private static final int ROW_STEP = 16;
    private static final int GAP = 2;
    private static final int SCROLLBAR_WIDTH = 4;

    /**
     * ARGB colours shared with the static drawing helpers. Alpha 0xF0 makes the backdrop slightly
     * translucent; the others are opaque.
     */
    static final int BACKDROP_COLOR = 0xF0101418;
    static final int OUTLINE_COLOR = 0xFF454B52;
    static final int MUTED_TEXT = 0xFF9AA4AF;
    static final int SCROLL_TRACK = 0xFF1C2026;
    static final int SCROLL_THUMB = 0xFF7A2020;

    /** Which sections each picker has expanded, remembered across reopens. */
    private static final Map<Class<?>, Set<String>> EXPANDED = new HashMap<>();

    private final Screen parent;
    /**
     * Null until the first init, then kept, so a reinit reuses the same list instead of calling
     * buildSections again.
     */
    private List<Section<T>> sections;

    /**
     * Kept outside the search box so a reinit can restore the text into the new box.
     */
    private String search = "";
    private int scroll = 0;
    private int maxScroll = 0;
    /**
     * Full height of the filtered layout, including rows that got no widget. It is 0 when no
     * section is shown, which triggers the empty message in render.
     */
    private int contentHeight = 0;
    /**
     * First entry of the first open section in layout order, even when it is scrolled out of view.
     */
    private Entry<T> firstMatch;

    private EditBox searchBox;
    /**
     * Only widgets added through addContent, so clearContent removes these and leaves the header
     * widgets alone.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();

    protected ThemedPickerScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    /** All sections and their entries, built once per screen instance. */
    protected abstract List<Section<T>> buildSections();

    /** Runs the picker's action for the chosen value. */
    protected abstract void onPicked(T value);

    /** Where to go after the action; default returns to the parent screen. */
    protected void afterPick() {
        this.f_96541_.m_91152_(parent);
    }

    /** Hook for extra header buttons at height h. Gets the rightmost free edge and returns how
     * far the search box must shrink. */
    protected int addHeaderButtons(int x, int y, int h) {
        return 0;
    }

    protected Screen parent() {
        return parent;
    }

    /** Titles of the sections expanded for this picker class. */
    private Set<String> expanded() {
        // Keyed by runtime class, so instances of one picker class share expanded titles and
        // different subclasses never do.
        return EXPANDED.computeIfAbsent(getClass(), key -> new HashSet<>());
    }

    /** Panel width, capped at 900. */
    protected int panelWidth() {
        // A 10-pixel margin on each side. For example, width 1200 gives 900 and width 500 gives
        // 480.
        return Math.min(this.f_96543_ - 20, 900);
    }

    /** Panel height. */
    protected int panelHeight() {
        return this.f_96544_ - 20;
    }

    protected int startX() {
        return (this.f_96543_ - panelWidth()) / 2;
    }

    protected int startY() {
        return (this.f_96544_ - panelHeight()) / 2;
    }

    private int headerY() {
        return startY() + 16;
    }

    /**
     * Content starts 20 pixels below the header row: one row step plus 4.
     */
    private int viewportTop() {
        return headerY() + ROW_STEP + 4;
    }

    private int viewportBottom() {
        return startY() + panelHeight() - 6;
    }

    private int contentWidth() {
        return panelWidth() - SCROLLBAR_WIDTH - 4;
    }

    /**
     * Runs on open and on each reinit. It clears every widget, so it must recreate the header and
     * the content, restoring search and scroll from the fields.
     */
    @Override
    protected void m_7856_() {
        if (sections == null) {
            sections = buildSections();
        }
        // This also removes any content widgets from an earlier layout, so the tracking list is
        // cleared to match.
        this.m_169413_();
        this.contentWidgets.clear();
        int x = startX(), panelW = panelWidth(), y = headerY();
        this.m_142416_(ThemedButton.themed(Component.m_237113_("Cancel"), btn -> this.m_7379_())
                .style(ThemedButton.Style.DANGER).bounds(x + panelW - 56, y, 56, ROW_HEIGHT).build());
        // Subclass buttons are placed leftward from just left of Cancel, and the width they report
        // narrows the search box.
        int extraWidth = addHeaderButtons(x + panelW - 56 - GAP, y, ROW_HEIGHT);
        // For example, a 480-wide panel with no extras gives 480 - 56 - 0 - 6 = 418.
        this.searchBox = new ThemedEditBox(this.f_96547_, x + 1, y + 1,
                panelW - 56 - extraWidth - 4 - 2, ROW_HEIGHT - 2, Component.m_237113_("Search"));
        this.searchBox.m_94199_(64);
        this.searchBox.m_94144_(search);
        this.searchBox.m_257771_(Component.m_237113_("Search...").m_130938_(style -> style.m_178520_(0x808080)));
        // Each edit resets the scroll to 0, so a new filter always starts at its first row.
        this.searchBox.m_94151_(text -> {
            this.search = text;
            this.scroll = 0;
            rebuildContent();
        });
        this.m_142416_(this.searchBox);
        this.m_264313_(this.searchBox);
        rebuildContent();
    }

    /** The sections that survive the search filter. */
    private List<Section<T>> filteredSections() {
        // Trimmed, case-insensitive substring match on label or tooltip. For example, "fi" keeps
        // "Fireball". A blank query returns the original list unchanged.
        String query = search.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return sections;
        }
        List<Section<T>> result = new ArrayList<>();
        for (Section<T> section : sections) {
            List<Entry<T>> entries = new ArrayList<>();
            for (Entry<T> entry : section.entries()) {
                if (entry.label().toLowerCase(Locale.ROOT).contains(query)
                        || entry.tooltip().toLowerCase(Locale.ROOT).contains(query)) {
                    entries.add(entry);
                }
            }
            // Sections with no matches are dropped, header and all.
            if (!entries.isEmpty()) {
                result.add(new Section<>(section.title(), entries));
            }
        }
        return result;
    }

    /** Lays out the (filtered) rows from the current scroll offset; widgets outside the viewport
     * are not instantiated. Content height reflects the full list. */
    private void rebuildContent() {
        List<Section<T>> shown = filteredSections();
        clearContent();
        layout(shown);
        // Overflow past the viewport. For example, content 300 in a 200-high viewport gives 100;
        // content that fits gives 0.
        maxScroll = Math.max(0, contentHeight - (viewportBottom() - viewportTop()));
        // The layout above used the old scroll. If a narrower filter or a larger window pushed it
        // out of range, it is clamped and layout runs again so the widgets sit at the clamped
        // offset.
        int clamped = Math.max(0, Math.min(scroll, maxScroll));
        if (clamped != scroll) {
            scroll = clamped;
            clearContent();
            layout(shown);
        }
    }

    private void clearContent() {
        for (AbstractWidget widget : contentWidgets) {
            this.m_169411_(widget);
        }
        contentWidgets.clear();
        // firstMatch is reset here because the next layout sets it again.
        firstMatch = null;
    }

    private void layout(List<Section<T>> shown) {
        int x = startX(), contentW = contentWidth(), viewTop = viewportTop();
        // Rows are placed from the viewport top minus scroll. Entry rows outside the viewport are
        // skipped before they are created, while headers are filtered in addContent.
        int y = viewTop - scroll;
        // A search forces every section open, so matches never hide in collapsed sections. A lone
        // section gets no header and is always open.
        boolean filtering = !search.isBlank();
        boolean collapsible = sections.size() > 1;
        for (Section<T> section : shown) {
            boolean open = !collapsible || filtering || expanded().contains(section.title());
            if (collapsible) {
                String title = section.title();
                // The label shows the state arrow and the entry count of the possibly filtered
                // section. A click toggles the title in the shared set and rebuilds.
                addContent(ThemedButton.themed(
                                Component.m_237113_((open ? "▾ " : "▸ ") + title + " (" + section.entries().size() + ")"),
                                btn -> {
                                    if (!expanded().remove(title)) {
                                        expanded().add(title);
                                    }
                                    rebuildContent();
                                })
                        .style(open ? ThemedButton.Style.PRIMARY : ThemedButton.Style.DEFAULT)
                        .bounds(x, y, contentW, ROW_HEIGHT).build());
                y += ROW_HEIGHT + GAP;
            }
            // A collapsed section contributes only its header, and its entries never become
            // firstMatch.
            if (!open) {
                continue;
            }
            // For example, contentW 472 gives (472 - 8) / 5 = 92 per button.
            int buttonW = (contentW - GAP * (COLUMNS - 1)) / COLUMNS;
            List<Entry<T>> entries = section.entries();
            for (int i = 0; i < entries.size(); i++) {
                Entry<T> entry = entries.get(i);
                if (firstMatch == null) {
                    firstMatch = entry;
                }
                // Entries fill rows left to right, so entry 7 lands in row 1, column 2.
                int ry = y + (i / COLUMNS) * ROW_STEP;
                // A row that is not fully visible gets no widget but still counts toward y and
                // contentHeight.
                if (ry < viewportTop() || ry + ROW_HEIGHT > viewportBottom()) {
                    continue;
                }
                int bx = x + (i % COLUMNS) * (buttonW + GAP);
                // The last column stretches to the right edge. With buttonW 92 its offset is 4 *
                // 94 = 376, so its width is 472 - 376 = 96.
                int width = (i % COLUMNS == COLUMNS - 1) ? contentW - (bx - x) : buttonW;
                addContent(ThemedButton.themed(Component.m_237113_(entry.label()), btn -> pick(entry))
                        .style(ThemedButton.Style.PRIMARY)
                        .tooltip(Component.m_237113_(entry.tooltip()))
                        .bounds(bx, ry, width, ROW_HEIGHT).build());
            }
            // cols is the ceiling of entries / COLUMNS, which is the row count. For example, 11
            // entries take 3 rows, 3 * 16 + 2 = 50 pixels.
            int cols = (entries.size() + COLUMNS - 1) / COLUMNS;
            y += cols * ROW_STEP + GAP;
        }
        // Adding scroll back makes the height independent of the current offset.
        contentHeight = (y + scroll) - viewTop;
    }

    /** Registers scroll-clipped content widgets so search rebuilds can clear them. */
    private void addContent(AbstractWidget widget) {
        int y = widget.m_252907_();
        // Only widgets that fit fully inside the viewport are registered and shown. Others are
        // dropped unadded.
        if (y >= viewportTop() && y + widget.m_93694_() <= viewportBottom()) {
            contentWidgets.add(widget);
            this.m_142416_(widget);
        }
    }

    private void pick(Entry<T> entry) {
        onPicked(entry.value());
        afterPick();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Only the sign of delta counts, so each event moves 32 pixels, up for positive delta,
        // clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta) * ROW_STEP * 2));
        rebuildContent();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter needs a focused box and a non-blank search. It picks firstMatch even if that entry
        // is scrolled out of view.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && searchBox.m_93696_() && !search.isBlank() && firstMatch != null) {
            pick(firstMatch);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent, the same as Cancel.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    static void drawPanel(GuiGraphics graphics, int panelX, int panelY, int panelW, int panelH) {
        // Backdrop and outline extend 4 pixels beyond the panel on every side.
        graphics.m_280509_(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, BACKDROP_COLOR);
        graphics.m_280637_(panelX - 4, panelY - 4, panelW + 8, panelH + 8, OUTLINE_COLOR);
    }

    static void drawScrollbar(GuiGraphics graphics, int trackX, int top, int bottom, int scroll, int maxScroll) {
        // Returning here also keeps the division by maxScroll below from seeing 0.
        if (maxScroll <= 0) {
            return;
        }
        int viewHeight = bottom - top;
        graphics.m_280509_(trackX, top, trackX + SCROLLBAR_WIDTH, bottom, SCROLL_TRACK);
        // The thumb shows the visible fraction, at least 12. For example, view 200 with maxScroll
        // 100 gives 200 * 200 / 300 = 133.
        int thumbH = Math.max(12, viewHeight * viewHeight / (viewHeight + maxScroll));
        // Continuing the example, scroll 50 of 100 puts the thumb at top + 67 * 50 / 100 = top +
        // 33.
        int thumbY = top + (viewHeight - thumbH) * scroll / maxScroll;
        graphics.m_280509_(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbH, SCROLL_THUMB);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = startX(), y = startY(), panelW = panelWidth();
        drawPanel(graphics, x, y, panelW, panelHeight());
        graphics.m_280653_(this.f_96547_, this.f_96539_, x + panelW / 2, y + 2, 0xFFFFFF);
        // contentHeight 0 means no section is shown, so a muted message stands in for the grid.
        if (contentHeight == 0) {
            String message = search.isBlank() ? "Nothing to pick" : "No matches for \"" + search + "\"";
            graphics.m_280137_(this.f_96547_, message, x + panelW / 2, viewportTop() + 8, MUTED_TEXT);
        }
        drawScrollbar(graphics, x + panelW - SCROLLBAR_WIDTH, viewportTop(), viewportBottom(),
                scroll, maxScroll);
        // Widgets are drawn last, on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
