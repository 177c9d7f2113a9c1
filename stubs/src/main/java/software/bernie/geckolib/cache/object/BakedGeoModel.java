// Stand-in for the host class of the same name: only what the mod calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.resources.ResourceLocation;

/** A loaded model, known by its file; the stand-in loads no geometry. */
public class BakedGeoModel {
    private final ResourceLocation source;

    public BakedGeoModel(ResourceLocation source) {
        this.source = source;
    }

    public ResourceLocation source() {
        return source;
    }
}
