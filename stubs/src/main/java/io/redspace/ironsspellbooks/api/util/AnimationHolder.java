// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.util;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/** A named cast animation; the player plays it by its resource id. */
public class AnimationHolder {
    private static final AnimationHolder NONE = new AnimationHolder(null, true);

    private final ResourceLocation animation;
    private final boolean playOnce;

    public AnimationHolder(String path, boolean playOnce) {
        this.animation = path == null ? null : new ResourceLocation("irons_spellbooks", path);
        this.playOnce = playOnce;
    }

    /** The holder of no animation. */
    public static AnimationHolder none() {
        return NONE;
    }

    /** The animation a player plays; empty for {@link #none()}. */
    public Optional<ResourceLocation> getForPlayer() {
        return Optional.ofNullable(animation);
    }
}
