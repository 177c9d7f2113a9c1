// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import net.minecraft.nbt.CompoundTag;

import java.util.Arrays;
import java.util.Objects;

/** The library's spell container: a fixed number of slots, each empty or holding a spell at a level. */
public class SpellContainer implements ISpellContainerMutable {
    private SpellSlot[] slots;
    private final boolean spellWheel;
    private final boolean mustEquip;

    public SpellContainer(int maxSpells, boolean spellWheel, boolean mustEquip) {
        this.slots = new SpellSlot[Math.max(0, maxSpells)];
        this.spellWheel = spellWheel;
        this.mustEquip = mustEquip;
    }

    @Override
    public int getMaxSpellCount() {
        return slots.length;
    }

    @Override
    public int getActiveSpellCount() {
        return (int) Arrays.stream(slots).filter(Objects::nonNull).count();
    }

    @Override
    public boolean isEmpty() {
        return getActiveSpellCount() == 0;
    }

    @Override
    public SpellSlot[] getAllSpells() {
        return slots.clone();
    }

    @Override
    public SpellData getSpellAtIndex(int index) {
        if (index < 0 || index >= slots.length || slots[index] == null) return SpellData.EMPTY;
        return slots[index].spellData();
    }

    @Override
    public boolean spellWheel() {
        return spellWheel;
    }

    @Override
    public boolean mustEquip() {
        return mustEquip;
    }

    @Override
    public boolean addSpellAtIndex(AbstractSpell spell, int spellLevel, int index, boolean locked) {
        if (spell == null || index < 0 || index >= slots.length || slots[index] != null) return false;
        for (SpellSlot slot : slots) {
            if (slot != null && slot.getSpell() == spell) return false;
        }
        slots[index] = new SpellSlot(new SpellData(spell, spellLevel, locked), index);
        return true;
    }

    @Override
    public boolean removeSpellAtIndex(int index) {
        if (index < 0 || index >= slots.length || slots[index] == null) return false;
        slots[index] = null;
        return true;
    }

    @Override
    public void setMaxSpellCount(int maxSpells) {
        slots = Arrays.copyOf(slots, Math.max(0, maxSpells));
    }

    @Override
    public ISpellContainerMutable mutableCopy() {
        SpellContainer copy = new SpellContainer(slots.length, spellWheel, mustEquip);
        copy.slots = slots.clone();
        return copy;
    }

    @Override
    public ISpellContainer toImmutable() {
        return mutableCopy();
    }

    /** maxSpells, spellWheel, mustEquip and one compound per filled slot under "data" keyed by index. */
    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("maxSpells", slots.length);
        tag.m_128379_("spellWheel", spellWheel);
        tag.m_128379_("mustEquip", mustEquip);
        CompoundTag data = new CompoundTag();
        for (SpellSlot slot : slots) {
            if (slot == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", slot.getSpell().getSpellId());
            entry.m_128405_("level", slot.getLevel());
            entry.m_128379_("locked", slot.spellData().isLocked());
            data.m_128365_(String.valueOf(slot.index()), entry);
        }
        tag.m_128365_("data", data);
        return tag;
    }

    /** Reads a container back; slots whose spell is no longer registered come back empty. */
    public static SpellContainer read(CompoundTag tag) {
        SpellContainer container = new SpellContainer(tag.m_128451_("maxSpells"), tag.m_128471_("spellWheel"),
                tag.m_128471_("mustEquip"));
        CompoundTag data = tag.m_128469_("data");
        for (String key : data.m_128431_()) {
            CompoundTag entry = data.m_128469_(key);
            AbstractSpell spell = SpellRegistry.getSpell(entry.m_128461_("id"));
            int index;
            try {
                index = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                continue;
            }
            if (spell != null && index >= 0 && index < container.slots.length) {
                container.slots[index] = new SpellSlot(new SpellData(spell, entry.m_128451_("level"), entry.m_128471_("locked")), index);
            }
        }
        return container;
    }
}
