// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.spells;

import java.util.Objects;

/** A spell at a level, as held in a spell container slot; EMPTY holds none. */
public class SpellData {
    public static final SpellData EMPTY = new SpellData(null, 0, false);

    private final AbstractSpell spell;
    private final int spellLevel;
    private final boolean locked;

    public SpellData(AbstractSpell spell, int spellLevel) {
        this(spell, spellLevel, false);
    }

    public SpellData(AbstractSpell spell, int spellLevel, boolean locked) {
        this.spell = spell;
        this.spellLevel = spellLevel;
        this.locked = locked;
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public int getLevel() {
        return spellLevel;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpellData other && other.spell == spell && other.spellLevel == spellLevel
                && other.locked == locked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(spell == null ? null : spell.getSpellId(), spellLevel, locked);
    }
}
