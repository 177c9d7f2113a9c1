/*
 * Flame smoke particle on FadingSpriteParticle: the constructor sets a life of 30 to 49 ticks and
 * an orange start, and the age hook moves its colour toward grey, grows it and fades it in
 * straight lines.
 */
package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

/** Smoke off flames: rises while it cools from orange to dark grey and fades. */
public class FierySmokeParticle extends FadingSpriteParticle {

    protected FierySmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        // Gravity -0.04 makes it rise twice as fast as the grey smoke's -0.02.
        super(level, x, y, z, xd, yd, zd, sprites, 30 + (int) (Math.random() * 20), 1.0f, 0.55f, 0.1f, -0.04f, 0.95f);
    }

    @Override
    protected void age(float life) {
        // The colour moves from (1.0, 0.55, 0.1) to (0.25, 0.25, 0.25); at half life it is (0.625,
        // 0.4, 0.175).
        f_107227_ = 1.0f - 0.75f * life;
        f_107228_ = 0.55f - 0.3f * life;
        f_107229_ = 0.1f + 0.15f * life;
        // The factor grows from 1 to 2, reaching 1.5 at half life.
        f_107663_ = startSize * (1f + life);
        m_107271_(1f - life);
    }

    public static class Provider extends FadingSpriteParticle.Provider {
        public Provider(SpriteSet sprites) {
            super(sprites, FierySmokeParticle::new);
        }
    }
}
