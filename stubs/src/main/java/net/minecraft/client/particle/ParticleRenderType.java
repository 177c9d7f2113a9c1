// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.particle;

/** How a particle's quads are drawn. */
public final class ParticleRenderType {
    public static final ParticleRenderType f_107431_ = new ParticleRenderType("particle_sheet_translucent");

    private final String name;

    private ParticleRenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
