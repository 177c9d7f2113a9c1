package com.example.myspellsaddon.spellmaker;

import java.util.Locale;

/**
 * The schools a crafted spell can belong to, as school resource ids, and the short suffix each one
 * gives the template spell slots registered for it.
 */
public final class SchoolIds {

    /**
     * One entry per school with its own set of template slots; the first is the default school of
     * a hybrid spell.
     */
    public static final String[] ALL = {
            "irons_spellbooks:fire",
            "irons_spellbooks:ice",
            "irons_spellbooks:lightning",
            "irons_spellbooks:holy",
            "irons_spellbooks:ender",
            "irons_spellbooks:blood",
            "irons_spellbooks:evocation",
            "irons_spellbooks:nature"
    };

    private SchoolIds() {
    }

    /**
     * The registry-name suffix of a school: the path of a library school ("irons_spellbooks:fire"
     * gives "fire"), namespace and path joined for any other ("mymod:storm" gives "mymod_storm"),
     * lower-cased with every character a registry path may not hold turned into '_'.
     */
    public static String suffix(String school) {
        // school must not be null. An id with no colon counts as a library school, so "fire" also
        // gives "fire". " Irons_Spellbooks:Fire " gives "fire" after trimming and lower-casing.
        String id = school.trim().toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "irons_spellbooks" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        String raw = namespace.equals("irons_spellbooks") ? path : namespace + "_" + path;
        // Only a-z, 0-9, '_', '.' and '-' are kept: "mymod:storm cloud" gives "mymod_storm_cloud".
        return raw.replaceAll("[^a-z0-9_.-]", "_");
    }
}
