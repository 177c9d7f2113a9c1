// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/** A named property a block state can carry. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }
}
