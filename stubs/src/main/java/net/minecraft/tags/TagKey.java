// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** A named tag of registry entries of type T; here it holds its members itself. */
public final class TagKey<T> {
    private final ResourceLocation location;
    private final java.util.Set<T> members;

    @SafeVarargs
    public TagKey(ResourceLocation location, T... members) {
        this.location = location;
        this.members = java.util.Set.of(members);
    }

    /** Whether the value is in this tag. */
    public boolean contains(T value) {
        return members.contains(value);
    }
}
