// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class SpellBook extends Item {
}
