/*
 * Lists the shared spell folder's .json files as a scrollable column of row buttons and passes the
 * chosen, parsed spell to a callback if its template id matches. Setup reloads the file list, adds
 * the fixed Cancel and folder buttons, then calls refreshRows. refreshRows rebuilds only the row
 * and arrow buttons from files, scroll and armedDelete, and every scroll, arm or delete step
 * updates that state and calls it again. The note field carries status messages from picking and
 * deleting to the render pass.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * "Import Spell .json" picker: lists the {@code .json} files in the shared
 * spells folder ({@code config/cc spells lib/}), newest first, in a themed
 * panel with a scrollable list. Picking a row reads that file; {@link #pick}
 * refuses files for a different template. Files can also be deleted from here.
 *
 * <p>This class only picks — it never writes into opened spells. Applying the
 * file is {@link #onLoaded}'s job.</p>
 */
class SpellFilePickerScreen extends Screen {

    /**
     * The layout below derives from these: the list is 10 × 14 = 140 pixels tall and starts 40
     * pixels below the panel top.
     */
    private static final int PANEL_WIDTH = 260;
    private static final int VISIBLE_ROWS = 10;
    private static final int ROW_HEIGHT = 14;
    private static final int LIST_TOP = 40;

    private final Screen parent;
    private final SpellMakerTemplate expectedTemplate;
    private final Consumer<SpellJsonIO.ImportedSpell> onLoaded;

    /**
     * Newest first, as returned by SpellJsonIO.listSpellFiles; row r shows files[scroll + r].
     */
    private File[] files = new File[0];
    /**
     * Index of the first visible file; it is clamped against files.length each time refreshRows
     * runs.
     */
    private int scroll = 0;
    private String note = "";
    /** The file whose row is armed — the next Delete click on it actually deletes. */
    private File armedDelete = null;

    private final List<Button> rowButtons = new ArrayList<>();

    SpellFilePickerScreen(Screen parent, SpellMakerTemplate expectedTemplate,
                          Consumer<SpellJsonIO.ImportedSpell> onLoaded) {
        super(Component.m_237113_("Import Spell .json"));
        this.parent = parent;
        this.expectedTemplate = expectedTemplate;
        this.onLoaded = onLoaded;
    }
    @Override
    protected void m_7856_() {
        m_169413_();
        rowButtons.clear();
        // The folder is re-read on every setup, so files added outside the game appear when the
        // screen is rebuilt.
        files = SpellJsonIO.listSpellFiles();
        int left = left(), top = top();

        m_142416_(ThemedButton.themed(Component.m_237113_("Cancel"), b -> m_7379_())
            .style(ThemedButton.Style.DANGER).bounds(left, top, 60, 16).build());
        m_142416_(ThemedButton.themed(Component.m_237113_("Open Folder Location"),
                b -> Util.m_137581_().m_137644_(SpellJsonIO.sharedSpellsDirectory()))
            .bounds(left + PANEL_WIDTH - 140, top, 140, 16).build());

        refreshRows();
    }

