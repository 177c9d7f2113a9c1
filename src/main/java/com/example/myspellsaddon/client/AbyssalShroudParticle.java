package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** Abyssal shroud: dark purple wisps that rise in a slow spiral and fade out. */
public class AbyssalShroudParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected AbyssalShroudParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.f_107225_ = 40 + (int) (Math.random() * 20);
        this.f_107227_ = 0.25f;
        this.f_107228_ = 0.05f;
        this.f_107229_ = 0.35f;
        this.f_107226_ = -0.01f;
        this.f_172258_ = 0.97f;
        this.startSize = this.f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        // Circles a little around its rising path.
        f_107215_ += Math.cos(f_107224_ * 0.3) * 0.004;
        f_107217_ += Math.sin(f_107224_ * 0.3) * 0.004;
        f_107663_ = startSize * (1f + 0.5f * life);
        m_107271_(0.9f * (1f - life));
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
            return new AbyssalShroudParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
