// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The frames of a particle type's animation. */
public interface SpriteSet {
    /** The frame for this age of the lifetime. */
    TextureAtlasSprite m_5819_(int age, int lifetime);
}
