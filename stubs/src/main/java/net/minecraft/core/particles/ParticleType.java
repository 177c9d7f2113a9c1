// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.core.particles;

/** A kind of particle; T is what an instance of it carries. */
public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** Whether the particle shows even when the client limits particles. */
    public boolean overrideLimiter() {
        return overrideLimiter;
    }
}
