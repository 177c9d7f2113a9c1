/*
 * Turns the throwable into a one-shot smoke burst. The first collision of any kind goes through
 * popSmoke on the server, which spawns the particle cloud and applies two timed effects to living
 * entities in a box around the impact point. The entity is then discarded. Radius and duration are
 * per-instance fields that the setters can change before the throw.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModParticles;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A thrown smoke bomb. Popping it creates a smoke cloud and applies
 * Blindness + Slowness to all living entities other than the thrower within
 * the impact radius.
 */
public class SmokeGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Sets both the horizontal spread of the smoke particles and the horizontal half-width of the
     * effect box.
     */
    private double impactRadius = 3.0;
    /**
     * Also the duration of both applied effects.
     */
    private int blindTicks = 100; // 5 seconds

    public SmokeGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SmokeGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.SMOKE_GRENADE.get(), thrower, level);
    }

    public void setImpactRadius(double radius) { this.impactRadius = radius; }
    public void setBlindTicks(int ticks) { this.blindTicks = ticks; }

    @Override
    protected Item m_7881_() {
        return ModItems.SMOKE_GRENADE.get();
    }

    /** Pop on any collision — block or entity. */
    @Override
    protected void m_6532_(HitResult result) {
        // Calling super first lets the base class route entity hits to m_5790_, which here adds no
        // damage.
        super.m_6532_(result);
        // Particles and effects run only on the server, so a client copy never pops smoke itself.
        if (!m_9236_().f_46443_) {
            popSmoke((ServerLevel) m_9236_());
            // Discarding right after the pop keeps the burst from happening twice.
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
    }

    private void popSmoke(ServerLevel level) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();

        // Expanding smoke cloud
        for (int i = 0; i < 28; i++) {
            // nextDouble lies in [0, 1), so rx lies in [-impactRadius, impactRadius). With radius
            // 3 and a roll of 0.25, rx = (0.25 - 0.5) * 6 = -1.5.
            double rx = (f_19796_.m_188500_() - 0.5) * impactRadius * 2;
            // Only upward offsets, from 0 to 1.8 blocks, so the cloud sits on and above the impact
            // point.
            double ry = f_19796_.m_188500_() * 1.8;
            double rz = (f_19796_.m_188500_() - 0.5) * impactRadius * 2;
            level.m_8767_(ModParticles.CUSTOM_SMOKE.get(),
                    x + rx, y + ry, z + rz, 1, 0.0, 0.02, 0.0, 0.01);
        }
        level.m_8767_(ParticleTypes.f_123759_, x, y + 0.2, z, 8, 0.2, 0.1, 0.2, 0.02);

        // Apply Blindness + Slowness to all living entities near (and above/below) the impact point
        AABB aabb = new AABB(x - impactRadius, y - 1, z - impactRadius,
                x + impactRadius, y + 2.5, z + impactRadius);
        // The filter skips the owner; with no owner, every living entity in the box is affected.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, aabb,
                e -> e != m_19749_())) {
            // The arguments are effect, duration, amplifier, ambient and visible. This first
            // effect is at amplifier 0, the lowest level.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, blindTicks, 0, false, true));
            // Amplifier 1 makes this second effect one level stronger than the first.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, blindTicks, 1, false, true));
        }
    }
}
