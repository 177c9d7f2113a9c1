// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.spells;

/** A spell container that can be changed; write it back to its stack with ISpellContainer.set. */
public interface ISpellContainerMutable extends ISpellContainer {
    /** Puts the spell in an empty slot; false when the index is out of range, the slot is taken or the spell is already held. */
    boolean addSpellAtIndex(AbstractSpell spell, int spellLevel, int index, boolean locked);

    /** Empties the slot; false when it was empty or out of range. */
    boolean removeSpellAtIndex(int index);

    /** Resizes the container; spells past the new size are dropped. */
    void setMaxSpellCount(int maxSpells);

    ISpellContainer toImmutable();
}
