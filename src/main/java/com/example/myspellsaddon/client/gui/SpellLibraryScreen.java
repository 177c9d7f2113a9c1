/*
 * Shows a searchable list of library entries from ClientSpellLibrary beside a detail pane, and
 * hands the chosen entry to the onLoad callback before returning to the parent screen. The
 * constructor requests the list, and onLibraryUpdated re-resolves the selection when a list
 * arrives. Every state change then goes through rebuildRows, which recreates the row buttons from
 * filtered(), clamps scroll and refreshes the Load and op buttons. For ops, as isOp decides, a
 * toggle switches between the approved and pending lists, and Approve, Remove and Reject send a
 * LibraryAdminPacket, with Remove and Reject needing a second click on the same entry. Rendering
 * draws the panel, the empty-state hints and the selected entry's details, then the widgets on
 * top.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.library.LibraryEntry;
import com.example.myspellsaddon.library.SpellLibrary;
import com.example.myspellsaddon.network.LibraryAdminPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The spell library - a searchable list of submitted spells, with a detail pane that
 * explains each one in plain English before it's loaded into the Spell Maker to tweak.
 *
 * If the spell uses an effect the player doesn't have installed, the entry still shows but Load
 * stays disabled.
 */
public class SpellLibraryScreen extends Screen {
    /**
     * Height of one list row button; ROW_STEP is the vertical pitch, so adjacent rows sit 2 pixels
     * apart.
     */
    private static final int ROW_HEIGHT = 14;
    private static final int ROW_STEP = 16;

    private final Screen parent;
    private final String templateId;
    /**
     * Called once with the selected entry from load(), just before the screen switches back to
     * parent.
     */
    private final Consumer<LibraryEntry> onLoad;

    private EditBox searchBox;
    /**
     * Kept in a field so that re-running the widget setup puts the typed query back into the new
     * search box.
     */
    private String search = "";
    /**
     * Index into the filtered list of the first row shown; rebuildRows clamps it to the range 0 to
     * size minus visible rows.
     */
    private int scroll;
    private LibraryEntry selected;
    /**
     * Tracks the current row buttons so rebuildRows can remove exactly these before adding fresh
     * ones.
     */
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();
    private ThemedButton loadButton;

    // ops only: flip between the approved library and the submissions waiting for review.
    private ThemedButton viewButton;
    private ThemedButton removeButton;
    private ThemedButton approveButton;
    /**
     * Which list this screen asked for; ClientSpellLibrary.pending() says which list was actually
     * received, and the two are compared before anything is shown or acted on.
     */
    private boolean viewPending;
    /** The entry an op has to click a second time to actually remove or reject - a guard rail. */
    private String armedId;

    /**
     * @param onLoad receives the chosen entry; the caller decides what to do with it
     */
    public SpellLibraryScreen(Screen parent, String templateId, Consumer<LibraryEntry> onLoad) {
        super(Component.m_237113_("Spell Library"));
        this.parent = parent;
        this.templateId = templateId;
        this.onLoad = onLoad;
        // Asked for at construction, so until a reply arrives received() is false and the list
        // shows the loading hint.
        ClientSpellLibrary.request();
    }

    /**
     * Leaves a 10-pixel margin on each side and caps at 620; for example, a width of 500 gives
     * 480, and left() then returns 10.
     */
    private int panelWidth() { return Math.min(this.f_96543_ - 20, 620); }
    private int panelHeight() { return this.f_96544_ - 20; }
    private int left() { return (this.f_96543_ - panelWidth()) / 2; }
    private int top() { return (this.f_96544_ - panelHeight()) / 2; }
    /**
     * The list column takes 42% of the panel and the detail pane takes the rest; a 480-wide panel
     * gives a 201-pixel list.
     */
    private int listWidth() { return (int) (panelWidth() * 0.42); }
    private int listTop() { return top() + 16 + ROW_STEP + 4; }
    /**
     * Example: a height of 300 gives panelHeight 280, top 10 and listTop 46, so (10 + 280 - 6 -
     * 46) / 16 = 14 rows; the floor of 1 keeps one row on very short screens.
     */
    private int visibleRows() { return Math.max(1, (top() + panelHeight() - 6 - listTop()) / ROW_STEP); }

