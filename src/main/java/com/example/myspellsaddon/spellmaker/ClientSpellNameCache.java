package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-only display names for crafted spells, keyed by spell id.
 * A blank or null name removes the entry.
 */
public final class ClientSpellNameCache {
    private static final Map<String, String> NAMES = new HashMap<>();

    private ClientSpellNameCache() {
    }

    public static String get(String spellId) {
        return NAMES.get(spellId);
    }

    public static void put(String spellId, String customName) {
        // Passing a blank name clears the spell's name rather than storing an empty one.
        if (customName == null || customName.isBlank()) {
            NAMES.remove(spellId);
        } else {
            NAMES.put(spellId, customName);
        }
    }

    public static void putAll(Map<String, String> values) {
        // Each value goes through put, so blank values in the map remove existing entries.
        for (var entry : values.entrySet()) put(entry.getKey(), entry.getValue());
    }
}
