package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** Green poison gas: hangs near the ground with a slow drift, fading in and then out. */
public class ToxicGasParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected ToxicGasParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.f_107225_ = 80 + (int) (Math.random() * 40);
        this.f_107227_ = 0.35f;
        this.f_107228_ = 0.8f;
        this.f_107229_ = 0.2f;
        this.f_107226_ = 0f;
        this.f_172258_ = 0.9f;
        this.startSize = this.f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        f_107663_ = startSize * (1.5f + life);
        // Fades in over the first fifth of its life and out over the last half.
        m_107271_(life < 0.2f ? life / 0.2f * 0.7f : life > 0.5f ? (1f - life) / 0.5f * 0.7f : 0.7f);
        m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7107_() {
        return ParticleRenderType.f_107432_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd) {
            return new ToxicGasParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
