package com.example.myspellsaddon.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-local picker QoL (favorites + recents), persisted as a tiny text file
 * in the config dir so it can never crash the game over a bad byte - read
 * errors are ignored, a missing file is empty. Pure in-memory behaviour between
 * load and each toggle/pick; the file is only written on those two events.
 */
public final class PickerPrefs {

    /**
     * Recents are capped at 10 both when loading and when picking.
     */
    private static final int MAX_RECENTS = 10;
    private static final Set<String> FAVORITES = new LinkedHashSet<>();
    private static final List<String> RECENTS = new ArrayList<>();
    private static boolean loaded = false;

    private PickerPrefs() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("myspellsaddon-picker.txt");
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Set before reading so a failed load is not retried; the state then stays empty until the
        // next toggle or pick.
        loaded = true;
        try {
            Path path = file();
            if (!Files.exists(path)) return;
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                line = line.trim();
                // Lines without a known prefix are ignored.
                if (line.startsWith("fav:")) FAVORITES.add(line.substring(4));
                else if (line.startsWith("recent:") && RECENTS.size() < MAX_RECENTS) {
                    String id = line.substring(7);
                    // Duplicates in the file are dropped while the file order is kept.
                    if (!RECENTS.contains(id)) RECENTS.add(id);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Unreadable prefs degrade to empty QoL state, never a crash.
        }
    }

    private static void save() {
        List<String> lines = new ArrayList<>();
        for (String f : FAVORITES) lines.add("fav:" + f);
        for (String r : RECENTS) lines.add("recent:" + r);
        try {
            // Rewrites the whole file from memory each time, favorites first, then recents.
            Files.write(file(), lines, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            // Best-effort persistence only.
        }
    }

    public static boolean isFavorite(String id) {
        ensureLoaded();
        return FAVORITES.contains(id);
    }

    /** Toggle favorite; returns the new state. */
    public static boolean toggleFavorite(String id) {
        ensureLoaded();
        boolean now;
        // remove returns true only if the id was present, which decides the new state.
        if (FAVORITES.remove(id)) now = false;
        else { FAVORITES.add(id); now = true; }
        save();
        return now;
    }

    public static Set<String> favorites() {
        ensureLoaded();
        // Copies are returned so callers cannot modify the stored sets.
        return Set.copyOf(FAVORITES);
    }

    public static List<String> recents() {
        ensureLoaded();
        return List.copyOf(RECENTS);
    }

    /** Record a pick: most-recent first, de-duplicated, capped. */
    public static void recordPick(String id) {
        ensureLoaded();
        // Removing first lets a repeated pick move to the front instead of appearing twice.
        RECENTS.remove(id);
        RECENTS.add(0, id);
        while (RECENTS.size() > MAX_RECENTS) RECENTS.remove(RECENTS.size() - 1);
        save();
    }
}
