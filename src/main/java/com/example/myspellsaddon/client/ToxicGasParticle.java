package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

/** Green poison gas: hangs near the ground with a slow drift, fading in and then out. */
public class ToxicGasParticle extends FadingSpriteParticle {

    protected ToxicGasParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        // Lives 80 to 119 ticks.
        super(level, x, y, z, xd, yd, zd, sprites, 80 + (int) (Math.random() * 40), 0.35f, 0.8f, 0.2f, 0f, 0.9f);
    }

    /**
     * Alpha peaks at 0.7 and holds it between life 0.2 and 0.5. At life 0.1 and at life 0.75 it is
     * 0.35.
     */
    @Override
    protected void age(float life) {
        // The size grows from 1.5 to 2.5 times startSize over the particle's life.
        f_107663_ = startSize * (1.5f + life);
        // Fades in over the first fifth of its life and out over the last half.
        m_107271_(life < 0.2f ? life / 0.2f * 0.7f : life > 0.5f ? (1f - life) / 0.5f * 0.7f : 0.7f);
    }

    public static class Provider extends FadingSpriteParticle.Provider {
        public Provider(SpriteSet sprites) {
            super(sprites, ToxicGasParticle::new);
        }
    }
}
