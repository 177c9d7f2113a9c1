/*
 * Runs the Molotov: on a server-side hit it scatters fiery smoke particles around the impact
 * point, sets every living entity in a 6-block cube except its living owner on fire, gives each
 * the Molotov burn effect, and then removes itself.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.registry.ModParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/**
 * A throwable Molotov. On impact, sets mobs and players in a 3-block radius
 * on fire for a few seconds via vanilla's {@code setSecondsOnFire} and applies
 * the Molotov burn effect.
 */
public class MolotovGrenadeProjectile extends ThrowableItemProjectile {

    private static final double IMPACT_RADIUS = 3.0;
    /**
     * 60 ticks is 3 seconds at the game's 20 ticks per second.
     */
    private static final int BURN_DURATION_TICKS = 60;

    public MolotovGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public MolotovGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.MOLOTOV_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.MOLOTOV_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        if (!this.m_9236_().f_46443_) {
            burst((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void burst(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        // Particle positions are randomised by hand: each call emits one particle with zero spread
        // and speed, offset horizontally by (r - 0.5) × 6 and vertically by r × 1.4 for a fresh
        // random r.
        for (int i = 0; i < 24; i++) {
            double dx = (this.f_19796_.m_188500_() - 0.5) * IMPACT_RADIUS * 2.0;
            double dy = this.f_19796_.m_188500_() * 1.4;
            double dz = (this.f_19796_.m_188500_() - 0.5) * IMPACT_RADIUS * 2.0;
            level.m_8767_(ModParticles.FIERY_SMOKE.get(),
                    x + dx, y + dy, z + dz, 1, 0.0, 0.0, 0.0, 0.0);
        }

        // A non-living or missing owner gives null, and the filter then excludes no one.
        LivingEntity thrower = this.m_19749_() instanceof LivingEntity owner ? owner : null;
        AABB box = new AABB(x - IMPACT_RADIUS, y - IMPACT_RADIUS, z - IMPACT_RADIUS,
                x + IMPACT_RADIUS, y + IMPACT_RADIUS, z + IMPACT_RADIUS);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, le -> le != thrower)) {
            e.m_20254_(3); // direct fire seconds
            // Amplifier 0, not ambient, with visible particles; it runs alongside the 3 seconds of
            // plain fire set just above.
            e.m_7292_(new MobEffectInstance(ModMobEffects.MOLOTOV_BURN.get(),
                    BURN_DURATION_TICKS, 0, false, true));
        }
    }
}
