package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

/** Abyssal shroud: dark purple wisps that rise in a slow spiral and fade out. */
public class AbyssalShroudParticle extends FadingSpriteParticle {

    protected AbyssalShroudParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        // Lives 40 to 59 ticks. The negative gravity lifts it, and friction 0.97 slows it a little
        // every tick.
        super(level, x, y, z, xd, yd, zd, sprites, 40 + (int) (Math.random() * 20), 0.25f, 0.05f, 0.35f, -0.01f, 0.97f);
    }

    @Override
    protected void age(float life) {
        // Circles a little around its rising path.
        f_107215_ += Math.cos(f_107224_ * 0.3) * 0.004;
        f_107217_ += Math.sin(f_107224_ * 0.3) * 0.004;
        // By the end it is 1.5 times its start size, while the value passed below falls from 0.9
        // to 0.
        f_107663_ = startSize * (1f + 0.5f * life);
        m_107271_(0.9f * (1f - life));
    }

    public static class Provider extends FadingSpriteParticle.Provider {
        public Provider(SpriteSet sprites) {
            super(sprites, AbyssalShroudParticle::new);
        }
    }
}
