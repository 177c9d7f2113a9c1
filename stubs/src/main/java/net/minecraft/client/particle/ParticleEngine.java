// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
     * Registers a provider that draws from the type's sprites: the textures its definition
     * (assets/&lt;ns&gt;/particles/&lt;path&gt;.json) names, in order, one per stretch of a particle's
     * life. A type without a definition has one blank placeholder sprite named after it.
     */
    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        if (id == null) id = new ResourceLocation("minecraft", "missingno");
        List<TextureAtlasSprite> frames = new ArrayList<>();
        for (String name : definedTextures(id)) frames.add(new TextureAtlasSprite(ResourceLocation.m_135820_(name)));
        if (frames.isEmpty()) frames.add(new TextureAtlasSprite(id));
        SpriteSet sprites = (age, lifetime) -> frames.get(age * (frames.size() - 1) / Math.max(1, lifetime));
        providers.put(type, registration.m_107419_(sprites));
    }

    private static List<String> definedTextures(ResourceLocation id) {
        String path = "assets/" + id.m_135827_() + "/particles/" + id.m_135815_() + ".json";
        List<String> out = new ArrayList<>();
        try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return out;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("textures")) for (JsonElement e : root.getAsJsonArray("textures")) out.add(e.getAsString());
        } catch (IOException | RuntimeException e) {
            out.clear();
        }
        return out;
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
        // Live particles have no cap here; the host drops the oldest once a render type is full.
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
