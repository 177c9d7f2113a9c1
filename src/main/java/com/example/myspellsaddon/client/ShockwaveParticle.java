package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** A shockwave ring: stands still, widens fast to eight times its size and fades. */
public class ShockwaveParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected ShockwaveParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.f_107225_ = 10 + (int) (Math.random() * 4);
        this.f_107227_ = 0.9f;
        this.f_107228_ = 0.9f;
        this.f_107229_ = 1.0f;
        this.f_107226_ = 0f;
        this.f_172258_ = 1.0f;
        this.startSize = this.f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        f_107663_ = startSize * (1f + 7f * life);
        m_107271_(1f - life);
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
            return new ShockwaveParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
