// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