    @Override
    protected void m_7856_() {
        int left = left();
        int searchY = top() + 16;
        int pw = panelWidth();
        // ops get an extra view toggle beside the search box, so the search box has to shrink to
        // leave room for it
        int searchWidth = isOp() ? pw - 226 : pw - 150;
        searchBox = new ThemedEditBox(f_96547_, left + 1, searchY + 1, searchWidth, ROW_HEIGHT - 2,
                Component.m_237113_("Search"));
        // Caps the query at 64 characters.
        searchBox.m_94199_(64);
        searchBox.m_94144_(search);
        searchBox.m_257771_(Component.m_237113_("Search spells, authors, effects...")
                .m_130938_(s -> s.m_178520_(0x808080)));
        // Each edit resets scroll to the top, because the old offset may point past the end of the
        // new, shorter match list.
        searchBox.m_94151_(value -> {
            search = value;
            scroll = 0;
            rebuildRows();
        });
        m_142416_(searchBox);
        if (isOp()) {
            // The label is taken from viewPending here as well as in the click handler, so a
            // rebuilt screen keeps showing the current view.
            viewButton = ThemedButton.themed(Component.m_237113_(viewPending ? "View: Pending" : "View: Approved"),
                button -> {
                    // Switching views drops the selection and any armed entry, because both belong
                    // to the other list.
                    viewPending = !viewPending;
                    selected = null;
                    armedId = null;
                    scroll = 0;
                    button.m_93666_(Component.m_237113_(viewPending ? "View: Pending" : "View: Approved"));
                    ClientSpellLibrary.request(viewPending);
                    rebuildRows();
                })
                .style(ThemedButton.Style.ACCENT)
                .bounds(left + pw - 220, searchY, 74, ROW_HEIGHT)
                .build();
            m_142416_(viewButton);
        }
        m_142416_(ThemedButton.themed(Component.m_237113_("Refresh"),
            button -> ClientSpellLibrary.request(viewPending))
            .bounds(left + pw - 144, searchY, 70, ROW_HEIGHT)
            .build());
        m_142416_(ThemedButton.themed(Component.m_237113_("Close"), button -> m_7379_())
            .style(ThemedButton.Style.DANGER)
            .bounds(left + pw - 70, searchY, 70, ROW_HEIGHT)
            .build());

        // Spans the whole detail pane at the bottom of the panel; its enabled state is set only in
        // rebuildRows.
        loadButton = ThemedButton.themed(Component.m_237113_("Load into Spell Maker"), button -> load())
            .style(ThemedButton.Style.PRIMARY)
            .bounds(left + listWidth() + 8, top() + panelHeight() - ROW_HEIGHT - 6,
                pw - listWidth() - 8, ROW_HEIGHT)
            .build();
        m_142416_(loadButton);

        if (isOp()) {
            // op controls sit in the row above Load
            int adminY = top() + panelHeight() - ROW_STEP * 2 - 6;
            int x = left + listWidth() + 8;
            int total = pw - listWidth() - 8;
            // The width is split around a 4-pixel gap; with total 271, Approve is 133 wide at x
            // and Remove starts at x+137 with width 134, ending at x+271.
            approveButton = ThemedButton.themed(Component.m_237113_("Approve"),
                button -> admin(LibraryAdminPacket.Action.APPROVE))
                .style(ThemedButton.Style.ACCENT)
                .bounds(x, adminY, total / 2 - 2, ROW_HEIGHT)
                .build();
            removeButton = ThemedButton.themed(Component.m_237113_("Remove"),
                // from 'approved' a click removes the spell; from 'pending' a click rejects it
                button -> admin(viewPending ? LibraryAdminPacket.Action.REJECT : LibraryAdminPacket.Action.REMOVE))
                .style(ThemedButton.Style.DANGER)
                .bounds(x + total / 2 + 2, adminY, total - total / 2 - 2, ROW_HEIGHT)
                .build();
            m_142416_(approveButton);
            m_142416_(removeButton);
        }
        // Runs after every button exists, so the first pass already sets their enabled and visible
        // states.
        rebuildRows();
    }

