/*
 * Builds and edits a spell for the "hybrid" template on the client, then sends it to the server as
 * a CraftSpellPacket. All editable state lives in the screen's fields, chiefly the ParamValues
 * map. Widgets are throwaway views that rebuild() or rebuildMain() recreate from those fields:
 * button and picker handlers write into the fields and then call one of the two, while text boxes
 * write on every keystroke without a rebuild. rebuild() redoes the sidebar and the main panel;
 * rebuildMain() redoes only the tab row, the header and the scrolled rows, which are offset by
 * scroll and culled to the viewport. Child screens get this screen as parent plus a callback that
 * writes back into the fields.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.network.CraftSpellPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.spellmaker.BeamFx;
import com.example.myspellsaddon.spellmaker.CastAnimationStack;
import com.example.myspellsaddon.spellmaker.ClientSpellIconCache;
import com.example.myspellsaddon.spellmaker.CraftedSpellData;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellAnimationIds;
import com.example.myspellsaddon.spellmaker.SpellIconUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.SplitPatterns;
import com.example.myspellsaddon.spellmaker.TrajectoryPatterns;
import com.example.myspellsaddon.spellmaker.VisualTransform;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import static com.example.myspellsaddon.client.gui.ThemedButton.themed;

/**
 * Client-side Spell Maker screen.
 *
 * Layout: left sidebar (name / import-export / settings / craft), main panel with
 * a tab row (one tab per component on the spell + an "Animations" tab) and
 * below it the widgets of the currently selected tab, grouped into
 * collapsible sections.
 */
public class SpellMakerScreen extends Screen {

    /**
     * Fixed width of the left column; the main panel starts this far from the panel edge plus two
     * gaps (see mainX).
     */
    private static final int SIDEBAR_WIDTH = 150;
    /**
     * Height of every ordinary row widget; ROW_STEP below advances 2 px more, so stacked rows keep
     * a 2 px gap.
     */
    private static final int ROW_HEIGHT = 16;
    private static final int ROW_STEP = 18;
    /** Tab buttons height/step; beyond MAX_TAB_ROWS rows the tab row switches
     *  to a one-row compact bar. */
    private static final int TAB_HEIGHT = 14;
    /**
     * Vertical advance per tab row, 2 px more than TAB_HEIGHT; section header bars reuse it as
     * their own step.
     */
    private static final int TAB_STEP = 16;
    /**
     * buildTabs compares its computed row count with this; e.g. with 7 columns, 13 effects plus
     * the two extra cells need 3 rows, so the compact bar is used.
     */
    private static final int MAX_TAB_ROWS = 2;
    private static final int GAP = 4;
    /**
     * Reserved at the right edge of the main panel so content rows end before the scrollbar that
     * render() draws there.
     */
    private static final int SCROLLBAR_WIDTH = 4;
    /**
     * Colour of the param and animation-row labels added through addScrolledLabel.
     */
    private static final int LABEL_COLOR = 0xFFE0E0E0;

    /** Synthetic tab key for the cast-animation stack tab. */
    private static final String ANIMATIONS_TAB = "__animations";
    /**
     * Cycling order for the sidebar School button and SCHOOL params; nextInArray steps through it
     * and wraps from the last entry back to the first.
     */
    private static final String[] SCHOOLS = SchoolIds.ALL;

    /** Sub-groups within an effect tab, each rendered as its own collapsible
     *  section. Declaration order is the display order. */
    private enum Section {
        /**
         * Fallback section: sectionOf returns it for any param none of its checks match.
         */
        GENERAL("General"),
        SOUNDS("Sounds: On Cast"),
        HIT_SOUNDS("Sounds: On Hit"),
        KILL_SOUNDS("Sounds: On Kill"),
        BUILTIN_SOUNDS("Sounds: Built-in"),
        VISUALS("Visuals"),
        BEAMS("Beams"),
        DOT("Damage Over Time"),
        ON_HIT("On-Hit Effects"),
        PARTICLES("Particles"),
        STEPS("Step Pattern"),
        OUTCOMES("Roulette Outcomes"),
        BOUND_SPELL("Bound Spell");

        /**
         * Shown in the section header bar, followed by the number of params in that section.
         */
        private final String title;

        Section(String title) {
            this.title = title;
        }
    }

    /** Currently folded sections; starts with the rarely-touched groups. */
    private static final Set<Section> COLLAPSED = new HashSet<>(Set.of(
            Section.PARTICLES, Section.BOUND_SPELL, Section.BEAMS,
            Section.HIT_SOUNDS, Section.KILL_SOUNDS, Section.BUILTIN_SOUNDS));

    /**
     * Fixed to the "hybrid" template in the constructor; its id must match a held scroll for
     * loading and is sent in the craft packet.
     */
    private final SpellMakerTemplate template;
    /**
     * Not final: import, library load and held-scroll load replace the whole map, and every widget
     * reads and writes through this field at the time it runs.
     */
    private ParamValues values;
    private String customName = "";
    /**
     * Kept within 1..5: the sidebar button cycles it and loadHeldScroll clamps the loaded level
     * into that range.
     */
    private int spellLevel = 1;
    /**
     * Scroll morph item id as "namespace:path"; blank shows as "Default" and is sent as-is in the
     * craft packet.
     */
    private String iconItemId = "";
    /** Icon (item id) for the scroll's bound spell — set from an existing
     *  scroll on load, chosen via the sidebar "Icon" button, sent on Craft.
     *  Empty = default. */
    private String spellIconItemId = "";

    /** Hand being edited when a held scroll was loaded. */
    private InteractionHand editingHand = null;

    /** Selected tab: a component id, or {@link #ANIMATIONS_TAB}. */
    private String selectedTab;
    /**
     * Pixel offset into the scrolled content; maxScroll is the upper bound measured by the last
     * layoutMain, and both are reset to 0 when the tab changes.
     */
    private int scroll = 0;
    private int maxScroll = 0;
    /** Content-area top/bottom used by layoutMain for culling. */
    private int viewportTop;
    /**
     * Bottom of the scrolled area, 4 px above the panel bottom; the scrollbar is drawn between
     * these two bounds.
     */
    private int viewportBottom;

    /** Main-panel widgets - recreated on every selection/scroll change. */
    private final List<AbstractWidget> mainWidgets = new ArrayList<>();
    /** Sidebar text labels. */
    private final List<Label> sidebarLabels = new ArrayList<>();
    /**
     * Labels for the main panel; filled during layout, emptied by clearMain and drawn each frame
     * by render.
     */
    private final List<Label> mainLabels = new ArrayList<>();

    /** Scaled-to-fit text: long labels shrink to their column instead of running
     *  into a neighbouring column or off the panel edge. */
    private record Label(String text, int x, int y, int maxWidth, int color) {}

    /**
     * Throws IllegalStateException when no "hybrid" template is registered; otherwise the editor
     * starts with that template's default values.
     */
    public SpellMakerScreen() {
        super(Component.literal("Spell Maker"));
        this.template = SpellMakerTemplates.get("hybrid")
                .orElseThrow(() -> new IllegalStateException("HybridSpellTemplate must be registered"));
        this.values = ParamValues.defaultsFor(template);
    }

    // ---- Layout geometry -------------------------------------------------

    private int panelWidth() {
        // Screen width minus a 20 px margin, capped at 960; e.g. a width of 1200 gives 960, and
        // startX then centres it at x = 120.
        return Math.min(this.width - 20, 960);
    }

    private int panelHeight() {
        // Leaves 10 px above and below once startY centres the panel.
        return this.height - 20;
    }

    private int startX() {
        // Centres the panel horizontally; startY does the same vertically.
        return (this.width - panelWidth()) / 2;
    }

    private int startY() {
        return (this.height - panelHeight()) / 2;
    }

    private int mainX() {
        // Main panel left edge: sidebar width plus two gaps past the panel start, e.g. 120 + 150 +
        // 8 = 278.
        return startX() + SIDEBAR_WIDTH + GAP * 2;
    }

    private int mainWidth() {
        // Rest of the panel after sidebar and gaps; e.g. a 960-wide panel gives 802.
        return panelWidth() - SIDEBAR_WIDTH - GAP * 2;
    }