    private void refreshRows() {
        // rowButtons holds only the row and arrow buttons, so these are removed and re-added while
        // Cancel and the folder button stay.
        for (var b : rowButtons) m_169411_(b);
        rowButtons.clear();

        int left = left(), top = top();
        int rowsTop = top + LIST_TOP;
        int maxScroll = Math.max(0, files.length - VISIBLE_ROWS);
        // Clamps scroll after the list shrinks or the wheel overshoots, e.g. 13 files gives
        // maxScroll 3, so scroll 5 becomes 3 and rows show files 3 to 12.
        scroll = Math.min(scroll, maxScroll);
        int visible = Math.min(VISIBLE_ROWS, files.length - scroll);
        int rowW = PANEL_WIDTH - 20;
        int deleteW = 44;

        for (int row = 0; row < visible; row++) {
            File file = files[scroll + row];
            int y = rowsTop + row * ROW_HEIGHT;

            // The label drops a trailing .json in any case, so "Fire.JSON" shows as "Fire"; the
            // button is 240 − 44 − 2 = 194 wide, leaving a 2-pixel gap before Delete.
            var pick = ThemedButton.themed(Component.m_237113_(file.getName().replaceFirst("(?i)\\.json$", "")),
                b -> pick(file)).style(ThemedButton.Style.PRIMARY).bounds(left, y, rowW - deleteW - 2, 13).build();
            rowButtons.add(pick);
            m_142416_(pick);

            // Only one file can be armed at a time, so arming another row puts this one back to
            // "Delete".
            boolean armed = file.equals(armedDelete);
            var delete = ThemedButton.themed(Component.m_237113_(armed ? "Sure?" : "Delete")
                    .m_130940_(armed ? ChatFormatting.RED : ChatFormatting.GRAY), b -> onDeleteClicked(file))
                .style(ThemedButton.Style.DANGER).bounds(left + rowW - deleteW, y, deleteW, 13).build();
            rowButtons.add(delete);
            m_142416_(delete);
        }

        // Arrows appear only with more than ten files; they sit at the panel's right edge beside
        // the first and last visible rows.
        if (maxScroll > 0) {
            var up = ThemedButton.themed(Component.m_237113_("^"), b -> { scroll = Math.max(0, scroll - 1); refreshRows(); })
                .bounds(left + PANEL_WIDTH - 18, rowsTop, 18, ROW_HEIGHT).build();
            up.f_93623_ = scroll > 0;
            rowButtons.add(up); m_142416_(up);
            var down = ThemedButton.themed(Component.m_237113_("v"), b -> { scroll = Math.min(maxScroll, scroll + 1); refreshRows(); })
                .bounds(left + PANEL_WIDTH - 18, rowsTop + VISIBLE_ROWS * ROW_HEIGHT - ROW_HEIGHT, 18, ROW_HEIGHT).build();
            down.f_93623_ = scroll < maxScroll;
            rowButtons.add(down); m_142416_(down);
        }
    }

    /** First click arms the file; a second click on the same row's confirm button deletes it. */
    private void onDeleteClicked(File file) {
        if (file.equals(armedDelete)) {
            // Disarming happens before the delete, so after a failed delete the user must click
            // twice again.
            armedDelete = null;
            note = file.delete() ? "Deleted " + file.getName() : "Couldn't delete " + file.getName();
            files = SpellJsonIO.listSpellFiles(); // refresh the list
            refreshRows();
        } else {
            armedDelete = file;
            note = "Click 'Sure?' again to delete " + file.getName();
            refreshRows(); // swap this row's button to its confirm state
        }
    }

    /** Read the file into an {@link SpellJsonIO.ImportedSpell} and hand it to the callback. */
    private void pick(File file) {
        SpellJsonIO.ImportedSpell imported = SpellJsonIO.readSpellFile(file);
        if (imported == null) {
            note = "Couldn't read that file.";
            return;
        }
        // A file with no template key reads as an empty id, which never matches and shows as '' in
        // the note.
        if (!expectedTemplate.id().equals(imported.templateId())) {
            note = "That file is for '" + imported.templateId() + "', not this template.";
            return;
        }
        // The callback runs before returning to the parent, so it can change the parent's state
        // before that screen is shown again.
        onLoaded.accept(imported);
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // A positive delta moves one row toward the top and a negative one moves one row down; the
        // lower bound is enforced here and the upper bound in refreshRows.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        refreshRows();
        return true;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int left = left(), top = top();
        // The panel is drawn before super so the buttons paint on top of it; the texts below are
        // drawn after.
        com.example.myspellsaddon.client.gui.ThemedPickerScreen
            .drawPanel(g, left, top - 16, PANEL_WIDTH, LIST_TOP + VISIBLE_ROWS * ROW_HEIGHT + 34);
        g.m_280653_(this.f_96547_, this.f_96539_, left + PANEL_WIDTH / 2, top - 12, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        if (files.length == 0) {
            g.m_280653_(this.f_96547_, Component.m_237113_(
                    "No .json files in config/cc spells lib/"),
                left + PANEL_WIDTH / 2, top + LIST_TOP + 10, 0xAAAAAA);
        }
        if (!note.isEmpty()) {
            // The status line sits 6 pixels under the last row slot, i.e. top + 186.
            g.m_280653_(this.f_96547_, Component.m_237113_(note).m_130940_(ChatFormatting.YELLOW),
                left + PANEL_WIDTH / 2, top + LIST_TOP + VISIBLE_ROWS * ROW_HEIGHT + 6, 0xFFFF55);
        }
    }

    private int left() { return (this.f_96543_ - PANEL_WIDTH) / 2; }
    /**
     * Centres the 204-pixel layout, e.g. a 300-pixel-high screen gives top (300 − 204) / 2 = 48.
     */
    private int top() { return (this.f_96544_ - (LIST_TOP + VISIBLE_ROWS * ROW_HEIGHT + 24)) / 2; }
}
