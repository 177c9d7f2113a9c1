// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** The spells an item holds (a spell book's slots, a scroll's one spell), kept in the stack's tag. */
public interface ISpellContainer {
    /** The stack tag key the container is kept under. */
    String SPELL_SLOT_CONTAINER = "ISB_Spells";

    int getMaxSpellCount();

    int getActiveSpellCount();

    boolean isEmpty();

    /** Every slot in index order; empty slots are null. */
    SpellSlot[] getAllSpells();

    /** The slot's spell data; EMPTY for an empty or out-of-range slot. */
    SpellData getSpellAtIndex(int index);

    boolean spellWheel();

    boolean mustEquip();

    ISpellContainerMutable mutableCopy();

    CompoundTag serializeNBT();

    /** Writes this container into the stack's tag. */
    default void save(ItemStack stack) {
        stack.m_41784_().m_128365_(SPELL_SLOT_CONTAINER, serializeNBT());
    }

    static ISpellContainer create(int maxSpells, boolean spellWheel, boolean mustEquip) {
        return new SpellContainer(maxSpells, spellWheel, mustEquip);
    }

    /** Makes the stack a scroll of one locked spell at a level and returns its container. */
    static ISpellContainer createScrollContainer(AbstractSpell spell, int spellLevel, ItemStack stack) {
        SpellContainer container = new SpellContainer(1, false, false);
        container.addSpellAtIndex(spell, spellLevel, 0, true);
        container.save(stack);
        return container;
    }

    static boolean isSpellContainer(ItemStack stack) {
        if (stack == null) return false;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(SPELL_SLOT_CONTAINER);
    }

    /** The stack's container; an empty one with no slots when the stack holds none. */
    static ISpellContainer get(ItemStack stack) {
        if (!isSpellContainer(stack)) return new SpellContainer(0, false, false);
        return SpellContainer.read(stack.m_41783_().m_128469_(SPELL_SLOT_CONTAINER));
    }

    static void set(ItemStack stack, ISpellContainer container) {
        container.save(stack);
    }
}
