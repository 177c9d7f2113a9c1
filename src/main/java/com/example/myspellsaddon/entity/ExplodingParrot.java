/*
 * Makes a parrot that explodes once it has ticked 30 times. The explosion spawns eight jittered
 * particles and deals 6 damage to living entities in a 4-block cube, excluding the parrot and its
 * owner, and then removes the parrot. The owner is set only through setOwner and is credited in
 * the damage source.
 */
package com.example.myspellsaddon.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ExplodingParrot extends Parrot {

    private static final int FUSE_TICKS = 30;
    private static final float DAMAGE = 6.0f;
    private static final float RADIUS = 2.0f;

    private int ticksAlive = 0;
    /**
     * Stays null unless setOwner is called, in which case only the parrot itself is excluded from
     * damage.
     */
    private LivingEntity owner;

    public ExplodingParrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counted on both sides, but the explosion check runs only where f_46443_ is false.
        ticksAlive++;

        if (m_9236_().f_46443_) return;

        if (ticksAlive >= FUSE_TICKS) {
            explode();
        }
    }

    private void explode() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;

        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        serverLevel.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        for (int i = 0; i < 8; i++) {
            // Each offset is (random - 0.5) * 0.8 per axis, centred on the blast point.
            double ox = (this.f_19796_.m_188500_() - 0.5) * 0.8;
            double oy = (this.f_19796_.m_188500_() - 0.5) * 0.8;
            double oz = (this.f_19796_.m_188500_() - 0.5) * 0.8;
            serverLevel.m_8767_(ParticleTypes.f_123813_,
                    x + ox, y + oy, z + oz, 1, 0, 0, 0, 0);
        }

        DamageSource src = m_269291_().m_269036_(this, owner);
        AABB area = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        // The parrot excludes itself as well as the owner, since it lies inside its own cube.
        for (LivingEntity hit : serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner && e != this)) {
            hit.m_6469_(src, DAMAGE);
        }

        // Removed after dealing damage, so the fuse check cannot fire again for this entity.
        this.m_146870_();
    }
}
