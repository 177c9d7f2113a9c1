/*
 * Drives the server spell library through its static API, its packets, the spelllibrary console
 * command and the client cache, checking where submitted spell files land: pending files move to
 * the approved folder on approval, rejection drops a pending file and removal drops an approved
 * one. The tests share one server, so they use fresh accounts and author names to keep earlier
 * submissions out of the wait rule and the per-author cap, and the one test that lowers the Dev
 * player's permission restores it in finally.
 */
package com.example.myspellsaddon.features;

import com.example.myspellsaddon.client.gui.ClientSpellLibrary;
import com.example.myspellsaddon.library.SpellLibrary;
import com.example.myspellsaddon.network.LibraryAdminPacket;
import com.example.myspellsaddon.network.LibraryRequestPacket;
import com.example.myspellsaddon.network.LibrarySubmitPacket;
import com.example.myspellsaddon.network.ModNetwork;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import standin.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server Spell Library: a player submits, operators moderate by command or packet, players browse. */
class SpellLibraryTest {
    /** A one-effect hybrid spell, as the Spell Maker writes it. */
    static final Map<String, String> PARAMS = Map.of("school", "irons_spellbooks:fire", "activeComponents", "fire_ring#0");

    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
    }

    private static String submit(String author, String name) {
        // A new random UUID per call keeps the per-account wait from refusing back-to-back
        // submissions; the null error check means callers get a usable id.
        SpellLibrary.SubmitResult r = SpellLibrary.submit(UUID.randomUUID(), author, name, "", "hybrid", PARAMS);
        assertNull(r.error());
        return r.id();
    }

    @Test
    void submitModerateAndBrowse() throws Exception {
        ModNetwork.CHANNEL.sendToServer(new LibrarySubmitPacket("Ember Wheel", "Spins fire.", "hybrid", PARAMS));
        // The pending file name is built from the author Dev and the name Ember Wheel, giving
        // dev_ember_wheel; the failure message prints the pending list.
        Path pending = SpellLibrary.pendingDir().resolve("dev_ember_wheel.json");
        assertTrue(Files.exists(pending), server.run("spelllibrary pending"));
        assertTrue(server.run("spelllibrary pending").contains("Ember Wheel by Dev (dev_ember_wheel)"));
        String preview = server.run("spelllibrary preview dev_ember_wheel");
        assertTrue(preview.contains("[PENDING]") && preview.contains("Spins fire.") && preview.contains("Effects: "), preview);

        String approved = server.run("spelllibrary approve dev_ember_wheel");
        assertTrue(approved.contains("Approved \"Ember Wheel\""), approved);
        assertTrue(Files.exists(SpellLibrary.approvedDir().resolve("dev_ember_wheel.json")));
        assertFalse(Files.exists(pending));

        // Browsing: the client asks, the approved list comes back.
        ClientSpellLibrary.request();
        // pending() is false because the reply carried the approved list, not the pending queue.
        assertTrue(ClientSpellLibrary.received());
        assertFalse(ClientSpellLibrary.pending());
        assertTrue(ClientSpellLibrary.entries().stream().anyMatch(e -> e.id().equals("dev_ember_wheel")));

        String removed = server.run("spelllibrary remove dev_ember_wheel");
        assertTrue(removed.contains("Removed \"Ember Wheel\""), removed);
        assertFalse(server.run("spelllibrary approved").contains("dev_ember_wheel"));
    }

    @Test
    void adminPacketApprovesAndRejectsForOperatorsOnly() {
        String keep = submit("Ana", "Keeper");
        String drop = submit("Ana", "Dropper");
        ModNetwork.CHANNEL.sendToServer(new LibraryAdminPacket(LibraryAdminPacket.Action.APPROVE, keep));
        ModNetwork.CHANNEL.sendToServer(new LibraryAdminPacket(LibraryAdminPacket.Action.REJECT, drop));
        assertTrue(Files.exists(SpellLibrary.approvedDir().resolve(keep + ".json")));
        assertFalse(Files.exists(SpellLibrary.pendingDir().resolve(drop + ".json")));
        // The panel was refreshed with the pending queue (the sender is an operator).
        assertTrue(ClientSpellLibrary.pending());

        // Level 0 takes operator rights from Dev, the player who sends the packets; finally puts
        // back level 4 so later tests on the shared server can still moderate.
        server.setPermissionLevel("Dev", 0);
        try {
            ModNetwork.CHANNEL.sendToServer(new LibraryAdminPacket(LibraryAdminPacket.Action.REMOVE, keep));
            // The refused remove leaves the file in place and answers the sender with a message.
            assertTrue(Files.exists(SpellLibrary.approvedDir().resolve(keep + ".json")));
            assertTrue(server.player().messages().get(server.player().messages().size() - 1).getString()
                    .contains("only operators"));
        } finally {
            server.setPermissionLevel("Dev", 4);
        }
    }

    @Test
    void submissionsAreRateLimitedAndCappedPerAuthor() {
        UUID author = UUID.randomUUID();
        // A name unique to this run, such as Bo123456, so no other submission counts toward its
        // cap.
        String name = "Bo" + System.nanoTime() % 1_000_000;
        assertNull(SpellLibrary.submit(author, name, "First", "", "hybrid", PARAMS).error());
        // Same account straight after: refused by the wait rule even though the spell name
        // differs.
        assertTrue(SpellLibrary.submit(author, name, "Second", "", "hybrid", PARAMS).error().contains("wait"));

        // The cap counts pending spells by author name, whatever account sent them.
        for (int i = 2; i <= SpellLibrary.MAX_PENDING_PER_PLAYER; i++) submit(name, "Spell " + i);
        // The loop adds MAX_PENDING_PER_PLAYER - 1 spells under the name from new accounts, Spell
        // 2 to Spell 5 when the cap is 5, so with First the cap is reached; a lowercased name from
        // another account is still refused, so names match without case, and the expected text
        // hard-codes 5.
        String error = SpellLibrary.submit(UUID.randomUUID(), name.toLowerCase(), "One Too Many", "", "hybrid", PARAMS).error();
        assertEquals("You already have 5 spells waiting for approval.", error);
        assertTrue(SpellLibrary.submit(UUID.randomUUID(), "Cy", "Nothing", "", "no_such_template", PARAMS)
                .error().startsWith("Unknown spell template"));
    }

    /**
     * The timeout runs the test in its own thread and fails it after 10 seconds, so a search for a
     * free id that never ends fails instead of hanging the run.
     */
    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aTakenFullLengthIdGetsAFreeIdOnSubmitAndOnApproval() throws Exception {
        String author = String.format("Lx%06d", System.nanoTime() % 1_000_000);
        String name = "Spiralling Emberstorm Of The Crimson Wastes Eternal";
        String first = submit(author, name);
        // The long name yields a 48-character id; the same name again must get a different id,
        // still saved as pending.
        assertEquals(48, first.length());
        String second = submit(author, name);
        assertNotEquals(first, second);
        assertTrue(Files.exists(SpellLibrary.pendingDir().resolve(second + ".json")));

        // An approved spell of the same id is already in the library.
        Files.copy(SpellLibrary.pendingDir().resolve(first + ".json"), SpellLibrary.approvedDir().resolve(first + ".json"));
        // With the approved copy in the way approval still succeeds: the pending file goes and the
        // spell is stored under the id second got on submit.
        assertTrue(SpellLibrary.approve(first));
        assertFalse(Files.exists(SpellLibrary.pendingDir().resolve(first + ".json")));
        assertTrue(Files.exists(SpellLibrary.approvedDir().resolve(second + ".json")));
        // Cleanup: the two removes drop both approved files, then reject drops second's pending
        // file.
        SpellLibrary.remove(first);
        SpellLibrary.remove(second);
        SpellLibrary.reject(second);
    }

    @Test
    void moderatingAnUnknownIdChangesNothing() {
        // Each answer ends in a newline, so the expected strings include it.
        assertEquals("No pending spell called 'ghost'.\n", server.run("spelllibrary approve ghost"));
        assertEquals("No approved spell called 'ghost'.\n", server.run("spelllibrary remove ghost"));
        assertFalse(SpellLibrary.approve("ghost"));
    }
}
