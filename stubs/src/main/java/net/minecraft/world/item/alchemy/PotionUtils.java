// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

/** Which potion an item stack holds, kept in its tag as the potion's number among those set so far. */
public class PotionUtils {
    private static final List<Potion> KNOWN = new ArrayList<>();

    public static synchronized ItemStack m_43549_(ItemStack stack, Potion potion) {
        int index = KNOWN.indexOf(potion);
        if (index < 0) {
            KNOWN.add(potion);
            index = KNOWN.size() - 1;
        }
        // The host stores the potion's registry id as text, not this index.
        stack.m_41784_().m_128405_("Potion", index);
        return stack;
    }
}
