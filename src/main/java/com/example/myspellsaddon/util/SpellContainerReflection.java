/*
 * Lists the spells in a spell-container item stack in slot order, and returns an empty list when
 * the stack is not a container or nothing can be read from it. allSpellsInOrder first reads the
 * container's getAllSpells slots directly. If that throws, it looks through the container's public
 * no-argument methods whose names contain "spell" and that return an array or collection. It uses
 * the first of these that yields at least one spell, and asSpell converts each entry.
 */
package com.example.myspellsaddon.util;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;

/**
 * Best-effort access to the spells of Iron's Spells spell containers, falling back to reflection
 * when the direct API call fails.
 */
public final class SpellContainerReflection {
    private SpellContainerReflection() {
    }

    /**
     * The list can hold nulls for empty or unreadable slots, so indexes stay aligned with slot
     * positions. The empty List.of() results are immutable.
     */
    public static List<AbstractSpell> allSpellsInOrder(ItemStack stack) {
        if (!ISpellContainer.isSpellContainer(stack)) {
            return List.of();
        }

        // Typed as Object so the reflective fallback can inspect the runtime class even when the
        // interface call fails.
        Object container;
        try {
            container = ISpellContainer.get(stack);
        } catch (Throwable ignored) {
            return List.of();
        }

        try {
            // Any throw in this block, including from getSpell, discards the partial list and
            // moves on to reflection.
            SpellSlot[] slots = ((ISpellContainer) container).getAllSpells();
            List<AbstractSpell> result = new ArrayList<>();
            for (SpellSlot slot : slots) {
                result.add(slot == null ? null : slot.getSpell());
            }
            return result;
        } catch (Throwable ignored) {
            // fallback below
        }

        // getMethods returns public methods, including inherited ones, in no particular order, so
        // the choice between several qualifying methods is not fixed.
        for (Method method : container.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName().toLowerCase(Locale.ROOT);
            // Matching on the lowercased name accepts both "getSpells" and "SPELLSLOTS".
            if (!name.contains("spell")) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (!returnType.isArray() && !Collection.class.isAssignableFrom(returnType)) {
                continue;
            }

            try {
                method.setAccessible(true);
                Object value = method.invoke(container);
                if (value == null) {
                    continue;
                }

                List<Object> entries = new ArrayList<>();
                if (returnType.isArray()) {
                    int length = Array.getLength(value);
                    for (int index = 0; index < length; index++) {
                        entries.add(Array.get(value, index));
                    }
                } else {
                    entries.addAll((Collection<?>) value);
                }

                List<AbstractSpell> result = new ArrayList<>();
                boolean foundSpell = false;
                for (Object entry : entries) {
                    AbstractSpell spell = asSpell(entry);
                    result.add(spell);
                    foundSpell |= spell != null;
                }
                // A method whose entries all map to null, such as an empty collection, is skipped
                // so that a later method can still answer.
                if (foundSpell) {
                    return result;
                }
            } catch (Throwable ignored) {
                // Continue trying other methods.
            }
        }

        return List.of();
    }

    private static AbstractSpell asSpell(Object entry) {
        if (entry == null) {
            return null;
        }
        if (entry instanceof AbstractSpell spell) {
            return spell;
        }
        for (Method method : entry.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            // Only getters declared to return a spell are invoked, and the value is checked again
            // because it may be null.
            if (!AbstractSpell.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object value = method.invoke(entry);
                if (value instanceof AbstractSpell spell) {
                    return spell;
                }
            } catch (Throwable ignored) {
                // Continue trying other methods.
            }
        }
        // The caller keeps this null as a placeholder for the slot.
        return null;
    }
}
