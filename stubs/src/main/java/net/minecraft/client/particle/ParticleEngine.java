// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's particles: a provider per particle type (registered through
 * RegisterParticleProvidersEvent), and the live particles, ticked each client tick.
 */
public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    /**
     * Registers a provider that draws from the type's sprites. The stand-in has no particle
     * textures: each type has one blank placeholder sprite named after it.
     */
    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        TextureAtlasSprite blank = new TextureAtlasSprite(id == null ? new ResourceLocation("minecraft", "missingno") : id);
        SpriteSet sprites = (age, lifetime) -> blank;
        providers.put(type, registration.m_107419_(sprites));
    }

    public boolean hasProvider(ParticleType<?> type) {
        return providers.containsKey(type);
    }

    /** Makes a particle through its type's provider and adds it; null when the type has none. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(ParticleType<T> type, T options, ClientLevel level,
                                                         double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(type);
        if (provider == null) return null;
        Particle p = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (p != null) particles.add(p);
        return p;
    }

    public void m_107388_() {
        for (Particle p : new ArrayList<>(particles)) {
            p.m_5989_();
            if (!p.m_107276_()) particles.remove(p);
        }
    }

    public List<Particle> particles() {
        return particles;
    }
}
