/*
 * Grey smoke particle on FadingSpriteParticle: the constructor sets a life of 60 to 99 ticks,
 * rising gravity and slow friction, and the age hook grows it and fades it in straight lines.
 */
package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

/** Thick grey smoke: drifts up slowly, swells to three times its size and fades out. */
public class CustomSmokeParticle extends FadingSpriteParticle {

    protected CustomSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        // Gravity -0.02 lifts it gently, and friction 0.96 lets its speed die away slowly.
        super(level, x, y, z, xd, yd, zd, sprites, 60 + (int) (Math.random() * 40), 0.6f, 0.6f, 0.6f, -0.02f, 0.96f);
    }

    @Override
    protected void age(float life) {
        // The factor grows from 1 to 3, reaching 2 at half life.
        f_107663_ = startSize * (1f + 2f * life);
        m_107271_(1f - life);
    }

    public static class Provider extends FadingSpriteParticle.Provider {
        public Provider(SpriteSet sprites) {
            super(sprites, CustomSmokeParticle::new);
        }
    }
}
