/*
 * Shows a searchable, tag-filterable catalogue of available spell components, grouped into
 * collapsible categories plus favourites and recently used sections, and hands the chosen one to a
 * callback. Static fields (expanded categories, per-category sub-filters, active tags, section
 * open flags, scroll, search) are shared by every instance, so they survive reopening and widget
 * rebuilds; only the search text is reset by the constructor. m_7856_ builds the fixed header
 * widgets (cancel, search box, tag chips, toolbar) and then calls rebuildContent, which filters
 * the templates and runs layout. layout feeds layoutPersonalSection and layoutGrid, which turn
 * tiles into buttons through addContent. Scrolling re-runs the whole layout with a new pixel
 * offset. pick records the choice, fires onPick and returns to the parent screen.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.client.PickerPrefs;
import com.example.myspellsaddon.spellmaker.SpellFamilies;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellTags;
import com.example.myspellsaddon.spellmaker.TemplateCategory;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A catalogue of the components an effect can use.
 *
 * <p>The components are tiled across the full modal width {@link #COLUMNS} to a row, and the mouse wheel
 * pans the tiles. Categories are collapsible; picking one fires {@code onPick} and closes.
 */
public class ComponentPickerScreen extends Screen {
    private static final int COLUMNS = 5;
    private static final int ROW_HEIGHT = 14;
    /**
     * Vertical pitch of every row: a 14-pixel button plus 2 pixels of spacing.
     */
    private static final int ROW_STEP = ROW_HEIGHT + 2;
    private static final int GAP = 2;
    private static final int SCROLLBAR_WIDTH = 4;

    private static final int BACKDROP_COLOR = 0xF0101418;
    private static final int OUTLINE_COLOR = 0xFF454B52;
    private static final int MUTED_TEXT = 0xFF9AA4AF;
    
    /**
     * PROJECTILE and SCRIPTED split a list by usesVisualOrEntity, so their two counts always add
     * up to ALL's count.
     */
    private enum SubFilter {

        ALL("All", template -> true),
        PROJECTILE("Projectile / Visual", SpellMakerTemplate::usesVisualOrEntity),
        SCRIPTED("Particle / Scripted", template -> !template.usesVisualOrEntity());

        private final String label;
        private final Predicate<SpellMakerTemplate> test;

        SubFilter(String label, Predicate<SpellMakerTemplate> test) {
            this.label = label;
            this.test = test;
        }
    }

    /** Categories the player has expanded; persists across opens, defaults to collapsed. */
    private static final Set<TemplateCategory> EXPANDED = EnumSet.noneOf(TemplateCategory.class);

    /** Per-category projectile sub-filter, persists across opens. */
    private static final Map<TemplateCategory, SubFilter> SUB_FILTER = new EnumMap<>(TemplateCategory.class);

    /** Active capability-tag filters, AND-ed together. Persists across opens. */
    private static final Set<String> ACTIVE_TAGS = new LinkedHashSet<>();

    /** Tag-filter chips wrap at this many per row. */
    private static final int CHIPS_PER_ROW = 6;

    private static boolean favoritesOpen = true;
    private static boolean recentsOpen = true;
    /**
     * Pixel offset of the scrollable content; rebuildContent clamps it to the range 0..maxScroll.
     */
    private static int scroll = 0;

    /** Static so it survives widget rebuilds; reset whenever the screen is opened. */
    private static String search = "";

    private final Screen parent;
    private final Consumer<SpellMakerTemplate> onPick;

    private EditBox searchBox;
    /**
     * Only the scrollable widgets are tracked here, so each rebuild can remove them without
     * touching the fixed header widgets.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    /**
     * Chip buttons keyed by tag, kept so refreshChipCounts can relabel them without rebuilding
     * them.
     */
    private final Map<String, ThemedButton> chips = new HashMap<>();
    /**
     * Both values are recomputed by rebuildContent/layout; render reads them to draw the scrollbar
     * and the empty-result message.
     */
    private int maxScroll = 0;
    private int contentHeight = 0;

    /** First effect that passed the filter; Enter picks it. */
    private SpellMakerTemplate firstMatch;

