// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the host's damage types that the mod checks for. */
public class DamageTypes {
    public static final ResourceKey<DamageType> f_268576_ = key("in_wall");
    public static final ResourceKey<DamageType> f_268612_ = key("cramming");
    public static final ResourceKey<DamageType> f_268613_ = key("drown");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(new ResourceLocation("minecraft", id));
    }
}
