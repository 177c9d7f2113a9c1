package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-only icon ids for crafted spells, keyed by spell id.
 * A blank or null icon removes the entry.
 */
public final class ClientSpellIconCache {
    private static final Map<String, String> ICONS = new HashMap<>();

    private ClientSpellIconCache() {
    }

    public static String get(String spellId) {
        return ICONS.get(spellId);
    }

    public static void put(String spellId, String icon) {
        // Passing a blank icon clears the spell's icon rather than storing an empty one.
        if (icon == null || icon.isBlank()) {
            ICONS.remove(spellId);
        } else {
            ICONS.put(spellId, icon);
        }
    }

    public static void putAll(Map<String, String> values) {
        // Each value goes through put, so blank values in the map remove existing entries.
        for (var entry : values.entrySet()) put(entry.getKey(), entry.getValue());
    }
}