    public ComponentPickerScreen(Screen parent, Consumer<SpellMakerTemplate> onPick) {
        super(Component.m_237113_("Add Effect"));
        this.parent = parent;
        this.onPick = onPick;
        // Clearing the search makes each open start unfiltered by text, while tag filters and
        // expanded categories carry over.
        search = ""; 
    }
    /**
     * The panel spans f_96543_ less a 20-pixel margin, capped at 900; e.g. 1000 gives 900 and 600
     * gives 580.
     */
    private int panelWidth() {
        return Math.min(this.f_96543_ - 20, 900);
    }

    private int panelHeight() {
        return this.f_96544_ - 20;
    }

    private int startX() {
        return (this.f_96543_ - panelWidth()) / 2;
    }

    private int startY() {
        return (this.f_96544_ - panelHeight()) / 2;

    }
    private int headerY() {
        return startY() + 16;
    }

    /** Number of tag-chip rows the toolbar occupies (CHIPS_PER_ROW chips wide). */
    private int chipRows() {
        // Ceiling division; e.g. 13 tags give (13 + 5) / 6 = 3 rows, and no tags give 0 rows.
        return (SpellTags.ALL.size() + CHIPS_PER_ROW - 1) / CHIPS_PER_ROW;
    }

    /**
     * Top edge of the scrollable category/tile viewport. Sits below the header row, the
     * tag-chip rows, and one row for the Expand/Collapse/Clear buttons.
     */
    private int viewportTop() {
        // Skips the search row, every chip row and the toolbar row (2 + chipRows steps), plus 4
        // pixels; with 3 chip rows that is headerY + 84.
        return headerY() + ROW_STEP * (2 + chipRows()) + 4;
    }

    private int viewportBottom() {
        return startY() + panelHeight() - 6;
    }

