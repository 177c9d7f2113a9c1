package com.example.myspellsaddon.spellmaker;

/**
 * Spell starter templates; {@link #next()} cycles through them in declaration order.
 */
public enum SpellTemplate {
    IMPACT,
    SPLIT,
    HOMING,
    CHAIN_PULSE;

    public String displayName() {
        return switch (this) {
            case IMPACT -> "Impact";
            case SPLIT -> "Split";
            case HOMING -> "Homing";
            case CHAIN_PULSE -> "Chain Pulse";
        };
    }

    public SpellTemplate next() {
        SpellTemplate[] values = values();
        // The modulo wraps the last constant back to the first, so CHAIN_PULSE.next() is IMPACT.
        return values[(ordinal() + 1) % values.length];
    }
}
