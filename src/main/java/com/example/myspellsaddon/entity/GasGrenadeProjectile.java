/*
 * A grenade whose first m_6532_ call, when f_46443_ is false, scatters 28 TOXIC_GAS particles
 * around its position. It then gives the GAS effect to each LivingEntity in a cube of half-width
 * impactRadius, except the thrower, and calls m_146870_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.registry.ModParticles;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public class GasGrenadeProjectile extends ThrowableItemProjectile {
    /**
     * impactRadius sets both the particle spread and the effect box. setImpactRadius must run
     * before the hit to matter.
     */
    private double impactRadius = 3.5D;
    private int gasEffectDurationTicks = 80;

    public GasGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public GasGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.GAS_GRENADE.get(), shooter, level);
    }

    public void setImpactRadius(double radius) {
        this.impactRadius = radius;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.GAS_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // super.m_6532_ still runs first when the flag is set. Only the gas burst and the
        // ServerLevel cast are skipped.
        if (this.m_9236_().f_46443_) {
            return;
        }

        popGas((ServerLevel) this.m_9236_());
        this.m_146870_();
    }

    private void popGas(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        for (int i = 0; i < 28; i++) {
            // ox and oz spread the particles evenly across ±impactRadius, while oy only goes
            // upward, from 0 to 1.8. Example: a random 0.9 at radius 3.5 gives (0.9 − 0.5) × 7 =
            // +2.8.
            double ox = (this.f_19796_.m_188500_() - 0.5D) * this.impactRadius * 2.0D;
            double oy = this.f_19796_.m_188500_() * 1.8D;
            double oz = (this.f_19796_.m_188500_() - 0.5D) * this.impactRadius * 2.0D;
            level.m_8767_(ModParticles.TOXIC_GAS.get(), x + ox, y + oy, z + oz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // When the owner is not a LivingEntity, thrower is null, and the filter below then
        // excludes no one.
        LivingEntity thrower = this.m_19749_() instanceof LivingEntity living ? living : null;
        AABB area = new AABB(
                x - this.impactRadius,
                y - this.impactRadius,
                z - this.impactRadius,
                x + this.impactRadius,
                y + this.impactRadius,
                z + this.impactRadius);

        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, target -> target != thrower);
        for (LivingEntity target : targets) {
            // Each target gets a new instance at amplifier 0 lasting gasEffectDurationTicks.
            target.m_7292_(new MobEffectInstance(
                    ModMobEffects.GAS.get(),
                    this.gasEffectDurationTicks,
                    0,
                    false,
                    true));
        }
    }
}
