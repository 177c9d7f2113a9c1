// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** A sound that can be played (recorded by the level). */
public class SoundEvent {
    private final ResourceLocation location;

    protected SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    @Override
    public String toString() {
        ResourceLocation id = location != null ? location : ForgeRegistries.SOUND_EVENTS.getKey(this);
        return id == null ? "SoundEvent" : id.toString();
    }
}
