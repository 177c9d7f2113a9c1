// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** Tags of damage types, holding the message ids of their members. */
public class DamageTypeTags {
    public static final TagKey<String> f_268738_ = new TagKey<>(new ResourceLocation("minecraft", "bypasses_invulnerability"),
            "fell_out_of_world", "generic_kill", "outside_border");
    public static final TagKey<String> f_268549_ = new TagKey<>(new ResourceLocation("minecraft", "is_fall"),
            "fall", "stalagmite");
}