    private int contentWidth() {
        // Reserves a gap, the scrollbar and another gap on the right, so the content is 8 pixels
        // narrower than the panel.
        return panelWidth() - GAP - SCROLLBAR_WIDTH - GAP;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // Both tracking collections are emptied because every widget below is created anew.
        contentWidgets.clear();
        chips.clear();
        int startX = startX();
        int width = panelWidth();
        int headerY = headerY();
        m_142416_(ThemedButton.themed(Component.m_237113_("Cancel"), btn -> m_7379_())
                .style(ThemedButton.Style.DANGER)
                .bounds(startX + width - 56, headerY, 56, ROW_HEIGHT).build());
        // The search box fills the row apart from the 56-pixel Cancel button and a 6-pixel gap.
        searchBox = new ThemedEditBox(f_96547_, startX + 1, headerY + 1, width - 56 - 6, ROW_HEIGHT - 2,
                Component.m_237113_("Search"));
        searchBox.m_94199_(64);
        searchBox.m_94144_(search);
        searchBox.m_257771_(Component.m_237113_("Search effects...").m_130938_(s -> s.m_178520_(0x808080)));
        // Typing resets the scroll and refreshes only the chip labels and the content; the header
        // widgets, this box included, are left in place.
        searchBox.m_94151_(value -> {
            search = value;
            scroll = 0;
            refreshChipCounts();
            rebuildContent();
        });
        m_142416_(searchBox);
        m_264313_(searchBox);
        // The last column takes the leftover pixels; e.g. width 900 gives chips 148 wide, and the
        // sixth chip starts 750 in and is 150 wide.
        int chipWidth = (width - GAP * (CHIPS_PER_ROW - 1)) / CHIPS_PER_ROW;
        for (int i = 0; i < SpellTags.ALL.size(); i++) {
            String tag = SpellTags.ALL.get(i);
            boolean active = ACTIVE_TAGS.contains(tag);
            int col = i % CHIPS_PER_ROW;
            int chipX = startX + col * (chipWidth + GAP);
            int chipW = col == CHIPS_PER_ROW - 1 ? width - (chipX - startX) : chipWidth;
            // Chip row i / 6 sits one or more steps below the search row.
            int chipY = headerY + ROW_STEP * (1 + i / CHIPS_PER_ROW) + GAP;
            ThemedButton chip = ThemedButton.themed(Component.m_237113_(tag), btn -> {
                // remove returns false when the tag was inactive, so one click toggles it.
                if (!ACTIVE_TAGS.remove(tag)) {
                    ACTIVE_TAGS.add(tag);
                }
                scroll = 0;
                // A tag's style and tooltip are fixed when its chip is built, so a toggle calls
                // m_232761_ rather than only rebuildContent.
                m_232761_();
            }).style(active ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                    .tooltip(Component.m_237113_(active
                            ? "Click to remove this filter"
                            : "Show only effects tagged \"" + tag + "\""))
                    .bounds(chipX, chipY, chipW, ROW_HEIGHT).build();
            chips.put(tag, chip);
            m_142416_(chip);
        }
        // Must run after the loop, because it only relabels chips already in the map.
        refreshChipCounts();

        int toolbarY = headerY + ROW_STEP * (1 + chipRows()) + GAP;
        // Three toolbar buttons share the width, and the third takes the remainder; width 900
        // gives 298, 298 and 300.
        int barWidth = (width - 2 * GAP) / 3;
        m_142416_(ThemedButton.themed(Component.m_237113_("Expand All"), btn -> {
            // Expanding keeps the current scroll; collapsing resets it, since the content usually
            // shrinks.
            EXPANDED.addAll(List.of(TemplateCategory.values()));
            rebuildContent();
        }).bounds(startX, toolbarY, barWidth, ROW_HEIGHT).build());
        m_142416_(ThemedButton.themed(Component.m_237113_("Collapse All"), btn -> {
            EXPANDED.clear();
            scroll = 0;
            rebuildContent();
        }).bounds(startX + barWidth + GAP, toolbarY, barWidth, ROW_HEIGHT).build());
        int third = width - 2 * (barWidth + GAP);
        ThemedButton clear = ThemedButton.themed(Component.m_237113_("Clear Tag Filters"), btn -> {
            ACTIVE_TAGS.clear();
            scroll = 0;
            m_232761_();
        }).style(ThemedButton.Style.DANGER)
                .bounds(startX + 2 * (barWidth + GAP), toolbarY, third, ROW_HEIGHT).build();
        // The clear button's f_93623_ follows whether any tag is active; it only changes on a full
        // rebuild, which every tag change triggers.
        clear.f_93623_ = !ACTIVE_TAGS.isEmpty();
        m_142416_(clear);

        rebuildContent();
    }

    /**
     * Each chip's count is the number of search matches that carry that tag and all active tags.
     * An active chip therefore shows the current result count, and an inactive one shows how many
     * results adding it would leave.
     */
    private void refreshChipCounts() {
        List<SpellMakerTemplate> searchMatches = HybridSpellTemplate.availableComponents().stream()
                .filter(ComponentPickerScreen::matchesSearch)
                .toList();
        for (Map.Entry<String, ThemedButton> entry : chips.entrySet()) {
            String tag = entry.getKey();
            long count = searchMatches.stream()
                    .filter(t -> {
                        Set<String> tags = SpellTags.of(t);
                        return tags.contains(tag) && tags.containsAll(ACTIVE_TAGS);
                    })
                    .count();
            entry.getValue().m_93666_(Component.m_237113_(tag + " (" + count + ")"));
        }
    }

    private static boolean matchesSearch(SpellMakerTemplate template) {
        // Trimmed and lower-cased with Locale.ROOT; a blank needle matches everything, otherwise
        // any substring of name, id, description or a tag matches.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return true;
        }
        return template.displayName().toLowerCase(Locale.ROOT).contains(needle)
                || template.id().toLowerCase(Locale.ROOT).contains(needle)
                || template.description().toLowerCase(Locale.ROOT).contains(needle)
                || SpellTags.of(template).stream().anyMatch(tag -> tag.toLowerCase(Locale.ROOT).contains(needle));
    }
    private static boolean matches(SpellMakerTemplate template) {
        // containsAll on an empty set is true, so with no active tags only the search applies.
        return matchesSearch(template) && SpellTags.of(template).containsAll(ACTIVE_TAGS);
    }

    /**
     * While this is true, every non-empty category is forced open in layout.
     */
    private static boolean filtering() {
        return !search.isBlank() || !ACTIVE_TAGS.isEmpty();
    }

