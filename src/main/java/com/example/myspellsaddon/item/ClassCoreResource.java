/*
 * Enumerates class core cost resources and adds display, cycling and safe index lookup helpers.
 */
package com.example.myspellsaddon.item;

import net.minecraft.network.chat.Component;

/** What resource a class core pays its costs with. */
public enum ClassCoreResource {
    MANA,
    COOLDOWN_ONLY,
    HEALTH,
    HUNGER,
    CUSTOM,
    CUSTOM_POOL,
    ITEM;

    public Component getDisplayName() {
        return Component.m_237115_("gui.myspellsaddon.class_core.resource." + name().toLowerCase());
    }

    public ClassCoreResource next() {
        ClassCoreResource[] vals = values();
        // Wraps around: ITEM.next() is MANA, as (6 + 1) % 7 is 0.
        return vals[(ordinal() + 1) % vals.length];
    }

    public static ClassCoreResource byOrdinal(int i) {
        ClassCoreResource[] vals = values();
        // Out-of-range indices, negative included, fall back to MANA.
        return (i >= 0 && i < vals.length) ? vals[i] : MANA;
    }
}
