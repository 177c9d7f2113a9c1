package com.example.myspellsaddon.client;

import com.example.myspellsaddon.client.gui.SpellMakerScreen;
import com.example.myspellsaddon.network.CraftSpellPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.spellmaker.ClientSpellIconCache;
import com.example.myspellsaddon.spellmaker.ClientSpellNameCache;
import com.example.myspellsaddon.spellmaker.CraftedSpellData;
import com.example.myspellsaddon.spellmaker.ParamValues;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Spell Maker screen as a player drives it from the console: use the item, type, press. */
class SpellMakerScreenTest {
    /**
     * One server for all tests; inventories and the config directory carry over from test to test.
     */
    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
    }

    private static Screen screen() {
        // Null once the screen has closed, which the craft tests assert.
        return Minecraft.m_91087_().f_91080_;
    }

    /** The console number of the shown widget with this label. */
    private static int widget(String label) {
        // Read anew on every call because the widget list changes whenever a picker opens or
        // closes.
        List<AbstractWidget> widgets = screen().m_6702_();
        for (int i = 0; i < widgets.size(); i++) {
            // Only widgets with f_93624_ set count; the 1-based number returned is what the
            // console's type command expects, and the first match wins.
            if (widgets.get(i).f_93624_ && widgets.get(i).m_6035_().getString().equals(label)) return i + 1;
        }
        // The failure message includes the console's screen dump, so the widgets that were on
        // screen can be seen.
        throw new AssertionError("No widget " + label + " in\n" + server.run("screen"));
    }

    /** Opens the Spell Maker from its item, names the spell and adds the Anvil Drop effect. */
    private static void openWithAnvilDrop(String name) {
        // A new Spell Maker is given on every call, so each helper call adds one to the inventory.
        server.run("give myspellsaddon:spell_maker");
        server.run("use");
        assertInstanceOf(SpellMakerScreen.class, screen(), server.run("screen"));
        server.run("type " + widget("Name") + " " + name);
        // Opens the effect picker, whose Search box is looked up fresh below since it belongs to a
        // different screen.
        server.run("press + Add Effect");
        server.run("type " + widget("Search") + " Anvil Drop");
        server.run("press Anvil Drop");
        // Confirms the picker closed and the Spell Maker is back before the caller types into it.
        assertInstanceOf(SpellMakerScreen.class, screen(), server.run("screen"));
    }

    /** The crafted scrolls in the player's inventory. */
    private static List<ItemStack> scrolls() {
        List<ItemStack> out = new ArrayList<>();
        // Only stacks in f_35974_ are scanned, in inventory order; callers treat the last one as
        // the scroll just made.
        for (ItemStack s : server.player().m_150109_().f_35974_) if (CraftedSpellData.hasData(s)) out.add(s);
        return out;
    }

    private static String spellId(ItemStack scroll) {
        // Takes the spell in slot 0, the one the caches are keyed by.
        return ISpellContainer.get(scroll).getSpellAtIndex(0).getSpell().getSpellId();
    }

    @Test
    void craftingFromTheScreenGivesABoundScrollAndSyncsItsNameAndIcon() {
        // Counted first because earlier tests may already have left scrolls.
        int before = scrolls().size();
        openWithAnvilDrop("Anvil Rain");
        // Typed under the label Impact Damage, but it is stored under the key
        // anvil_drop#0__damage, as read below.
        server.run("type " + widget("Impact Damage") + " 12.5");
        server.run("press Icon: Default");
        server.run("type " + widget("Search") + " class_core");
        server.run("press class_core");
        server.run("press Craft");
        // A successful craft closes the screen, leaving no current screen.
        assertNull(screen());
        List<ItemStack> scrolls = scrolls();
        assertEquals(before + 1, scrolls.size());
        ItemStack scroll = scrolls.get(scrolls.size() - 1);
        ParamValues values = CraftedSpellData.readValues(scroll);
        assertEquals("hybrid", CraftedSpellData.readTemplateId(scroll));
        assertEquals(12.5f, values.getFloat("anvil_drop#0__damage", 0f));
        assertEquals("Anvil Rain", scroll.getHoverName().getString());
        assertEquals("Anvil Rain", ClientSpellNameCache.get(spellId(scroll)));
        // The icon chosen in the picker is synced under the crafted spell's id.
        assertEquals("myspellsaddon:class_core", ClientSpellIconCache.get(spellId(scroll)));
    }

    @Test
    void editingAHeldScrollAppliesTheChosenLevel() {
        openWithAnvilDrop("Level Two");
        server.run("press Craft");
        Inventory inventory = server.player().m_150109_();
        ItemStack scroll = scrolls().get(scrolls().size() - 1);
        // Empties the main-inventory slot so the scroll lives only in the off hand.
        inventory.m_6836_(inventory.f_35974_.indexOf(scroll), ItemStack.f_41583_);
        server.player().m_21008_(InteractionHand.OFF_HAND, scroll);
        // Counted after the move, and scrolls() does not scan the off hand, so a newly made scroll
        // would raise this count.
        int before = scrolls().size();
        try {
            server.run("use");
            server.run("press Load Held Scroll (edit)");
            // Pressing the button labelled Level: 1 is expected to move the held scroll to level
            // 2, as asserted below.
            server.run("press Level: 1");
            server.run("press Craft");
            assertEquals(before, scrolls().size(), "a new scroll was made instead of editing the held one");
            assertEquals(2, ISpellContainer.get(scroll).getSpellAtIndex(0).getLevel());
        } finally {
            // Clears the off hand even when an assertion fails, so later tests start without a
            // held scroll.
            server.player().m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void exportedSpellImportsBackTheSame() throws Exception {
        openWithAnvilDrop("Round Trip");
        server.run("type " + widget("Impact Damage") + " 3");
        server.run("press Export .json");
        // The export lands under config/cc spells lib, named after the spell name typed in.
        Path file = Path.of("test-run", "config", "cc spells lib", "Round Trip.json");
        String exported = Files.readString(file);
        server.run("press Close");
        server.run("use");
        server.run("press Import .json");
        server.run("press Round Trip");
        assertInstanceOf(SpellMakerScreen.class, screen(), server.run("screen"));
        // widget returns a 1-based number, so subtracting 1 indexes the list; anything other than
        // an EditBox yields null and fails the check.
        assertEquals("Round Trip", screen().m_6702_().get(widget("Name") - 1) instanceof
                net.minecraft.client.gui.components.EditBox box ? box.m_94155_() : null);
        server.run("press Export .json");
        // A second export must match the first exactly, so any field lost or changed on import
        // shows up here.
        assertEquals(exported, Files.readString(file));
        server.run("press Close");
    }

    @Test
    void unknownTemplateAndEmptyNameAreRefused() throws Exception {
        // An import file made for another template is refused by the picker, which stays open.
        Path dir = Path.of("test-run", "config", "cc spells lib");
        // Created here because this test may run before any export has made the folder.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("Stranger.json"),
                "{\"template\":\"no_such_template\",\"customName\":\"Stranger\",\"params\":{}}");
        server.run("give myspellsaddon:spell_maker");
        server.run("use");
        server.run("press Import .json");
        server.run("press Stranger");
        // The refusal text is read from the screen dump, which shows the picker is still open.
        assertTrue(server.run("screen").contains("That file is for 'no_such_template', not this template."));
        server.run("press Cancel");
        server.run("press Close");

        // A craft request for an unknown template gives nothing.
        int before = scrolls().size();
        // Sent straight over the channel, skipping the screen, to check how the server handles an
        // unknown template.
        ModNetwork.CHANNEL.sendToServer(new CraftSpellPacket("no_such_template", new ParamValues(new HashMap<>()),
                "Ghost", -1, 1, "", ""));
        // Compared against the count taken just before, as scrolls from earlier tests remain.
        assertEquals(before, scrolls().size());

        // A blank name is not a name: the scroll keeps its own name and no spell name is synced.
        openWithAnvilDrop("");
        // With a blank name the craft still succeeds and gives exactly one new scroll.
        server.run("press Craft");
        List<ItemStack> scrolls = scrolls();
        assertEquals(before + 1, scrolls.size());
        ItemStack scroll = scrolls.get(scrolls.size() - 1);
        assertFalse(scroll.hasCustomHoverName());
        // No name entry is kept for the new spell's id when the name was blank.
        assertNull(ClientSpellNameCache.get(spellId(scroll)));
    }
}
