/*
 * A ring particle whose age hook turns a life fraction into a growing size and falling opacity;
 * Provider passes this constructor to FadingSpriteParticle's provider.
 */
package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

/** A shockwave ring: stands still, widens fast to eight times its size and fades. */
public class ShockwaveParticle extends FadingSpriteParticle {

    protected ShockwaveParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        // Lifetime is 10 to 13 ticks, since (int) (Math.random() * 4) gives 0 to 3.
        super(level, x, y, z, xd, yd, zd, sprites, 10 + (int) (Math.random() * 4), 0.9f, 0.9f, 1.0f, 0f, 1.0f);
    }

    @Override
    protected void age(float life) {
        // Life 0.5 gives startSize × 4.5 and life 1 gives × 8, while alpha falls linearly to 0.
        f_107663_ = startSize * (1f + 7f * life);
        m_107271_(1f - life);
    }

    public static class Provider extends FadingSpriteParticle.Provider {
        public Provider(SpriteSet sprites) {
            super(sprites, ShockwaveParticle::new);
        }
    }
}