    /** Usable width for main-panel rows (beside the scrollbar gutter). */
    private int contentWidth() {
        // E.g. 802 - 4 - 4 = 794 px for param grids and animation rows, leaving a gutter for the
        // scrollbar.
        return mainWidth() - GAP - SCROLLBAR_WIDTH;
    }

    /**
     * Minecraft calls init() when the screen is shown and again on resize, so every widget is
     * rebuilt against the current width and height.
     */
    @Override
    protected void init() {
        rebuild();
    }

    /** Discard all widgets and build fresh against the current selection. */
    private void rebuild() {
        // Removes every widget from the Screen; mainWidgets is emptied by hand because the
        // tracking list is separate from the Screen's own widget list.
        clearWidgets();
        mainWidgets.clear();
        sidebarLabels.clear();
        // Must run before rebuildMain so the tab row and content are built for a component that
        // still exists.
        validateSelectedTab();
        buildSidebar();
        rebuildMain();
    }

    private void validateSelectedTab() {
        List<String> ids = HybridSpellTemplate.activeComponentIds(values);
        // The Animations tab is always valid, even when the spell has no components.
        if (ANIMATIONS_TAB.equals(selectedTab)) {
            return;
        }
        // Covers the initial null, a removed component and a freshly loaded spell: the first
        // component is selected, or null when there are none, which makes layoutMain show the "No
        // effects yet" hint.
        if (selectedTab == null || !ids.contains(selectedTab)) {
            selectedTab = ids.isEmpty() ? null : ids.get(0);
            scroll = 0;
        }
    }

    // ---- Sidebar --------------------------------------------------------

