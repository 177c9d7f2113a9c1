/*
 * Grenade that plants itself at its first hit and bursts after a delay. The first m_6532_ call
 * moves ticksSincePlanted from -1 to 0, records plantedPos, zeroes motion and sets f_19794_. From
 * then on m_8119_ skips the parent tick, pins the entity to plantedPos, draws a widening particle
 * ring and, at GROWTH_TICKS, runs burst once and calls m_146870_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SeedGrenadeProjectile extends ThrowableItemProjectile {

    private static final int GROWTH_TICKS = 50;
    private static final float START_RADIUS = 0.5f;
    private static final float FINAL_RADIUS = 4.0f;
    private static final float DAMAGE = 70f;

    private int ticksSincePlanted = -1;
    private boolean hasBurst = false;
    private Vec3 plantedPos;

    public SeedGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SeedGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SEED_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SEED_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        // Low gravity gives the grenade a shallow arc
        return 0.05f;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the first hit plants the grenade; later calls leave plantedPos and the counter
        // unchanged.
        if (ticksSincePlanted < 0) {
            // Plant at the impact location: on ground, wall, or even on an entity
            ticksSincePlanted = 0;
            plantedPos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        // A value of -1 marks flight. Once planted, the parent tick is never run again.
        if (ticksSincePlanted < 0) {
            super.m_8119_();
            return;
        }

        // Hold planted position each tick
        this.m_6034_(plantedPos.f_82479_, plantedPos.f_82480_, plantedPos.f_82481_);
        // The position is reset on every side, but counting, particles and the burst happen only
        // when f_46443_ is false, and the ServerLevel cast depends on that check.
        if (this.m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) this.m_9236_();
        spawnGrowthParticles(level);

        // The counter is checked before it is incremented, so with GROWTH_TICKS at 50 the burst
        // fires on the 51st planted tick. hasBurst stops it from firing twice.
        if (ticksSincePlanted >= GROWTH_TICKS && !hasBurst) {
            hasBurst = true;
            burst(level);
            this.m_146870_();
        }

        ticksSincePlanted++;
    }

    private void spawnGrowthParticles(ServerLevel level) {
        // Grow a visible ring of seeds outward over the planting phase
        if (ticksSincePlanted % 4 != 0) return;
        // Example at tick 24: progress is 0.48 and the radius is 0.5 + 3.5 × 0.48 = 2.18. Eight
        // points 45° apart sit on that circle, 0.2 above plantedPos.
        double progress = Math.min(1.0, ticksSincePlanted / (double) GROWTH_TICKS);
        double radius = START_RADIUS + (FINAL_RADIUS - START_RADIUS) * progress;
        for (int i = 0; i < 8; i++) {
            double angle = (Math.PI / 4) * i;
            double px = plantedPos.f_82479_ + Math.cos(angle) * radius;
            double pz = plantedPos.f_82481_ + Math.sin(angle) * radius;
            level.m_8767_(ParticleTypes.f_123748_, px, plantedPos.f_82480_ + 0.2, pz, 1, 0, 0.02, 0, 0);
        }
    }

    private void burst(ServerLevel level) {
        double x = plantedPos.f_82479_;
        double y = plantedPos.f_82480_;
        double z = plantedPos.f_82481_;

        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        LivingEntity shooter = this.m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource source = this.m_269291_().m_269036_(this, shooter);
        AABB area = new AABB(x - FINAL_RADIUS, y - FINAL_RADIUS, z - FINAL_RADIUS,
                x + FINAL_RADIUS, y + FINAL_RADIUS, z + FINAL_RADIUS);
        // The box is a cube of side 8 centred on plantedPos, so its corners reach about 6.9
        // blocks. Only the shooter is excluded; there is no m_6084_ filter here.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, e -> e != shooter);
        for (LivingEntity target : targets) {
            target.m_6469_(source, DAMAGE);
        }
    }
}