    /**
     * Turns stored ids into templates in the stored order. An unknown id is dropped, and so is a
     * template filtered out by matches; break stops at the first template with that id.
     */
    private static List<SpellMakerTemplate> resolve(Iterable<String> ids) {
        List<SpellMakerTemplate> out = new ArrayList<>();
        for (String id : ids) {
            for (SpellMakerTemplate template : HybridSpellTemplate.availableComponents()) {
                if (template.id().equals(id)) {
                    if (matches(template)) {
                        out.add(template);
                    }
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Keyed by enum, so categories with no match are simply absent; each list is sorted by display
     * name.
     */
    private Map<TemplateCategory, List<SpellMakerTemplate>> matchesByCategory() {
        Map<TemplateCategory, List<SpellMakerTemplate>> byCategory = new EnumMap<>(TemplateCategory.class);
        for (SpellMakerTemplate template : HybridSpellTemplate.availableComponents()) {
            if (!matches(template)) {
                continue;
            }
            byCategory.computeIfAbsent(template.category(), c -> new ArrayList<>()).add(template);
        }
        byCategory.values().forEach(list -> list.sort(Comparator.comparing(SpellMakerTemplate::displayName)));
        return byCategory;
    }

    private void rebuildContent() {
        for (AbstractWidget widget : contentWidgets) {
            m_169411_(widget);
        }
        contentWidgets.clear();
        // Reset so the layout pass sets it again to the first tile laid out.
        firstMatch = null;

        boolean filtering = filtering();
        Map<TemplateCategory, List<SpellMakerTemplate>> groups = matchesByCategory();

        layout(groups, filtering);

        // Layout needs scroll to place widgets, but maxScroll is only known after a pass. When
        // scroll is out of range, for example 200 after a filter shrinks maxScroll to 50, the
        // content is laid out again at the clamped value.
        int viewport = viewportBottom() - viewportTop();
        maxScroll = Math.max(0, contentHeight - viewport);
        int clamped = Math.max(0, Math.min(scroll, maxScroll));
        if (clamped != scroll) {
            scroll = clamped;
            
            for (AbstractWidget widget : contentWidgets) {
                m_169411_(widget);
            }
            contentWidgets.clear();
            layout(groups, filtering);
        }
    }

    /** Lays out the full content (personal sections + category grids) scrolled by {@code scroll}. */
    private void layout(Map<TemplateCategory, List<SpellMakerTemplate>> groups, boolean filtering) {
        int startX = startX();
        int contentWidth = contentWidth();
        int top = viewportTop();
        // Content coordinates start at the viewport top and move up by the scroll offset.
        int y = top - scroll;

        // Favourites are re-sorted by name, while recents keep the order PickerPrefs returns.
        List<SpellMakerTemplate> favorites = new ArrayList<>(resolve(PickerPrefs.favorites()));
        favorites.sort(Comparator.comparing(SpellMakerTemplate::displayName));
        y = layoutPersonalSection("★ Favorites", favorites, favoritesOpen,
                () -> favoritesOpen = !favoritesOpen, startX, contentWidth, y);
        y = layoutPersonalSection("Recently Used", resolve(PickerPrefs.recents()), recentsOpen,
                () -> recentsOpen = !recentsOpen, startX, contentWidth, y);

        for (TemplateCategory category : TemplateCategory.values()) {
            List<SpellMakerTemplate> groupList = groups.get(category);
            if (groupList == null || groupList.isEmpty()) {
                continue;
            }
            // While filtering, a header click still toggles EXPANDED, but the change only shows
            // once the filters are cleared.
            boolean open = filtering || EXPANDED.contains(category);
            String header = (open ? "▾ " : "▸ ") + category.displayName() + " (" + groupList.size() + ")";
            addContent(ThemedButton.themed(Component.m_237113_(header), btn -> {
                if (!EXPANDED.remove(category)) {
                    EXPANDED.add(category);
                }
                rebuildContent();
            }).style(open ? ThemedButton.Style.PRIMARY : ThemedButton.Style.DEFAULT)
                    .bounds(startX, y, contentWidth, ROW_HEIGHT).build());
            y += ROW_STEP;
            if (open) {
                List<SpellMakerTemplate> shown = groupList;
                long visualCount = groupList.stream().filter(SpellMakerTemplate::usesVisualOrEntity).count();
                // The sub-filter bar appears only when a category mixes both kinds; otherwise one
                // option would equal ALL and the other would be empty, and any saved sub-filter is
                // ignored.
                if (visualCount > 0 && visualCount < groupList.size()) {
                    SubFilter current = SUB_FILTER.getOrDefault(category, SubFilter.ALL);
                    SubFilter[] options = SubFilter.values();
                    int barWidth = (contentWidth - GAP * (options.length - 1)) / options.length;
                    for (int i = 0; i < options.length; i++) {
                        SubFilter option = options[i];
                        // Counts are taken over the whole category list, not over the sub-filtered
                        // list.
                        long count = groupList.stream().filter(option.test).count();
                        int bx = startX + i * (barWidth + GAP);
                        int bw = i == options.length - 1 ? contentWidth - (bx - startX) : barWidth;
                        addContent(ThemedButton.themed(Component.m_237113_(option.label + " (" + count + ")"), btn -> {
                            SUB_FILTER.put(category, option);
                            rebuildContent();
                        }).style(option == current ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                                .bounds(bx, y, bw, ROW_HEIGHT).build());
                    }
                    y += ROW_STEP;
                    
                    shown = groupList.stream().filter(current.test).toList();
                }
                y = layoutGrid(shown, true, startX, contentWidth, y);
                y += GAP;
            }
        }
        // Adding scroll back gives the unscrolled content height; it is 0 only when no section or
        // category produced any rows.
        contentHeight = y + scroll - top;
    }

    private int layoutPersonalSection(String title, List<SpellMakerTemplate> templates, boolean open, Runnable toggle,
                                      int startX, int contentWidth, int y) {
        // An empty section gets no header at all, so a new player with no favourites sees only the
        // categories.
        if (templates.isEmpty()) {
            return y;
        }
        String header = (open ? "▾ " : "▸ ") + title + " (" + templates.size() + ")";
        addContent(ThemedButton.themed(Component.m_237113_(header), btn -> {
            toggle.run();
            rebuildContent();
        }).style(open ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                .bounds(startX, y, contentWidth, ROW_HEIGHT).build());
        y += ROW_STEP;
        if (open) {
            y = layoutGrid(templates, false, startX, contentWidth, y) + GAP;
        }
        return y;
    }

    /** One grid tile: a single effect, or a grouped element family (clicking opens {@link FamilyPickerScreen}). */
    private record Tile(SpellMakerTemplate single, String family, List<SpellMakerTemplate> members) {
    }

    /**
     * Collapses effect families into one {@link Tile} each when {@code group} is set. A family with a
     * single member stays a plain single tile. Only the main category grid groups; the favorites and
     * recents sections always show individual effects.
     */
    private static List<Tile> tiles(List<SpellMakerTemplate> shown, boolean group) {
        Map<String, List<SpellMakerTemplate>> families = new HashMap<>();
        if (group) {
            for (SpellMakerTemplate t : shown) {
                String family = SpellFamilies.familyOf(t);
                if (family != null) {
                    families.computeIfAbsent(family, k -> new ArrayList<>()).add(t);
                }
            }
        }
        List<Tile> out = new ArrayList<>();
        Set<String> openedFamilies = new HashSet<>();
        for (SpellMakerTemplate t : shown) {
            String family = group ? SpellFamilies.familyOf(t) : null;
            List<SpellMakerTemplate> members = family == null ? null : families.get(family);
            if (members == null || members.size() < 2) {
                out.add(new Tile(t, null, null));
            } else if (openedFamilies.add(family)) {
                out.add(new Tile(null, family, members));
            }
        }
        return out;
    }

    /**
     * Tiles {@code shown} across the full width in {@link #COLUMNS} columns, returning the y just
     * below the last row. Left-click picks/opens; right-click toggles the favorite star.
     */
    private int layoutGrid(List<SpellMakerTemplate> shown, boolean group, int startX, int contentWidth, int y) {
        // E.g. contentWidth 892 gives cells (892 - 8) / 5 = 176 wide; the fifth column starts 712
        // in and takes the remaining 180.
        int cellWidth = (contentWidth - (COLUMNS - 1) * GAP) / COLUMNS;
        List<Tile> tiles = tiles(shown, group);
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = startX + col * (cellWidth + GAP);
            int width = col == COLUMNS - 1 ? contentWidth - (x - startX) : cellWidth;
            if (tile.single() == null) {
                // firstMatch is set even for tiles that addContent later discards as off-screen,
                // so Enter can pick an effect that is not visible.
                if (firstMatch == null) {
                    firstMatch = tile.members().get(0); // bare family name -> first variant
                }
                List<SpellMakerTemplate> members = tile.members();
                String hint = tile.family() + " - " + members.size() + " variants\n"
                        + SpellFamilies.blurb(tile.family()) + "\nClick to choose a variant";
                addContent(ThemedButton.themed(
                                Component.m_237113_("▸ " + tile.family() + " (" + members.size() + ")"),
                                btn -> f_96541_.m_91152_(
                                        new FamilyPickerScreen(this, tile.family(), members, this::pick)))
                        .style(ThemedButton.Style.ACCENT)
                        .tooltip(Component.m_237113_(hint))
                        .bounds(x, y + row * ROW_STEP, width, ROW_HEIGHT).build());
            } else {
                SpellMakerTemplate t = tile.single();
                if (firstMatch == null) {
                    firstMatch = t;
                }
                boolean favorite = PickerPrefs.isFavorite(t.id());
                Component tooltip = PickerTooltips.of(t, SpellFamilies.hintOf(t), favorite);
                addContent(ThemedButton.themed(Component.m_237113_((favorite ? "★ " : "") + t.displayName()), btn -> pick(t))
                        .style(ThemedButton.Style.PRIMARY)
                        .tooltip(tooltip)
                        .onRightClick(() -> {
                            PickerPrefs.toggleFavorite(t.id());
                            rebuildContent();
                        })
                        .bounds(x, y + row * ROW_STEP, width, ROW_HEIGHT).build());
            }
        }
        // Adds the row count, rounded up, times ROW_STEP; an empty list returns y unchanged.
        return y + ((tiles.size() + COLUMNS - 1) / COLUMNS) * ROW_STEP;
    }

    private void addContent(AbstractWidget widget) {
        // Widgets that fail the viewport bounds check are neither added nor tracked, so they need
        // no removal later.
        if (widget.m_252907_() < viewportTop() || widget.m_252907_() + widget.m_93694_() > viewportBottom()) {
            return;
        }
        contentWidgets.add(widget);
        m_142416_(widget);
    }

    private void pick(SpellMakerTemplate template) {
        // The pick is recorded before the callback, and the screen closes last, returning to the
        // parent.
        PickerPrefs.recordPick(template.id());
        onPick.accept(template);
        m_7379_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // When there is nothing to scroll, the wheel event goes to the default handling.
        if (maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Only the sign of delta counts, and each notch moves two rows (32 pixels); e.g. scroll 10
        // with delta +1 gives -22, clamped to 0.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta) * ROW_STEP * 2));
        rebuildContent();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter picks only with a non-blank search and an existing first match, and only when the
        // m_93696_ check on the search box passes.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && searchBox.m_93696_() && !search.isBlank() && firstMatch != null) {
            pick(firstMatch);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent without calling onPick.
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int startX = startX();
        int startY = startY();
        int width = panelWidth();
        int height = panelHeight();
        graphics.m_280509_(startX - 4, startY - 4, startX + width + 4, startY + height + 4, BACKDROP_COLOR);
        graphics.m_280637_(startX - 4, startY - 4, width + 8, height + 8, OUTLINE_COLOR);
        graphics.m_280653_(f_96547_, f_96539_, startX + width / 2, startY + 2, 0xFFFFFF);
        // The wording depends on whether tag filters are active; with none it quotes the search
        // text alone.
        if (contentHeight == 0) {
            String video = ACTIVE_TAGS.isEmpty()
                    ? "No effects match \"" + search + "\""
                    : "No effects match the search and tags: " + String.join(" + ", ACTIVE_TAGS);
            graphics.m_280137_(f_96547_, video, startX + width / 2, viewportTop() + 8, MUTED_TEXT);
        }
        if (maxScroll > 0) {
            int barX = startX + width - SCROLLBAR_WIDTH;
            int barTop = viewportTop();
            int barHeight = viewportBottom() - barTop;
            graphics.m_280509_(barX, barTop, barX + SCROLLBAR_WIDTH, barTop + barHeight, 0xFF1C2026);
            // The thumb shrinks in proportion to the hidden content, with a minimum of 12; e.g.
            // barHeight 300 and maxScroll 300 give 150.
            int thumb = Math.max(12, barHeight * barHeight / (barHeight + maxScroll));
            // The thumb moves over the free track in proportion to scroll; e.g. scroll 150 of 300
            // puts it 75 pixels down.
            int thumbY = barTop + (barHeight - thumb) * scroll / maxScroll;
            graphics.m_280509_(barX, thumbY, barX + SCROLLBAR_WIDTH, thumbY + thumb, 0xFF7A2020);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