    private void buildSidebar() {
        int x = startX();
        int w = SIDEBAR_WIDTH;
        // Width of each of two side-by-side buttons; (150 - 4) / 2 = 73, and the right button
        // takes w - half - GAP = 73 so the pair fills the column.
        int half = (w - GAP) / 2;
        // Starts 16 px down so the sidebar clears the "Spell Name" title drawn near the panel top
        // by render.
        int y = startY() + 16;

        sidebarLabels.add(new Label("Spell Name", x, y, w, 0xFF9AA4AF));
        y += 10;
        // Inset by 1 px on each side and 14 px tall so the themed box sits inside a 16 px row.
        EditBox nameBox = new ThemedEditBox(this.font, x + 1, y + 1, w - 2, 14,
                Component.literal("Name"));
        nameBox.setMaxLength(64);
        nameBox.setValue(customName);
        nameBox.setHint(Component.literal("Name your spell...")
                .withStyle(style -> style.withColor(0x808080)));
        // Writes the name on every keystroke without rebuilding, so the box keeps focus; later
        // rebuilds re-seed it from customName.
        nameBox.setResponder(s -> customName = s);
        addRenderableWidget(nameBox);
        y += 20;

        // --- Load / import / export ---
        addRenderableWidget(themed(Component.literal("Load Held Scroll (edit)"),
                b -> loadHeldScroll())
                .tooltip(Component.literal("Load the crafted scroll in your main hand "
                        + "(or offhand) to edit it; Craft then overwrites that scroll"))
                .bounds(x, y, w, ROW_HEIGHT).build());
        y += ROW_STEP;
        addRenderableWidget(themed(Component.literal("Export .json"),
                b -> {
            // Exports a HashMap copy of the current values; a null result means the file could not
            // be written and picks the failure message.
            File exported = SpellJsonIO.export(template.id(), customName, new HashMap<>(values.asMap()), spellLevel);
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(exported != null
                        ? Component.literal("Exported to config/cc spells lib/" + exported.getName())
                        : Component.literal("Export failed (couldn't write the file)."), false);
            }
        }).bounds(x, y, half, ROW_HEIGHT).build());
        // The import screen calls back with the parsed spell, and applyLoaded swaps in its params
        // and name and rebuilds.
        addRenderableWidget(themed(Component.literal("Import .json"),
                b -> SpellJsonIO.importSpell(this, template,
                        spell -> applyLoaded(spell.params(), spell.customName())))
                .bounds(x + half + GAP, y, w - half - GAP, ROW_HEIGHT).build());
        y += ROW_STEP;
        // Opens the library with this screen as parent; a chosen entry is applied the same way as
        // an import.
        addRenderableWidget(themed(Component.literal("Spell Library"),
                b -> this.minecraft.setScreen(new SpellLibraryScreen(this, template.id(),
                        entry -> applyLoaded(entry.params(), entry.name()))))
                .style(ThemedButton.Style.ACCENT)
                .tooltip(Component.literal("Browse approved spells made by other players "
                        + "and load one to craft"))
                .bounds(x, y, half, ROW_HEIGHT).build());
        // The submit screen receives the name and a copy of the values as they are at click time;
        // later edits here do not reach it.
        addRenderableWidget(themed(Component.literal("Submit"),
                b -> this.minecraft.setScreen(new SubmitSpellScreen(this, customName,
                        template.id(), new HashMap<>(values.asMap()))))
                .tooltip(Component.literal("Send this spell to the server's Spell Library "
                        + "for an admin to approve"))
                .bounds(x + half + GAP, y, w - half - GAP, ROW_HEIGHT).build());
        y += ROW_STEP;
        // Same snapshot pattern as Export: a null file selects the failure message, otherwise the
        // saved file name is reported in chat.
        addRenderableWidget(themed(Component.literal("Add to Custom Spells Tab"),
                b -> {
            File added = SpellJsonIO.exportToCustomTab(template.id(), customName, new HashMap<>(values.asMap()),
                    spellLevel);
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(added != null
                        ? Component.literal("Saved to config/cc spells tab/" + added.getName()
                        + " - it appears in the Custom Spells creative tab next time you join a world.")
                        : Component.literal("Couldn't save to the Custom Spells tab folder."), false);
            }
        }).tooltip(Component.literal("Save this spell into the modpack's Custom Spells "
                        + "creative tab (config/cc spells tab/)"))
                .bounds(x, y, w, ROW_HEIGHT).build());
        // A 24 px step, rather than ROW_STEP, leaves a visible gap between button groups.
        y += 24;

        // --- Spell settings ---
        addRenderableWidget(themed(Component.literal("School: " + shortName(HybridSpellTemplate.getSchool(values))),
                b -> {
                    // The school lives in the param map under "school"; the full rebuild refreshes
                    // this button's label.
                    values.setRaw("school", nextSchool(HybridSpellTemplate.getSchool(values)));
                    rebuild();
                }).tooltip(Component.literal("Click to cycle the spell's school"))
                .bounds(x, y, w, ROW_HEIGHT).build());
        y += ROW_STEP;
        addRenderableWidget(themed(Component.literal("Level: " + spellLevel),
                b -> {
                    // Cycles 1→2→…→5→1; the value is only sent with Craft and is not stored in the
                    // param map.
                    spellLevel = spellLevel >= 5 ? 1 : spellLevel + 1;
                    rebuild();
                }).tooltip(Component.literal("Click to cycle the spell level (1-5)"))
                .bounds(x, y, w, ROW_HEIGHT).build());
        y += 24;

        // --- Morph: re-skins the scroll item itself ---
        int clearW = 18;
        // The morph button leaves room for the 18 px clear button plus a gap: 150 - 18 - 4 = 128
        // px.
        addRenderableWidget(themed(Component.literal("Morph: "
                + (iconItemId.isBlank() ? "Default" : shortName(iconItemId))), b -> this.minecraft.setScreen(
                        new RegistryPickerScreen(this, Component.literal("Pick a Scroll Morph"),
                                ForgeRegistries.ITEMS,
                                rl -> {
                                    // The picker returns a full "namespace:path" id; the button
                                    // label shows only the path via shortName.
                                    iconItemId = rl.toString();
                                    rebuild();
                                })))
                .tooltip(Component.literal("Make the scroll item itself look like another item"))
                .bounds(x, y, w - clearW - GAP, ROW_HEIGHT).build());
        addRenderableWidget(themed(Component.literal("x"), b -> {
                    // Clearing stores an empty string, which the label shows as "Default".
                    iconItemId = "";
                    rebuild();
                }).style(ThemedButton.Style.DANGER)
                .tooltip(Component.literal("Clear scroll morph"))
                .bounds(x + w - clearW, y, clearW, ROW_HEIGHT).build());
        y += ROW_STEP;

        // --- The bound spell's own icon (distinct from the scroll Morph) ---
        addRenderableWidget(themed(Component.literal("Icon: "
                        + (spellIconItemId.isBlank() ? "Default" : shortName(spellIconItemId))),
                b -> this.minecraft.setScreen(new RegistryPickerScreen(this,
                        Component.literal("Pick a Spell Icon"), ForgeRegistries.ITEMS,
                        rl -> {
                            // Stored separately from the morph id and sent as its own craft-packet
                            // field.
                            spellIconItemId = rl.toString();
                            rebuild();
                        })))
                .tooltip(Component.literal(
                        "The spell's icon in the spell-select bar / Class Core display"))
                .bounds(x, y, w - clearW - GAP, ROW_HEIGHT).build());
        addRenderableWidget(themed(Component.literal("x"), b -> {
                    spellIconItemId = "";
                    rebuild();
                }).style(ThemedButton.Style.DANGER)
                .tooltip(Component.literal("Clear spell icon"))
                .bounds(x + w - clearW, y, clearW, ROW_HEIGHT).build());
        y += 24;

        // --- Status + craft buttons at the bottom ---
        int effectCount = HybridSpellTemplate.activeComponentIds(values).size();
        // Counts are read when the sidebar is built; every add or remove handler calls rebuild, so
        // they track the current spell.
        int animCount = CastAnimationStack.instanceKeys(values).size();
        sidebarLabels.add(new Label(effectCount + " effect" + (effectCount == 1 ? "" : "s")
                + ", " + animCount + " animation" + (animCount == 1 ? "" : "s"), x, y, w, 0xFF9AA4AF));
        // Set only by a successful loadHeldScroll; applyLoaded clears it, so an imported spell
        // crafts a new scroll.
        if (editingHand != null) {
            sidebarLabels.add(new Label("Editing held scroll", x, y + 10, w, 0xFF56C767));
        }
        // Buttons are anchored to the panel bottom: Close fills the last 16 px and the 20 px Craft
        // button sits a gap above it, so they stay put whatever the screen height.
        int bottomY = startY() + panelHeight();
        addRenderableWidget(themed(Component.literal("Craft"), b -> onCraft())
                .style(ThemedButton.Style.PRIMARY)
                .bounds(x, bottomY - 20 - GAP - ROW_HEIGHT, w, 20).build());
        addRenderableWidget(themed(Component.literal("Close"), b -> onClose())
                .style(ThemedButton.Style.DANGER)
                .bounds(x, bottomY - ROW_HEIGHT, w, ROW_HEIGHT).build());
    }

    // ---- Main panel: tabs + selected page -------------------------------

    /** Re-layout the main panel against the current scroll. If the scroll is
     *  out of range after layout, clamp it and lay out again. */
    private void rebuildMain() {
        clearMain();
        layoutMain();
        // maxScroll is only known after a layout, so a shrink (a collapsed section, removed rows)
        // is detected here; e.g. scroll 200 with a new maxScroll of 80 is clamped to 80 and the
        // panel is laid out again at that offset.
        int clamped = Math.max(0, Math.min(scroll, maxScroll));
        if (clamped != scroll) {
            scroll = clamped;
            clearMain();
            layoutMain();
        }
    }

    private void clearMain() {
        // Drop the keyboard focus first if it sits on a widget being removed.
        if (this.getFocused() instanceof net.minecraft.client.gui.components.AbstractWidget focused
                && mainWidgets.contains(focused)) {
            this.setFocused(null);
        }
        // Removes each main widget individually so sidebar widgets survive a main-only rebuild.
        for (AbstractWidget w : mainWidgets) {
            removeWidget(w);
        }
        mainWidgets.clear();
        mainLabels.clear();
    }

    /**
     * Used for tabs and headers above the viewport; they are tracked for removal but never culled
     * by scroll.
     */
    private void addFixed(AbstractWidget w) {
        mainWidgets.add(w);
        addRenderableWidget(w);
    }

    /** Adds the widget only if it lies fully inside the scrollable viewport;
     *  returns whether it was added. */
    private boolean addScrolled(AbstractWidget w) {
        // All-or-nothing: a widget that crosses either viewport edge is dropped rather than drawn
        // over the tab row or the panel bottom.
        if (w.getY() >= viewportTop && w.getY() + w.getHeight() <= viewportBottom) {
            mainWidgets.add(w);
            addRenderableWidget(w);
            return true;
        }
        return false;
    }

    private void addScrolledLabel(String text, int x, int y, int maxWidth) {
        // Uses 8 px as the text height when testing whether a label fits in the viewport.
        if (y >= viewportTop && y + 8 <= viewportBottom) {
            mainLabels.add(new Label(text, x, y, maxWidth, LABEL_COLOR));
        }
    }

    private void layoutMain() {
        int x = mainX();
        int w = mainWidth();
        // Starts level with the sidebar's first row, below the screen title.
        int y = startY() + 16;

        // Tabs and the tab header go in first with fixed positions; the viewport starts wherever
        // they end.
        y = buildTabs(x, y, w);
        if (ANIMATIONS_TAB.equals(selectedTab)) {
            y = buildAnimationsHeader(x, y, w);
        } else if (selectedTab != null) {
            y = buildEffectHeader(x, y, w, selectedTab);
        }
        // Viewport is recomputed on every layout because the tab row can take one, two or compact
        // height.
        viewportTop = y + 2;
        viewportBottom = startY() + panelHeight() - 4;

        // Content is laid out from base, which is shifted up by scroll; e.g. with scroll 36 the
        // first two rows land above viewportTop and are culled.
        int base = viewportTop - scroll;
        int yy = base;
        if (ANIMATIONS_TAB.equals(selectedTab)) {
            yy = buildAnimationRows(x, yy, contentWidth());
        } else if (selectedTab != null) {
            yy = buildEffectSections(x, yy, contentWidth(), selectedTab);
        } else {
            // No effects yet — only a hint; the add button lives in the tab strip above.
            addScrolledLabel("No effects yet — click \"+ Add Effect\" above to start building a spell.",
                    x, yy + 4, w);
            // Gives the hint one row of height so maxScroll stays 0 here.
            yy += ROW_STEP;
        }
        // Content height minus viewport height, never negative; e.g. 500 px of rows in a 300 px
        // viewport allows scrolling by 200.
        maxScroll = Math.max(0, yy - base - (viewportBottom - viewportTop));
    }

    /** Build the tab row and return the y it leaves the content flow at. Tabs
     *  carry the full effect name and wrap onto up to MAX_TAB_ROWS rows,
     *  followed by the Animations and "+ Add Effect" buttons; more than that
     *  falls back to the compact bar. */
    private int buildTabs(int x, int y, int w) {
        List<String> ids = HybridSpellTemplate.activeComponentIds(values);
        // Tab labels: full effect name, numbered when the same effect repeats.
        Map<String, String> label = new LinkedHashMap<>();
        // Per-name counters, so repeated effects are numbered in the order they appear.
        Map<String, Integer> seen = new HashMap<>();
        for (String id : ids) {
            String name = componentName(id);
            // merge returns the updated count; e.g. three components with the same display name
            // become "Name", "Name #2", "Name #3".
            int n = seen.merge(name, 1, Integer::sum);
            label.put(id, n > 1 ? name + " #" + n : name);
        }
        // Columns fit to width.
        int cols = Math.max(2, w / 110);
        // Column count is width / 110 but at least 2; e.g. w = 802 gives 7 columns and cellW =
        // (802 - 24) / 7 = 111.
        int cellW = (w - GAP * (cols - 1)) / cols;
        int idx = 0;
        int totalCells = label.size() + 2; // + Animations + "+ Add Effect"
        // Ceiling division; e.g. 5 effects + 2 = 7 cells in 7 columns fit in 1 row, while 13
        // effects give 15 cells and 3 rows.
        int rows = (totalCells + cols - 1) / cols;
        if (rows > MAX_TAB_ROWS) {
            return buildCompactTabs(x, y, w, ids, label);
        }
        // Cells run left to right, row by row: every effect tab, then Animations, then "+ Add
        // Effect".
        for (int i = 0; i < totalCells; i++) {
            int col = idx % cols;
            int bx = x + col * (cellW + GAP);
            int by = y + (idx / cols) * TAB_STEP;
            // The last column takes whatever width remains, so rounding never leaves a ragged
            // right edge; e.g. 7 columns of 111 + 4 gap put the last at offset 690, width 802 -
            // 690 = 112.
            int bw = (col == cols - 1) ? (w - (bx - x)) : cellW;
            if (i < label.size()) {
                String id = ids.get(i);
                boolean sel = id.equals(selectedTab);
                // The lambda captures this cell's id, so the click selects that component even
                // after the list changes.
                addFixed(themed(Component.literal(label.get(id)), b -> selectTab(id))
                        .style(sel ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                        .tooltip(Component.literal(label.get(id)))
                        .bounds(bx, by, bw, TAB_HEIGHT).build());
            } else if (i == label.size()) {
                boolean sel = ANIMATIONS_TAB.equals(selectedTab);
                String anims = "Animations (" + CastAnimationStack.instanceKeys(values).size() + ")";
                addFixed(themed(Component.literal(anims), b -> selectTab(ANIMATIONS_TAB))
                        .style(sel ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                        .tooltip(Component.literal("Cast animation stack"))
                        .bounds(bx, by, bw, TAB_HEIGHT).build());
            } else {
                addFixed(themed(Component.literal("+ Add Effect"),
                        b -> this.minecraft.setScreen(new ComponentPickerScreen(this, t -> {
                            // addComponent returns the new instance id, which becomes the selected
                            // tab so the new effect opens straight away.
                            selectedTab = HybridSpellTemplate.addComponent(values, t.id());
                            scroll = 0;
                            rebuild();
                        })))
                        .style(ThemedButton.Style.PRIMARY)
                        .bounds(bx, by, bw, TAB_HEIGHT).build());
            }
            idx++;
        }
        // Advances past every tab row plus a gap.
        return y + rows * TAB_STEP + GAP;
    }

    /** Single-row replacement for the tab rows on spells with many effects:
     *  [<] [i/n selected effect] [>] [All Effects (n)] [Animations] [+ Add Effect].
     *  The name box and All Effects open a list of every effect. */
    private int buildCompactTabs(int x, int y, int w, List<String> ids, Map<String, String> label) {
        int arrowW = 22;
        // Width of the three fixed buttons, kept between 90 and 120; e.g. w = 802 gives 802 / 7 =
        // 114.
        int popW = Math.min(120, Math.max(90, w / 7));
        // A bar too narrow to leave the name button any width shares it evenly between the name
        // button and the three popW-wide buttons.
        if (w - arrowW * 2 - popW * 3 - GAP * 5 <= 0) popW = (w - arrowW * 2 - GAP * 5) / 4;
        // Whatever the arrows, three fixed buttons and five gaps leave goes to the name button.
        int nameW = w - arrowW * 2 - popW * 3 - GAP * 5;
        // -1 when Animations is selected or nothing is, which the arrows and label below handle
        // explicitly.
        int selIdx = ids.indexOf(selectedTab);
        Runnable openList = () -> this.minecraft.setScreen(
                new EffectListScreen(this, ids, label, selectedTab, this::selectTab));
        int px = x;
        // Previous wraps around: from the first effect, or from -1, it goes to the last effect.
        addFixed(themed(Component.literal("<"), b -> selectTab(
                        ids.get(selIdx <= 0 ? ids.size() - 1 : selIdx - 1)))
                .tooltip(Component.literal("Previous effect"))
                .bounds(px, y, arrowW, TAB_HEIGHT).build());
        px += arrowW + GAP;
        // E.g. the third of eight effects shows "3/8  " followed by its label; otherwise the text
        // shows Animations or a prompt.
        String shown = selIdx >= 0 ? ((selIdx + 1) + "/" + ids.size() + "  " + label.get(selectedTab))
                : (ANIMATIONS_TAB.equals(selectedTab) ? "Animations" : "Pick an effect...");
        addFixed(themed(Component.literal(shown), b -> openList.run())
                .style(selIdx >= 0 ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                .tooltip(Component.literal("Click to pick from every effect in this spell"))
                .bounds(px, y, nameW, TAB_HEIGHT).build());
        px += nameW + GAP;
        // Next wraps: from the last effect, or from -1, it goes to the first.
        addFixed(themed(Component.literal(">"), b -> selectTab(
                        ids.get(selIdx >= 0 && selIdx < ids.size() - 1 ? selIdx + 1 : 0)))
                .tooltip(Component.literal("Next effect"))
                .bounds(px, y, arrowW, TAB_HEIGHT).build());
        px += arrowW + GAP;
        addFixed(themed(Component.literal("All Effects (" + ids.size() + ")"), b -> openList.run())
                .tooltip(Component.literal("Searchable list of every effect in this spell"))
                .bounds(px, y, popW, TAB_HEIGHT).build());
        px += popW + GAP;
        String anims = "Animations (" + CastAnimationStack.instanceKeys(values).size() + ")";
        addFixed(themed(Component.literal(anims), b -> selectTab(ANIMATIONS_TAB))
                .style(ANIMATIONS_TAB.equals(selectedTab) ? ThemedButton.Style.ACCENT : ThemedButton.Style.DEFAULT)
                .tooltip(Component.literal("Cast animation stack"))
                .bounds(px, y, popW, TAB_HEIGHT).build());
        px += popW + GAP;
        addFixed(themed(Component.literal("+ Add Effect"),
                b -> this.minecraft.setScreen(new ComponentPickerScreen(this, t -> {
                    selectedTab = HybridSpellTemplate.addComponent(values, t.id());
                    scroll = 0;
                    rebuild();
                })))
                .style(ThemedButton.Style.PRIMARY)
                .bounds(px, y, x + w - px, TAB_HEIGHT).build());
        return y + TAB_STEP + GAP;
    }

    private void selectTab(String id) {
        // Scroll resets only on a real change; clicking the current tab keeps the scroll but still
        // rebuilds.
        if (!id.equals(selectedTab)) {
            selectedTab = id;
            scroll = 0;
        }
        rebuild();
    }

    private String componentName(String instanceId) {
        // Falls back to the raw instance id when no template matches the component's template id.
        return SpellMakerTemplates.get(HybridSpellTemplate.templateIdOf(instanceId))
                .map(SpellMakerTemplate::displayName).orElse(instanceId);
    }

    /** The selected effect's name + a Remove button. Returns the new y. */
    private int buildEffectHeader(int x, int y, int w, String instanceId) {
        // Reserved on the right for the Remove button; the title label is squeezed into the rest.
        int removeW = 110;
        String category = SpellMakerTemplates.get(HybridSpellTemplate.templateIdOf(instanceId))
                .map(t -> t.category().displayName()).orElse("");
        mainLabels.add(new Label(componentName(instanceId)
                + (category.isEmpty() ? "" : "  -  " + category),
                x, y + 4, w - removeW - GAP, 0xFFFFFFFF));
        addFixed(themed(Component.literal("Remove Effect"), b -> {
                    // selectedTab is set to null so the rebuild's validateSelectedTab picks the
                    // first remaining component.
                    HybridSpellTemplate.removeComponent(values, instanceId);
                    selectedTab = null;
                    rebuild();
                }).style(ThemedButton.Style.DANGER)
                .tooltip(Component.literal("Remove " + componentName(instanceId) + " from this spell"))
                .bounds(x + w - removeW, y, removeW, ROW_HEIGHT).build());
        // One row plus half a gap before the scrolled area begins.
        return y + ROW_STEP + GAP / 2;
    }

    /** A param's key with the component prefix stripped (used to pick its section). */
    private static String rawKey(String instanceId, ParamDef def) {
        // Keys are the instance id, two underscores and the raw key; e.g. an instance "a" with key
        // "a__castSound2" yields "castSound2", while unprefixed keys pass through.
        String prefix = instanceId + "__";
        return def.key().startsWith(prefix) ? def.key().substring(prefix.length()) : def.key();
    }

    /** Display label = def.label() without its "{component}: " prefix. */
    private String shortLabel(String instanceId, ParamDef def) {
        // Strips "<component name>: " when present, so repeated cells don't repeat the tab's
        // title.
        String strip = componentName(instanceId) + ": ";
        return def.label().startsWith(strip) ? def.label().substring(strip.length()) : def.label();
    }

    /** Section of a param, classified by its raw key and type. The checks are
     *  ordered; the first match wins. */
    private static Section sectionOf(String rawKey, ParamType type) {
        // Order decides overlaps: "particleScale" ends in Scale but lands in PARTICLES,
        // "beamColor" lands in BEAMS though it is a colour, and any SOUND-typed key not caught by
        // the prefixes goes to BUILTIN_SOUNDS.
        if (rawKey.startsWith("castSound")) return Section.SOUNDS;
        if (rawKey.startsWith("hitSound")) return Section.HIT_SOUNDS;
        if (rawKey.startsWith("killSound")) return Section.KILL_SOUNDS;
        if (rawKey.startsWith("sfx_") || rawKey.startsWith("builtinSounds")) return Section.BUILTIN_SOUNDS;
        if (type == ParamType.SOUND) return Section.BUILTIN_SOUNDS;
        if (rawKey.startsWith("beam") || type == ParamType.BEAM_STYLE) return Section.BEAMS;
        if (rawKey.startsWith("applyOnHitEffect") || rawKey.startsWith("onHitEffect")) return Section.ON_HIT;
        if (type == ParamType.PARTICLE || rawKey.startsWith("particle")) return Section.PARTICLES;
        // matches() needs the whole key to fit, so "step3Delay" and "step12" count but "steps"
        // does not.
        if (rawKey.matches("step\\d+.*")) return Section.STEPS;
        if (rawKey.matches("outcome\\d+.*")) return Section.OUTCOMES;
        if (rawKey.equals("spellId") || rawKey.equals("spellLevel")) return Section.BOUND_SPELL;
        if (rawKey.equals("damageOverTime") || rawKey.startsWith("dot")) return Section.DOT;
        // E.g. a key ending in "RotYaw" or a FACING param goes to VISUALS.
        if (type == ParamType.FACING || rawKey.matches(".*Rot(Pitch|Yaw|Roll)")) return Section.VISUALS;
        if (type == ParamType.ITEM || type == ParamType.MODEL || type == ParamType.ENTITY
                || type == ParamType.SOUND
                || rawKey.startsWith("entity") || rawKey.equals("useEntity") || rawKey.endsWith("Scale")) {
            return Section.VISUALS;
        }
        return Section.GENERAL;
    }

    /** One collapsible section after another. Returns the new y. */
    private int buildEffectSections(int x, int y, int w, String instanceId) {
        // Every section is pre-seeded in enum order, so iteration shows sections in declaration
        // order regardless of the order params arrive.
        Map<Section, List<ParamDef>> sections = new LinkedHashMap<>();
        for (Section s : Section.values()) sections.put(s, new ArrayList<>());
        // Each of the component's params goes into exactly one section through sectionOf.
        for (ParamDef def : HybridSpellTemplate.componentParams(instanceId, values)) {
            sections.get(sectionOf(rawKey(instanceId, def), def.type())).add(def);
        }
        for (Map.Entry<Section, List<ParamDef>> e : sections.entrySet()) {
            Section section = e.getKey();
            List<ParamDef> group = e.getValue();
            // Empty sections produce no header at all.
            if (group.isEmpty()) continue;
            // COLLAPSED is static, so fold state carries over to later openings of the screen
            // while the game runs.
            boolean expanded = !COLLAPSED.contains(section);
            y = buildSectionHeader(x, y, w, instanceId, section, group.size(), expanded);
            // A folded section keeps only its header bar, which still shows its param count.
            if (expanded) y = buildParamGrid(x, y, w, instanceId, group);
            y += GAP;
        }
        return y;
    }

    /** Collapsible section title bar (+/- buttons for the growable sections).
     *  Added through {@link #addScrolled}, so off-viewport bars are skipped. */
    private int buildSectionHeader(int x, int y, int w, String id, Section section, int count, boolean expanded) {
        // The +/- buttons are built first so their total width is known before the header bar is
        // sized.
        List<ThemedButton> slotButtons = new ArrayList<>();
        int plusMinusW = 22;
        switch (section) {
            case PARTICLES -> {
                // Slot buttons appear only for components that have the feature; others get a
                // plain header.
                if (HybridSpellTemplate.hasPrimaryParticle(id)) {
                    slotButtons.add(slotButton("+", "Add a particle slot",
                            () -> HybridSpellTemplate.addParticleSlot(values, id), plusMinusW));
                    slotButtons.add(slotButton("-", "Remove the last particle slot",
                            () -> HybridSpellTemplate.removeParticleSlot(values, id), plusMinusW));
                }
            }
            case SOUNDS -> {
                slotButtons.add(slotButton("+", "Stack another cast sound",
                        () -> HybridSpellTemplate.addCastSoundSlot(values, id), plusMinusW));
                slotButtons.add(slotButton("-", "Remove the last cast sound",
                        () -> HybridSpellTemplate.removeCastSoundSlot(values, id), plusMinusW));
            }
            case HIT_SOUNDS -> {
                // The base key picks which hook's sound slots are added or removed; KILL_SOUNDS
                // uses the same calls with "killSound".
                String base = "hitSound";
                slotButtons.add(slotButton("+", "Stack another on-hit sound",
                        () -> HybridSpellTemplate.addHookSoundSlot(values, id, base), plusMinusW));
                slotButtons.add(slotButton("-", "Remove the last on-hit sound",
                        () -> HybridSpellTemplate.removeHookSoundSlot(values, id, base), plusMinusW));
            }
            case KILL_SOUNDS -> {
                String base = "killSound";
                slotButtons.add(slotButton("+", "Stack another on-kill sound",
                        () -> HybridSpellTemplate.addHookSoundSlot(values, id, base), plusMinusW));
                slotButtons.add(slotButton("-", "Remove the last on-kill sound",
                        () -> HybridSpellTemplate.removeHookSoundSlot(values, id, base), plusMinusW));
            }
            case ON_HIT -> {
                if (HybridSpellTemplate.hasOnHitEffect(id)) {
                    slotButtons.add(slotButton("+", "Add another effect on hit",
                            () -> HybridSpellTemplate.addOnHitEffectSlot(values, id), plusMinusW));
                    slotButtons.add(slotButton("-", "Remove the last effect on hit",
                            () -> HybridSpellTemplate.removeOnHitEffectSlot(values, id), plusMinusW));
                }
            }
            case STEPS -> {
                // Steps get only an add button; no remove is offered here.
                if (HybridSpellTemplate.hasStepPattern(id)) {
                    slotButtons.add(slotButton("+", "Add a step",
                            () -> HybridSpellTemplate.addStepSlot(values, id), plusMinusW));
                }
            }
            case OUTCOMES -> {
                if (HybridSpellTemplate.hasRouletteOutcomes(id)) {
                    slotButtons.add(slotButton("+", "Add an outcome",
                            () -> HybridSpellTemplate.addOutcomeSlot(values, id), plusMinusW));
                    slotButtons.add(slotButton("-", "Remove the last outcome",
                            () -> HybridSpellTemplate.removeOutcomeSlot(values, id), plusMinusW));
                }
            }
            default -> { }
        }

        // E.g. two buttons take 2 × (22 + 4) = 52 px, so the bar is w - 52 wide and the buttons
        // sit at x + w - 48 and x + w - 22, ending flush with the right edge.
        int slotsW = slotButtons.size() * (plusMinusW + GAP);
        addScrolled(themed(Component.literal((expanded ? "▾ " : "▸ ") + section.title + " (" + count + ")"),
                b -> {
                    // Set.remove returns false when the section was expanded, so this one line
                    // toggles; only the main panel needs redrawing.
                    if (!COLLAPSED.remove(section)) COLLAPSED.add(section);
                    rebuildMain();
                })
                .style(expanded ? ThemedButton.Style.PRIMARY : ThemedButton.Style.DEFAULT)
                .bounds(x, y, w - slotsW, TAB_HEIGHT).build());
        int bx = x + (w - slotsW) + GAP;
        for (ThemedButton b : slotButtons) {
            b.setX(bx);
            b.setY(y);
            addScrolled(b);
            bx += plusMinusW + GAP;
        }
        return y + TAB_STEP + GAP / 2;
    }

    /**
     * Built at (0, 0); buildSectionHeader moves it into place. The edit runs first and a full
     * rebuild follows so every label and count reflects the new slot count.
     */
    private ThemedButton slotButton(String label, String tooltip, Runnable edit, int w) {
        return themed(Component.literal(label), b -> {
                    edit.run();
                    rebuild();
                }).style(label.equals("+") ? ThemedButton.Style.PRIMARY : ThemedButton.Style.DANGER)
                .tooltip(Component.literal(tooltip))
                .bounds(0, 0, w, TAB_HEIGHT).build();
    }

    /** Render params as columns that wrap (2 wide on a wide content area, 1
     *  otherwise) with the label inside each cell. SPELL_ID rows are full-width
     *  to keep their ID + "Bind Offhand" button on one line. Returns the new y. */
    private int buildParamGrid(int x, int y, int w, String instanceId, List<ParamDef> defs) {
        // Columns are separated by 8 px.
        final int pad = 8;
        // E.g. w = 794 gives two cells of (794 - 8) / 2 = 393; below 440 a single full-width
        // column is used.
        final int cols = w >= 440 ? 2 : 1;
        int cellW = (w - pad * (cols - 1)) / cols;
        int col = 0;
        for (ParamDef def : defs) {
            boolean full = def.type() == ParamType.SPELL_ID;
            // A SPELL_ID row must start at column 0, so a half-filled row is closed first.
            if (full && col != 0) {
                col = 0;
                y += ROW_STEP;
            }
            addParamCell(x + col * (cellW + pad), y, full ? w : cellW, instanceId, def);
            col++;
            // A full-width row always ends its line; otherwise the line ends once every column is
            // used.
            if (full || col >= cols) {
                col = 0;
                y += ROW_STEP;
            }
        }
        // Accounts for a last row that only filled its first column.
        if (col != 0) y += ROW_STEP;
        return y;
    }

    /** Add the widget/label for one param cell at (x,y) with the given width. */
    private void addParamCell(int x, int y, int w, String instanceId, ParamDef def) {
        String label = shortLabel(instanceId, def);
        Tooltip help = Tooltip.create(Component.literal(label));
        switch (def.type()) {
            case FLOAT, INT -> {
                // Label part of the cell: half the cell, or the cell minus 70 px, never under 60;
                // e.g. w = 393 gives min(196, 323) = 196 and a 195 px box.
                int prefixW = Math.min(w / 2, Math.max(60, w - 70));
                EditBox box = new ThemedEditBox(this.font, x + prefixW + 1, y + 1, w - prefixW - 2, 14,
                        Component.literal(label));
                // The pattern also accepts partial input such as "-", "." or "1." so typing is not
                // blocked; values stay raw strings.
                box.setFilter(s -> s.isEmpty() || s.matches("-?[0-9]*\\.?[0-9]*"));
                box.setValue(values.getRaw(def.key(), def.defaultValue()));
                // Clearing the box stores the param's default instead of an empty string.
                box.setResponder(s -> values.setRaw(def.key(), s.isEmpty() ? def.defaultValue() : s));
                box.setTooltip(help);
                // The label is added only when its box passed culling, so the two never show
                // apart.
                if (addScrolled(box)) addScrolledLabel(label, x, y + 4, prefixW - 4);
            }
            case COLOR -> {
                // The second argument is the value used when the stored text can't be parsed, so
                // the swatch always has a colour.
                int packed = BeamFx.parseColor(raw(def), 0xFFFFFF);
                // Formats as six uppercase hex digits; e.g. 0xFF8800 becomes "#FF8800", the same
                // form the picker result is stored in.
                String hex = String.format(Locale.ROOT, "#%06X", packed);
                Component colorLabel = Component.literal("■ ")
                        .withStyle(style -> style.withColor(TextColor.fromRgb(packed)))
                        .append(Component.literal(label + ": " + hex));
                addScrolled(themed(colorLabel, b -> this.minecraft.setScreen(new ColorPickerScreen(this,
                                Component.literal("Pick " + label), packed, c -> {
                                    values.setRaw(def.key(), String.format(Locale.ROOT, "#%06X", c));
                                    rebuild();
                                })))
                        .tooltip(Component.literal(label + " (click to open the color picker)"))
                        .bounds(x, y, w, ROW_HEIGHT).build());
            }
            // nextInArray moves to the next entry of BeamFx.STYLES; a stored value not in the list
            // restarts at the first.
            case BEAM_STYLE -> addCellButton(x, y, w, label + ": " + raw(def),
                    label + " (click to cycle): Particles = the normal particle line, "
                            + "Smooth Beam = glowing laser, Lightning = jagged "
                            + "crackling bolt, Light Pillar = shoots out and fades "
                            + "toward the end, Item Texture = the Beam Texture item "
                            + "stretched along it", b -> {
                        values.setRaw(def.key(), nextInArray(BeamFx.STYLES, raw(def)));
                        rebuildMain();
                    });
            case SPELL_ID -> {
                // The bound-label column takes a third of the cell, at most 150; e.g. w = 794
                // gives 150 and a 794 - 150 - 70 - 4 - 2 = 568 px id box.
                int boundW = Math.min(150, w / 3);
                int btnW = 70;
                EditBox box = new ThemedEditBox(this.font, x + boundW + 1, y + 1,
                        w - boundW - btnW - GAP - 2, 14, Component.literal(label));
                box.setMaxLength(128);
                box.setValue(values.getRaw(def.key(), def.defaultValue()));
                box.setHint(Component.literal("e.g. irons_spellbooks:firebolt"));
                // Stored exactly as typed, even when empty, unlike numeric boxes which fall back
                // to the default.
                box.setResponder(s -> values.setRaw(def.key(), s));
                box.setTooltip(help);
                if (addScrolled(box)) addScrolledLabel(label, x, y + 4, boundW - 4);
                // Fills the same param from the offhand item; nothing changes when the offhand
                // holds no spell.
                addScrolled(themed(Component.literal("Bind Offhand"), b -> bindOffhandSpell(def))
                        .tooltip(Component.literal("Copy the spell from the scroll/spellbook in your offhand"))
                        .bounds(x + w - btnW, y, btnW, ROW_HEIGHT).build());
            }
            // ITEM params use the visual item picker; the remaining registry types use the generic
            // registry picker.
            case ITEM -> addCellButton(x, y, w, label + ": " + shortName(raw(def)), label,
                    b -> openItemVisualPicker(def));
            case ENTITY -> addCellButton(x, y, w, label + ": " + shortName(raw(def)), label,
                    b -> openPicker(ForgeRegistries.ENTITY_TYPES, def));
            case PARTICLE -> addCellButton(x, y, w, label + ": " + shortName(raw(def)), label,
                    b -> openPicker(ForgeRegistries.PARTICLE_TYPES, def));
            case MOB_EFFECT -> addCellButton(x, y, w, label + ": " + shortName(raw(def)), label,
                    b -> openPicker(ForgeRegistries.MOB_EFFECTS, def));
            // Sound ids are labelled through soundLabel, so an empty id reads "(none)".
            case SOUND -> addCellButton(x, y, w, label + ": " + soundLabel(raw(def)), label,
                    b -> openPicker(ForgeRegistries.SOUND_EVENTS, def));
            case MODEL -> addCellButton(x, y, w, label + ": " + modelLabel(raw(def)), label,
                    b -> openModelPicker(def));
            // Cycling params only change the current value, so rebuilding the main panel is
            // enough.
            case PATTERN -> addCellButton(x, y, w, label + ": " + raw(def), label + " (click to cycle)", b -> {
                values.setRaw(def.key(), nextInArray(SplitPatterns.ALL, raw(def)));
                rebuildMain();
            });
            case FLIGHT_PATTERN -> addCellButton(x, y, w, label + ": " + raw(def), label + " (click to cycle)", b -> {
                values.setRaw(def.key(), nextInArray(TrajectoryPatterns.ALL, raw(def)));
                rebuildMain();
            });
            case FACING -> addCellButton(x, y, w, label + ": " + raw(def),
                    label + " (click to cycle): Auto = default, Billboard = "
                            + "faces you, Flat = lies on the ground, Follow Motion "
                            + "= points where it flies, Fixed = only the rotation "
                            + "rows", b -> {
                        values.setRaw(def.key(), nextInArray(VisualTransform.FACING_LABELS, raw(def)));
                        rebuildMain();
                    });
            case SCHOOL -> addCellButton(x, y, w, label + ": " + shortName(raw(def)), label + " (click to cycle)", b -> {
                values.setRaw(def.key(), nextSchool(raw(def)));
                rebuildMain();
            });
            case BOOLEAN -> {
                // Read once at build time; the click stores the opposite and rebuilds, so the next
                // button reads the new value.
                boolean currentBool = values.getBoolean(def.key(), Boolean.parseBoolean(def.defaultValue()));
                addScrolled(themed(Component.literal(label + ": " + (currentBool ? "ON" : "OFF")), b -> {
                            values.setRaw(def.key(), String.valueOf(!currentBool));
                            rebuildMain();
                        })
                        .style(currentBool ? ThemedButton.Style.PRIMARY : ThemedButton.Style.DEFAULT)
                        .tooltip(Component.literal(label + " (click to toggle)"))
                        .bounds(x, y, w, ROW_HEIGHT).build());
            }
            default -> { }
        }
    }

    /**
     * Current raw string for a param, or its default when no value is stored.
     */
    private String raw(ParamDef def) {
        return values.getRaw(def.key(), def.defaultValue());
    }

    /**
     * Shared builder for full-width click-to-act cells; culled like every scrolled widget.
     */
    private void addCellButton(int x, int y, int w, String msg, String tip, Button.OnPress action) {
        addScrolled(themed(Component.literal(msg), action).tooltip(Component.literal(tip))
                .bounds(x, y, w, ROW_HEIGHT).build());
    }

    private int buildAnimationsHeader(int x, int y, int w) {
        // The picker callback appends the chosen animation and rebuilds so the tab count and rows
        // update.
        addFixed(themed(Component.literal("+ Add Animation"),
                b -> this.minecraft.setScreen(new AnimationPickerScreen(this, id -> {
                    CastAnimationStack.add(values, id);
                    rebuild();
                })))
                .style(ThemedButton.Style.PRIMARY)
                .bounds(x, y, w, ROW_HEIGHT).build());
        y += ROW_STEP;
        mainLabels.add(new Label("#1 plays when the cast starts; later entries replay"
                + " after their Delay. Stop At 0 = play out.", x, y + 2, w, 0xFF9AA4AF));
        // Leaves room for the one-line hint under the add button.
        return y + TAB_HEIGHT;
    }

    private int buildAnimationRows(int x, int y, int w) {
        List<CastAnimationStack.Entry> entries = CastAnimationStack.entries(values);
        if (entries.isEmpty()) {
            // Shown instead of rows when the stack is empty; one row of height keeps maxScroll at
            // 0.
            addScrolledLabel("No animations — the spell uses its default cast animation.",
                    x, y + 4, w);
            return y + ROW_STEP;
        }
        int indexW = 20;
        int removeW = 18;
        int delayLabel = 42;
        // E.g. w = 794: gridW = 794 - 20 - 18 - 12 = 744, animW = 297, each delay cell = (744 -
        // 297 - 8) / 2 = 219 and each box 219 - 42 = 177 px.
        int gridW = w - indexW - removeW - GAP * 3;
        int animW = gridW * 2 / 5;
        int delayGrid = (gridW - animW - GAP * 2) / 2;
        int delayBoxW = delayGrid - delayLabel;
        for (int i = 0; i < entries.size(); i++) {
            CastAnimationStack.Entry entry = entries.get(i);
            // The instance key, not the list index, identifies the entry in every callback below,
            // so edits hit the right entry even if the order changes.
            String ikey = entry.instanceKey();
            String animName = SpellAnimationIds.displayName(entry.animationId());
            int cx = x;
            addScrolledLabel("#" + (i + 1), cx, y + 4, indexW - 2);
            cx += indexW + GAP;
            addScrolled(themed(Component.literal(animName),
                    b -> this.minecraft.setScreen(new AnimationPickerScreen(this, id -> {
                        CastAnimationStack.setAnimation(values, ikey, id);
                        rebuild();
                    })))
                    .tooltip(Component.literal("Animation: " + animName + " (click to change)"))
                    .bounds(cx, y, animW, ROW_HEIGHT).build());
            cx += animW + GAP;
            EditBox delayBox = new ThemedEditBox(this.font, cx + delayLabel + 1, y + 1, delayBoxW - 2,
                    14, Component.literal("Delay (ticks)"));
            delayBox.setMaxLength(6);
            // Digits only and at most 6 of them, so Integer.parseInt always succeeds and stays
            // within 0..999999.
            delayBox.setFilter(s -> s.isEmpty() || s.matches("[0-9]*"));
            delayBox.setValue(String.valueOf(entry.delayTicks()));
            delayBox.setResponder(s -> CastAnimationStack.setDelay(values, ikey,
                    s.isEmpty() ? 0 : Integer.parseInt(s)));
            delayBox.setTooltip(Tooltip.create(Component.literal(
                    "Delay before this animation plays (ticks, 20 = 1s)")));
            if (addScrolled(delayBox)) addScrolledLabel("Delay", cx, y + 4, delayLabel - 4);
            // Moves past the whole delay cell, label included, to start the Stop At cell.
            cx += delayGrid + GAP;
            EditBox stopBox = new ThemedEditBox(this.font, cx + delayLabel + 1, y + 1, delayBoxW - 2,
                    14, Component.literal("Stop At (ticks)"));
            stopBox.setMaxLength(6);
            stopBox.setFilter(s -> s.isEmpty() || s.matches("[0-9]*"));
            stopBox.setValue(String.valueOf(entry.stopAtTick()));
            // An empty box stores 0, which the header text describes as playing the animation out.
            stopBox.setResponder(s -> CastAnimationStack.setStopAtTick(values, ikey,
                    s.isEmpty() ? 0 : Integer.parseInt(s)));
            stopBox.setTooltip(Tooltip.create(Component.literal(
                    "Force-stop this animation at this tick (0 = play out)")));
            if (addScrolled(stopBox)) addScrolledLabel("Stop At", cx, y + 4, delayLabel - 4);
            // Each row's remove button is pinned to the right edge of the content width.
            addScrolled(themed(Component.literal("x"), b -> {
                        CastAnimationStack.remove(values, ikey);
                        rebuild();
                    }).style(ThemedButton.Style.DANGER)
                    .tooltip(Component.literal("Remove this animation"))
                    .bounds(x + w - removeW, y, removeW, ROW_HEIGHT).build());
            y += ROW_STEP;
        }
        return y;
    }

    // ---- Scrolling --------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // With nothing to scroll the event goes to the default handling.
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, delta);
        }
        // Each wheel notch moves two rows (36 px) whatever the delta size; a positive delta
        // scrolls up, and the result is clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta) * ROW_STEP * 2));
        rebuildMain();
        return true;
    }

    // ---- Helpers --------------------------------------------------------

    private void bindOffhandSpell(ParamDef def) {
        // Does nothing without a client player.
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        ItemStack offhand = player.getOffhandItem();
        // Any exception from the spell API is swallowed so a bad offhand item leaves the field as
        // it was.
        try {
            if (!ISpellContainer.isSpellContainer(offhand)) {
                return;
            }
            ISpellContainer container = ISpellContainer.get(offhand);
            // Only the first spell in the container is used.
            SpellData data = container.getSpellAtIndex(0);
            if (data == null || data.getSpell() == null) {
                return;
            }
            // Stores the spell id text into the SPELL_ID param, replacing whatever was typed.
            values.setRaw(def.key(), data.getSpell().getSpellId());
            rebuildMain();
        } catch (Throwable ignored) {
            // leave the field unchanged
        }
    }

    /**
     * Apply a loaded spell (imported .json or library entry): replace the param
     * values (missing keys fall back to template defaults), adopt the name,
     * reset the edit/icon/tab state, and rebuild the whole screen.
     */
    private void applyLoaded(Map<String, String> params, String name) {
        // Wraps a copy of the loaded map, then fills any keys the template defines but the file
        // lacks.
        values = new ParamValues(new HashMap<>(params));
        values.fillMissingDefaults(template.params());
        customName = name == null ? "" : name;
        editingHand = null;
        // Morph and icon are reset, not taken from the loaded data, which carries only params and
        // a name.
        iconItemId = "";
        spellIconItemId = "";
        // Null lets rebuild's validateSelectedTab select the first component of the loaded spell.
        selectedTab = null;
        rebuild();
    }

    /**
     * Load an existing crafted scroll (main hand first, then offhand) into
     * the editor: param values + name from {@link CraftedSpellData}, the
     * scroll morph, and the bound spell's level and icon from its container.
     * A set {@link #editingHand} makes Craft target that scroll.
     */
    private void loadHeldScroll() {
        // Does nothing without a client player.
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // The main hand wins; the offhand is checked only when the main hand has no crafted-spell
        // data.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getMainHandItem();
        if (!CraftedSpellData.hasData(stack)) {
            hand = InteractionHand.OFF_HAND;
            stack = player.getOffhandItem();
        }
        if (!CraftedSpellData.hasData(stack)) {
            return;
        }
        String templateId = CraftedSpellData.readTemplateId(stack);
        // Scrolls crafted from another template are ignored and the editor is left untouched.
        if (!template.id().equals(templateId)) {
            return;
        }
        values = CraftedSpellData.readValues(stack);
        // The name is taken only from a renamed stack; otherwise it is left empty.
        customName = stack.hasCustomHoverName() ? stack.getHoverName().getString() : "";
        iconItemId = SpellIconUtil.getIconItem(stack);
        // Remembering the hand makes onCraft send 0 or 1 so the server targets this scroll.
        editingHand = hand;
        // Adopt the bound spell's level and cached icon, if any.
        spellIconItemId = "";
        selectedTab = null;
        try {
            ISpellContainer container = ISpellContainer.get(stack);
            if (container != null && container.getActiveSpellCount() > 0) {
                // Level clamped to 1..5; e.g. a bound level of 7 loads as 5.
                spellLevel = Math.max(1, Math.min(5, container.getSpellAtIndex(0).getLevel()));
                // The icon comes from the client icon cache keyed by the bound spell id; a null
                // entry means the default icon.
                String embedded = ClientSpellIconCache
                        .get(container.getSpellAtIndex(0).getSpell().getSpellId());
                spellIconItemId = embedded == null ? "" : embedded;
            }
        } catch (Throwable ignored) {
            // keep defaults
        }
        rebuild();
    }

    /**
     * Generic picker for any Forge registry; the chosen ResourceLocation is stored as
     * "namespace:path".
     */
    private void openPicker(IForgeRegistry<?> registry, ParamDef def) {
        this.minecraft.setScreen(new RegistryPickerScreen(this, Component.literal("Pick " + def.label()),
                registry, id -> {
            values.setRaw(def.key(), id.toString());
            rebuild();
        }));
    }

    /** Item picker for ITEM params. */
    private void openItemVisualPicker(ParamDef def) {
        // Same flow as openPicker but with the item-visual picker screen.
        this.minecraft.setScreen(new ItemVisualPickerScreen(this,
                Component.literal("Pick " + def.label()), id -> {
                    values.setRaw(def.key(), id.toString());
                    rebuild();
                }));
    }

    private void openModelPicker(ParamDef def) {
        this.minecraft.setScreen(new ModelPickerScreen(this, id -> {
            // The model picker hands back the id already as a string, stored unchanged.
            values.setRaw(def.key(), id);
            rebuild();
        }));
    }

    private String nextSchool(String current) {
        // E.g. the last school wraps to the first, and an unknown value restarts at the first.
        return nextInArray(SCHOOLS, current);
    }

    private String nextInArray(String[] options, String current) {
        // Linear search; the match's successor is returned with wrap-around, and a value not in
        // the array gives options[0].
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(current)) {
                return options[(i + 1) % options.length];
            }
        }
        return options[0];
    }

    private String shortName(String id) {
        // Everything after the first colon; e.g. "minecraft:stone" becomes "stone", and an id
        // without a colon is returned whole.
        int idx = id.indexOf(':');
        return idx >= 0 ? id.substring(idx + 1) : id;
    }

    /** Blank sound ids show as "(none)". */
    private String soundLabel(String id) {
        return id.isBlank() ? "(none)" : shortName(id);
    }

    /**
     * Label for a MODEL param: blank = item icon, an entity-type model shows
     * its entity path, anything else the registered model's display name
     * (or the raw id if unknown).
     */
    private String modelLabel(String modelId) {
        if (modelId.isBlank()) {
            return "Item Icon";
        }
        // Models backed by an entity type are labelled by that type's path rather than a catalog
        // name.
        ResourceLocation boxType = ModelCatalog.entityTypeOf(modelId);
        if (boxType != null) {
            return "Entity " + boxType.getPath();
        }
        return ModelCatalog.get(modelId).map(ModelCatalog.ModelEntry::displayName).orElse(modelId);
    }

    /**
     * Send the craft packet. The target hand is 0 (main) / 1 (off) when a held
     * scroll was loaded, -1 otherwise.
     */
    private void onCraft() {
        // Target hand encoding: -1 for a new scroll, 0 main hand, 1 offhand.
        int targetHand = editingHand == null ? -1 : (editingHand == InteractionHand.MAIN_HAND ? 0 : 1);
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket(template.id(), values, customName,
                targetHand, spellLevel, iconItemId, spellIconItemId));
        // The screen closes right after sending; it does not wait for a server reply.
        onClose();
    }

    // ---- Rendering ------------------------------------------------------

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: background, panel, title, divider, labels and scrollbar first,
        // then super.render draws the widgets on top.
        renderBackground(graphics);

        int x = startX();
        int y = startY();
        int w = panelWidth();
        int h = panelHeight();
        ThemedPickerScreen.drawPanel(graphics, x, y, w, h);

        graphics.drawCenteredString(this.font, "Spell Maker", x + w / 2, y + 2, 0xFFFFFF);

        // Divider between the sidebar and the main panel.
        int dividerX = x + SIDEBAR_WIDTH + 3;
        // A 1 px line a few pixels right of the sidebar, from just under the title to the panel
        // bottom.
        graphics.fill(dividerX, y + 14, dividerX + 1, y + h, 0xFF454B52);

        for (Label l : sidebarLabels) {
            drawFittedLabel(graphics, l);
        }
        for (Label l : mainLabels) {
            drawFittedLabel(graphics, l);
        }

        // Main-panel scrollbar.
        int spx = mainX() + mainWidth() - SCROLLBAR_WIDTH;
        // Uses the viewport bounds and maxScroll from the last layoutMain.
        ThemedPickerScreen.drawScrollbar(graphics, spx, viewportTop, viewportBottom, scroll, maxScroll);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Draw a label, shrinking it to {@code maxWidth} if it won't otherwise fit. */
    private void drawFittedLabel(GuiGraphics graphics, Label l) {
        // Text that fits is drawn as-is, without shadow.
        int tw = this.font.width(l.text());
        if (tw <= l.maxWidth()) {
            graphics.drawString(this.font, l.text(), l.x(), l.y(), l.color(), false);
            return;
        }
        // E.g. text 200 px wide in a 150 px slot scales by 0.75, and the y shift of (8 - 6) / 2 =
        // 1 px keeps it centred on the 8 px line.
        float scale = (float) l.maxWidth() / tw;
        // Push/pop confines the translate and scale to this one label.
        graphics.pose().pushPose();
        graphics.pose().translate(l.x(), l.y() + (8f - 8f * scale) / 2f, 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawString(this.font, l.text(), 0, 0, l.color(), false);
        graphics.pose().popPose();
    }

    @Override
    public boolean isPauseScreen() {
        // The screen is not a pause screen, so the world keeps running in singleplayer while it is
        // open.
        return false;
    }
}
