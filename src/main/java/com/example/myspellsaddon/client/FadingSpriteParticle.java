package com.example.myspellsaddon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * The addon's particles: a translucent sprite with its colour, gravity and friction, that lives a
 * set time and changes as that time runs out.
 */
public abstract class FadingSpriteParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    protected final float startSize;

    protected FadingSpriteParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                   SpriteSet sprites, int lifetime, float red, float green, float blue,
                                   float gravity, float friction) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.f_107225_ = lifetime;
        this.f_107227_ = red;
        this.f_107228_ = green;
        this.f_107229_ = blue;
        this.f_107226_ = gravity;
        this.f_172258_ = friction;
        // Taken after super has set its default, so age() always scales from the first size.
        this.startSize = this.f_107663_;
        // The first sprite is picked from the set here, before the first tick.
        m_108339_(sprites);
    }

    /** Changes size, colour or alpha for the share of its life gone, from 0 to 1. */
    protected abstract void age(float life);

    @Override
    public void m_5989_() {
        super.m_5989_();
        // age() runs only while this check passes after the base tick.
        if (!m_107276_()) return;
        // 20 ticks gone out of a life of 40 gives 0.5.
        age((float) f_107224_ / f_107225_);
        // The sprite is picked from the set again on every tick.
        m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /** Builds one kind of these particles. */
    protected interface Factory {
        /**
         * Each subclass passes its own constructor as this factory.
         */
        FadingSpriteParticle create(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                    SpriteSet sprites);
    }

    /** Makes the particles of one type from its sprite set. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final Factory factory;

        protected Provider(SpriteSet sprites, Factory factory) {
            this.sprites = sprites;
            this.factory = factory;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd) {
            return factory.create(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
