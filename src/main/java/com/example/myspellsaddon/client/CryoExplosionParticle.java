/*
 * Frost burst particle on FadingSpriteParticle: the constructor sets a short life and a pale blue
 * tint, the age hook shrinks it and drops its alpha late, and Provider hands the constructor to
 * the shared factory.
 */
package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

/** Frost burst: flies out along its speed, slows sharply and shrinks away, pale blue. */
public class CryoExplosionParticle extends FadingSpriteParticle {

    protected CryoExplosionParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        // The random part casts to 0 to 9, so the life is 15 to 24 ticks; friction 0.8 takes away
        // a fifth of its speed each tick.
        super(level, x, y, z, xd, yd, zd, sprites, 15 + (int) (Math.random() * 10), 0.7f, 0.9f, 1.0f, 0.1f, 0.8f);
    }

    @Override
    protected void age(float life) {
        // The factor falls from 1 to 0.2 of startSize, reaching 0.6 at half life.
        f_107663_ = startSize * (1f - 0.8f * life);
        // The value is 1 - life squared, so it stays high early: 0.75 at half life and 0 at the
        // end.
        m_107271_(1f - life * life);
    }

    public static class Provider extends FadingSpriteParticle.Provider {
        public Provider(SpriteSet sprites) {
            super(sprites, CryoExplosionParticle::new);
        }
    }
}
