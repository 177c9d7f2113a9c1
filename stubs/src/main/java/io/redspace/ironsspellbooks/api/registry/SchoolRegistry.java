// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.resources.ResourceLocation;

/** The schools of magic, each known by its resource id. */
public class SchoolRegistry {
    public static final ResourceLocation NATURE_RESOURCE = school("nature");

    private static ResourceLocation school(String name) {
        return new ResourceLocation("irons_spellbooks", name);
    }
}
