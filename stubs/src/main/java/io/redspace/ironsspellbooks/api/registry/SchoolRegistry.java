// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.resources.ResourceLocation;

/** The schools of magic, each known by its resource id. */
public class SchoolRegistry {
    public static final ResourceLocation FIRE_RESOURCE = school("fire");
    public static final ResourceLocation ICE_RESOURCE = school("ice");
    public static final ResourceLocation LIGHTNING_RESOURCE = school("lightning");
    public static final ResourceLocation HOLY_RESOURCE = school("holy");
    public static final ResourceLocation ENDER_RESOURCE = school("ender");
    public static final ResourceLocation BLOOD_RESOURCE = school("blood");
    public static final ResourceLocation EVOCATION_RESOURCE = school("evocation");
    public static final ResourceLocation NATURE_RESOURCE = school("nature");
    public static final ResourceLocation ELDRITCH_RESOURCE = school("eldritch");

    private static ResourceLocation school(String name) {
        return new ResourceLocation("irons_spellbooks", name);
    }
}
