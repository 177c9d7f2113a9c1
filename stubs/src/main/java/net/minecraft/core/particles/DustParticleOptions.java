// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Options of a coloured dust particle: its colour (0..1 each) and size. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }
}
