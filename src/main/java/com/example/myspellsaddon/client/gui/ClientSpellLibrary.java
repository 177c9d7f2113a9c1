package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.library.LibraryEntry;
import com.example.myspellsaddon.network.LibraryRequestPacket;
import com.example.myspellsaddon.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Holds the latest library snapshot received from the server for the spell library screen. */
public final class ClientSpellLibrary {

    /**
     * Replaced whole on every snapshot, never changed in place; callers keep a reference to the
     * list that was current when they asked.
     */
    private static List<LibraryEntry> entries = new ArrayList<>();
    // Whether the latest request has been answered yet.
    private static boolean received = false;
    // Pending flag sent along with the latest snapshot.
    private static boolean pending;

    private ClientSpellLibrary() {}

    /** Asks the server for the library. */
    public static void request() {
        request(false);
    }

    /** Asks the server for the library, passing the flag along in the request packet. */
    public static void request(boolean includeMinecraft) {
        // Cleared before sending, so the screen can tell an old snapshot from an answer that
        // hasn't arrived yet.
        received = false;
        ModNetwork.CHANNEL.sendToServer(new LibraryRequestPacket(includeMinecraft));
    }

    /** Installs a snapshot sent from the server and refreshes the screen if it's showing. */
    public static void receive(List<LibraryEntry> updated, boolean pending) {
        // The snapshot is copied, so later changes to the caller's list don't show up here.
        entries = new ArrayList<>(updated);
        ClientSpellLibrary.pending = pending;
        received = true;
        // The screen is refreshed only if it is the one open; otherwise it will read the new data
        // when it opens.
        if (Minecraft.m_91087_().f_91080_ instanceof SpellLibraryScreen screen) {
            screen.onLibraryUpdated();
        }
    }

    public static List<LibraryEntry> entries() {
        return entries;
    }

    public static boolean pending() {
        return pending;
    }

    public static boolean received() {
        return received;
    }
}
