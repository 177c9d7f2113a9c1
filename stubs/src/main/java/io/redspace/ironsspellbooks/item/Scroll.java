// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

/** A scroll: one spell at a level, kept in the stack's spell container. */
public class Scroll extends Item {
    public Scroll() {
        super(new Item.Properties());
    }
}
