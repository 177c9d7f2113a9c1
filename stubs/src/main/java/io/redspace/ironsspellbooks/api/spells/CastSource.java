// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.spells;

/** Where a cast comes from; spell books and swords pay mana and respect cooldowns, scrolls do not. */
public enum CastSource {
    SPELLBOOK,
    SCROLL,
    SWORD,
    MOB,
    COMMAND,
    NONE;

    public boolean consumesMana() {
        return this == SPELLBOOK || this == SWORD;
    }

    public boolean respectsCooldown() {
        return this == SPELLBOOK || this == SWORD;
    }
}
