// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.core.particles;

/** A particle type that carries nothing: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }
}
