// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** Which point of an entity a look is taken from: its feet or its eyes. */
    public enum Anchor {
        FEET, EYES
    }
}
