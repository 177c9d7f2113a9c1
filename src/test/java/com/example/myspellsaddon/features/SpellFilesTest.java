/*
 * Writes spell JSON files into folders under the config directory and checks how the addon picks
 * them up. A starter file grants a scroll on a player's first login only, a tab file is offered in
 * the custom spells tab and swapped for a bound scroll once taken, and a locked file rewrites the
 * values of a held scroll of the same name at login. Every test deletes its file in finally so no
 * later test or login sees it, and all tests share one server started once for the class.
 */
package com.example.myspellsaddon.features;

import com.example.myspellsaddon.setup.ModCreativeTab;
import com.example.myspellsaddon.spellmaker.CraftedSpellData;
import com.example.myspellsaddon.spellmaker.PackSpells;
import com.example.myspellsaddon.spellmaker.ScrollCrafting;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Spells from the config folders: starter spells on first join, pack spells in the tab, locked spells on login. */
class SpellFilesTest {
    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
    }

    /** A one-effect hybrid spell file of that school. */
    private static Path spellFile(String folder, String file, String name, String school, String extra) throws Exception {
        Path dir = FMLPaths.CONFIGDIR.get().resolve(folder);
        // Succeeds when the folder is already there, so several tests may write into the same one.
        Files.createDirectories(dir);
        // The extra text goes in just before params, so a non-empty value must end in a comma, as
        // in "level":3, which gives the spell level 3.
        return Files.writeString(dir.resolve(file), "{\"template\":\"hybrid\",\"customName\":\"" + name + "\"," + extra
                + "\"params\":{\"school\":\"" + school + "\",\"activeComponents\":\"fire_ring#0\"}}");
    }

    private static List<ItemStack> named(ServerPlayer player, String name) {
        // Matches the name string exactly, so the list size counts how many copies of a named
        // scroll the player holds.
        return player.m_150109_().f_35974_.stream()
                .filter(s -> s.m_41788_() && s.m_41786_().getString().equals(name)).toList();
    }

    @Test
    void starterSpellsAreGrantedOnceOnFirstJoin() throws Exception {
        Path file = spellFile("cc spells lib/starter", "pebble.json", "Pebble Creator", "irons_spellbooks:fire", "");
        ServerPlayer newcomer = new ServerPlayer(server.level(), "Newcomer");
        try {
            // The newcomer joins the level and the player list before the login event is posted.
            server.level().m_7967_(newcomer);
            server.m_6846_().add(newcomer);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(newcomer));
            List<ItemStack> scrolls = named(newcomer, "Pebble Creator");
            assertEquals(1, scrolls.size());
            assertEquals("hybrid", CraftedSpellData.readTemplateId(scrolls.get(0)));
            // Joining again grants nothing more.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(newcomer));
            assertEquals(1, named(newcomer, "Pebble Creator").size());
        } finally {
            // The file is deleted first so no later login grants Pebble Creator; the newcomer is
            // then logged out and taken out of the list it was added to.
            Files.delete(file);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(newcomer));
            server.m_6846_().getPlayers().remove(newcomer);
            newcomer.m_146870_();
        }
    }

    @Test
    void packSpellsAreOfferedThenSwappedForBoundScrolls() throws Exception {
        Path file = spellFile("cc spells tab", "blaze.json", "Blaze Wheel", "irons_spellbooks:fire", "\"level\":3,");
        try {
            // The custom spells tab offers it; a player takes it from the tab.
            List<String> offered = ModCreativeTab.CUSTOM_SPELLS_TAB.get().displayItems().stream()
                    .map(s -> s.m_41786_().getString()).toList();
            // indexOf is 0-based and gives -1 when missing, so n is the 1-based position passed to
            // the take command, and 0 means the tab lacks the spell.
            int n = offered.indexOf("Blaze Wheel") + 1;
            assertTrue(n > 0, offered.toString());
            ServerPlayer player = server.player();
            server.run("tabs myspellsaddon:custom_spells take " + n);
            assertTrue(PackSpells.isPackDisplayStack(named(player, "Blaze Wheel").get(0)));
            // Within 10 ticks it is swapped for a scroll bound to a claimed spell slot.
            server.run("tick 10");
            ItemStack bound = named(player, "Blaze Wheel").get(0);
            assertFalse(PackSpells.isPackDisplayStack(bound));
            assertTrue(CraftedSpellData.hasData(bound));
            assertTrue(ScrollCrafting.spellById(ISpellContainer.get(bound).getSpellAtIndex(0).getSpell().getSpellId()) != null);
            // The level 3 comes from the extra "level":3 written into the file.
            assertEquals(3, ISpellContainer.get(bound).getSpellAtIndex(0).getLevel());
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void lockedSpellsAreRestampedOnLogin() throws Exception {
        ServerPlayer player = server.player();
        Map<String, String> fire = Map.of("school", "irons_spellbooks:fire", "activeComponents", "fire_ring#0");
        // The scroll is crafted as fire before the locked file exists, so only the login below can
        // change its school.
        assertNotNull(ScrollCrafting.craftAndGive(player, "hybrid", fire, "Sealed Flame", 1));
        Path file = spellFile("cc spells lib/locked", "sealed.json", "Sealed Flame", "irons_spellbooks:ice", "");
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            ItemStack scroll = named(player, "Sealed Flame").get(0);
            // Both carry the name Sealed Flame; after login the scroll holds the file's ice school
            // instead of the crafted fire.
            assertEquals("irons_spellbooks:ice", CraftedSpellData.readValues(scroll).asMap().get("school"));
        } finally {
            Files.delete(file);
        }
    }
}