    private boolean isOp() {
        // The null checks make this false when there is no client or no local player.
        return f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2);
    }

    /**
     * Example: the first Remove click on entry "a" only sets armedId to "a" and relabels the
     * button; a second click while "a" is still selected sends the packet. Selecting another row
     * clears armedId, so the count starts over.
     */
    private void admin(LibraryAdminPacket.Action action) {
        if (selected == null) {
            return;
        }
        // destructive actions need a second click; approving is non-destructive and acts immediately
        if (action != LibraryAdminPacket.Action.APPROVE && !selected.id().equals(armedId)) {
            armedId = selected.id();
            updateAdminButtons();
            return;
        }
        // After sending, the selection and arming are cleared, so the detail pane no longer shows
        // the acted-on entry.
        ModNetwork.CHANNEL.sendToServer(new LibraryAdminPacket(action, selected.id()));
        armedId = null;
        selected = null;
        rebuildRows();
    }

    private void updateAdminButtons() {
        // Only ops have these buttons, so for everyone else the null check ends the method here.
        if (removeButton == null) {
            return;
        }
        // the buttons only act while the list on screen is the one that was asked for
        boolean settled = ClientSpellLibrary.received() && ClientSpellLibrary.pending() == viewPending;
        boolean armed = selected != null && selected.id().equals(armedId);
        String verb = viewPending ? "Reject" : "Remove";
        removeButton.m_93666_(Component.m_237113_(armed ? "Click again to " + verb.toLowerCase(Locale.ROOT) : verb));
        removeButton.f_93623_ = selected != null && settled;
        // Approve is shown only in the pending view; Remove doubles as Reject there.
        approveButton.f_93624_ = viewPending;
        approveButton.f_93623_ = selected != null && settled && viewPending;
    }

    /** Called back when a fresh list arrives. Keeps the open detail fresh and drops a stale selection. */
    void onLibraryUpdated() {
        // The selection is looked up again by id in the new list, so the pane shows fresh data, or
        // null if the entry is gone.
        if (selected != null) {
            String id = selected.id();
            selected = ClientSpellLibrary.entries().stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
        }
        // a pushed update can be the other list - anything we had selected is no longer the list on
        // screen, so don't let a click act on it
        if (ClientSpellLibrary.pending() != viewPending) {
            selected = null;
        }
        rebuildRows();
    }

    private List<LibraryEntry> filtered() {
        // Matching is case-insensitive substring search; an all-blank query matches every entry.
        String query = search.trim().toLowerCase(Locale.ROOT);
        List<LibraryEntry> out = new ArrayList<>();
        // only ever show entries from the list we asked for, so a push that lands mid-switch can't flash
        // pending spells into the approved view
        if (ClientSpellLibrary.pending() != viewPending) {
            return out;
        }
        for (LibraryEntry entry : ClientSpellLibrary.entries()) {
            // A match in the name, author, description or generated effects text is enough.
            if (query.isEmpty()
                    || entry.name().toLowerCase(Locale.ROOT).contains(query)
                    || entry.author().toLowerCase(Locale.ROOT).contains(query)
                    || entry.description().toLowerCase(Locale.ROOT).contains(query)
                    || SpellLibrary.describeEffects(entry).toLowerCase(Locale.ROOT).contains(query)) {
                out.add(entry);
            }
        }
        return out;
    }

    private void rebuildRows() {
        for (AbstractWidget row : rowWidgets) {
            m_169411_(row);
        }
        rowWidgets.clear();
        List<LibraryEntry> shown = filtered();
        int rows = visibleRows();
        // Example: 20 matches and 14 rows clamp a scroll of 10 down to 6; with fewer matches than
        // rows the scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - rows)));
        int left = left();
        for (int i = 0; i < rows && scroll + i < shown.size(); i++) {
            LibraryEntry entry = shown.get(scroll + i);
            ThemedButton row = ThemedButton.themed(
                    Component.m_237113_(entry.name() + (entry.author().isBlank() ? "" : "  - " + entry.author())),
                    button -> {
                        selected = entry;
                        armedId = null;
                        rebuildRows();
                    })
                .style(entry == selected ? ThemedButton.Style.ACCENT : ThemedButton.Style.PRIMARY)
                .bounds(left, listTop() + i * ROW_STEP, listWidth(), ROW_HEIGHT)
                .build();
            rowWidgets.add(row);
            m_142416_(row);
        }
        if (loadButton != null) {
            // only spells of this screen's template can be loaded here
            loadButton.f_93623_ = selected != null && missingEffect(selected) == null
                && templateId.equals(selected.templateId());
        }
        updateAdminButtons();
    }

    /** The first template id this entry needs that isn't installed here, or null when it's loadable. */
    private static String missingEffect(LibraryEntry entry) {
        // Checks the entry's own template first, then the template behind each active component id
        // read from its params.
        if (SpellMakerTemplates.get(entry.templateId()).isEmpty()) {
            return entry.templateId();
        }
        for (String id : HybridSpellTemplate.activeComponentIds(new ParamValues(entry.params()))) {
            String templateId = HybridSpellTemplate.templateIdOf(id);
            if (SpellMakerTemplates.get(templateId).isEmpty()) {
                return templateId;
            }
        }
        return null;
    }

    private void load() {
        // The same missing-template check is repeated here so a click cannot load an entry that
        // can't be built.
        if (selected == null || missingEffect(selected) != null) {
            return;
        }
        onLoad.accept(selected);
        // The callback runs before the switch back to parent.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // Only scrolling over the list column moves the list, two rows per notch; example: scroll
        // 5 with amount +1 becomes 3. Only the lower bound is enforced here, because rebuildRows
        // applies the upper one.
        if (mouseX < left() + listWidth()) {
            scroll = Math.max(0, scroll - (int) Math.signum(amount) * 2);
            rebuildRows();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    @Override
    public void m_7379_() {
        // Closing always goes back to the parent screen, with no load.
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        m_280273_(graphics);
        int left = left();
        int top = top();
        int pw = panelWidth();
        ThemedPickerScreen.drawPanel(graphics, left, top, pw, panelHeight());
        graphics.m_280653_(f_96547_, viewPending ? Component.m_237113_("Spell Library - Pending Approval") : f_96539_,
            left + pw / 2, top + 3, 0xFFFFFF);

        // list-side empty states
        if (!ClientSpellLibrary.received()) {
            graphics.m_280488_(f_96547_, "Loading the library...", left + 4, listTop() + 4, 0xFF9AA4AF);
        } else if (ClientSpellLibrary.entries().isEmpty() && ClientSpellLibrary.pending()) {
            graphics.m_280488_(f_96547_, "Nothing waiting for approval.", left + 4, listTop() + 4, 0xFF9AA4AF);
        } else if (ClientSpellLibrary.entries().isEmpty()) {
            graphics.m_280488_(f_96547_, "No approved spells yet.", left + 4, listTop() + 4, 0xFF9AA4AF);
            graphics.m_280488_(f_96547_, "Use Submit in the Spell Maker!", left + 4, listTop() + 4 + 12, 0xFF9AA4AF);
        }

        // detail pane
        int detailLeft = left + listWidth() + 8;
        int detailWidth = pw - listWidth() - 12;
        int y = listTop();
        if (selected == null) {
            graphics.m_280488_(f_96547_, "Pick a spell on the left to see what it does.", detailLeft, y, 0xFF9AA4AF);
        } else {
            LibraryEntry entry = selected;
            graphics.m_280488_(f_96547_, entry.name(), detailLeft, y, 0xFFFFFF);
            y += 11;
            graphics.m_280488_(f_96547_, "by " + (entry.author().isBlank() ? "unknown" : entry.author()),
                detailLeft, y, 0xFF9AA4AF);
            y += 14;

            if (!entry.description().isBlank()) {
                // The description is wrapped to the pane width at 10 pixels per line, with 6 extra
                // pixels after the block.
                for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(entry.description()), detailWidth)) {
                    graphics.m_280648_(f_96547_, line, detailLeft, y, 0xD8DEE4);
                    y += 10;
                }
                y += 6;
            }
            graphics.m_280488_(f_96547_, "Effects:", detailLeft, y, 0xFFD27F);
            y += 11;
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(SpellLibrary.describeEffects(entry)), detailWidth)) {
                graphics.m_280648_(f_96547_, line, detailLeft, y, 0xD8DEE4);
                y += 10;
            }
            y += 6;
            // Only the part after the first colon is shown; "x:fire" shows "fire", and a value
            // without a colon shows whole because indexOf returns -1 and the substring starts at
            // 0.
            String school = entry.params().getOrDefault("school", "");
            if (!school.isBlank()) {
                graphics.m_280488_(f_96547_, "School: " + school.substring(school.indexOf(':') + 1), detailLeft, y, 0xD8DEE4);
                y += 12;
            }

            // A missing template is reported ahead of a template mismatch, and only one of the two
            // lines is drawn.
            String missing = missingEffect(entry);
            if (missing != null) {
                graphics.m_280488_(f_96547_, "Can't load: your game is missing \"" + missing + "\".",
                    detailLeft, y, 0xFF6060);
            } else if (!templateId.equals(entry.templateId())) {
                graphics.m_280488_(f_96547_, "Made with a different template (" + entry.templateId() + ").",
                    detailLeft, y, 0xFF6060);
            }
        }
        // Widgets are drawn last so the buttons sit above the panel and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
