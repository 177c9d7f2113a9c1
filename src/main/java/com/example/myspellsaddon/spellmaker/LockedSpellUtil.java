/*
 * A boolean flag in a stack's NBT marks it exempt, and LockedSpellEnforcer reads it to skip
 * re-stamping.
 */
package com.example.myspellsaddon.spellmaker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class LockedSpellUtil {
    private static final String KEY_LOCK_OVERRIDE = "MSA_LockOverride";

    private LockedSpellUtil() {}

    /** Marks the stack as exempt from locked-spell re-stamping. */
    public static void markCreativeOverride(ItemStack stack) {
        stack.m_41784_().m_128379_(KEY_LOCK_OVERRIDE, true);
    }

    public static boolean hasCreativeOverride(ItemStack stack) {
        // A stack with no tag, or without the key, counts as not overridden.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(KEY_LOCK_OVERRIDE);
    }
}
