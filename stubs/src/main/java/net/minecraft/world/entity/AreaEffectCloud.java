// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();
    private LivingEntity owner;
    private float radius = 3.0F;
    private float radiusPerTick;
    private int duration = 600;
    private net.minecraft.core.particles.ParticleOptions particle;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.f_20476_, level);
        m_6034_(x, y, z);
    }

    public void m_19718_(LivingEntity owner) {
        this.owner = owner;
    }

    public void m_19712_(float radius) {
        this.radius = radius;
    }

    public void m_19734_(int duration) {
        this.duration = duration;
    }

    public void m_19738_(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void m_19724_(net.minecraft.core.particles.ParticleOptions particle) {
        this.particle = particle;
    }

    public void m_19716_(net.minecraft.world.effect.MobEffectInstance effect) {
        effects.add(effect);
    }

    /**
     * Each tick the radius changes by its rate; every 5 ticks each living thing within the radius
     * (its owner too) gets the effects. It is gone when its duration is over or its radius is gone.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (f_19797_ >= duration) {
            m_146870_();
            return;
        }
        radius += radiusPerTick;
        if (radius < 0.5F) {
            m_146870_();
            return;
        }
        if (particle != null) m_9236_().m_7106_(particle, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        // The host waits 20 ticks before the first hit and then spares each entity for 20 ticks;
        // here every fifth tick hits everything in range.
        if (f_19797_ % 5 != 0) return;
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(
                m_20185_() - radius, m_20186_() - 0.5, m_20189_() - radius, m_20185_() + radius, m_20186_() + 1.5,
                m_20189_() + radius), e -> e.m_6084_())) {
            double dx = e.m_20185_() - m_20185_(), dz = e.m_20189_() - m_20189_();
            if (dx * dx + dz * dz > radius * radius) continue;
            for (net.minecraft.world.effect.MobEffectInstance effect : effects) {
                e.m_147207_(new net.minecraft.world.effect.MobEffectInstance(effect), owner);
            }
        }
    }
}
