package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.registry.ModParticles;

import java.util.List;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Incendiary grenade that bounces off blocks and entities until its fuse runs out, then bursts
 * into fiery smoke. Every entity caught in the burst is set on fire for 5 seconds and gets the
 * incendiary burn effect for 5.5 seconds.
 */
public class IncendiaryGrenadeProjectile extends ThrowableItemProjectile {
    private static final double IMPACT_RADIUS = 3.0;
    private static final int BURN_DURATION_TICKS = 110; // 5.5 seconds
    private static final int FUSE_TICKS = 40; // 2 second fuse
    private static final float BOUNCE_RESTITUTION = 0.55f;

    private int ticksAlive = 0;
    private boolean hasIgnited = false;

    public IncendiaryGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public IncendiaryGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.INCENDIARY_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.INCENDIARY_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    @Override
    public void m_8119_() {
        // The base tick runs first so movement and hits are resolved before the fuse is checked.
        super.m_8119_();

        ticksAlive++;
        if (m_9236_().f_46443_) {
            return;
        }

        // The flag keeps the burst to a single time even if discard is delayed.
        if (ticksAlive >= FUSE_TICKS && !hasIgnited) {
            hasIgnited = true;
            burst((ServerLevel) m_9236_());
            m_146870_();
            return;
        }

        // Ground friction so it settles instead of sliding along forever
        if (m_20096_()) {
            // Keeps 90 percent of horizontal speed per grounded tick; vertical speed is left
            // alone.
            m_20256_(m_20184_().m_82542_(0.9, 1.0, 0.9));
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        // Never explode on impact - bounce off blocks, and bounce straight back off entities
        // (no damage dealt by the projectile itself)
        if (hitResult instanceof BlockHitResult blockHitResult) {
            bounce(blockHitResult);
        } else if (hitResult instanceof EntityHitResult) {
            // Using the grenade's own direction as the normal sends it straight back, keeping 55
            // percent of its speed.
            bounceOffSurface(m_20184_().m_82541_());
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        // Direct hits do nothing; only the fuse burst affects entities.
    }

    private void bounce(BlockHitResult hitResult) {
        Vec3 normal = Vec3.m_82528_(hitResult.m_82434_().m_122436_());
        bounceOffSurface(normal);
    }

    private void bounceOffSurface(Vec3 normal) {
        Vec3 velocity = m_20184_();
        // Reflection v − 2(v·n)n, then damped to 55 percent speed.
        Vec3 reflected = velocity.m_82546_(normal.m_82490_(2 * velocity.m_82526_(normal)));
        m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
        // Nudging 0.05 along the normal keeps the next tick from detecting the same surface again.
        m_6034_(m_20185_() + normal.f_82479_ * 0.05, m_20186_() + normal.f_82480_ * 0.05, m_20189_() + normal.f_82481_ * 0.05);
    }

    private void burst(ServerLevel serverLevel) {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();

        // Smoke particles scattered over the blast area
        for (int i = 0; i < 24; i++) {
            // Spread across the full 6-block width of the burst and up to 1.4 blocks above.
            double dx = (f_19796_.m_188500_() - 0.5) * IMPACT_RADIUS * 2;
            double dy = f_19796_.m_188500_() * 1.4;
            double dz = (f_19796_.m_188500_() - 0.5) * IMPACT_RADIUS * 2;
            serverLevel.m_8767_(ModParticles.FIERY_SMOKE.get(), x + dx, y + dy, z + dz, 1, 0, 0, 0, 0);
        }

        LivingEntity thrower = m_19749_() instanceof LivingEntity living ? living : null;
        AABB box = new AABB(x - IMPACT_RADIUS, y - IMPACT_RADIUS, z - IMPACT_RADIUS,
                x + IMPACT_RADIUS, y + IMPACT_RADIUS, z + IMPACT_RADIUS);

        // Applies to every living entity in the 6-block cube, hostile or not, except the thrower.
        for (LivingEntity victim : serverLevel.m_6443_(LivingEntity.class, box, entity -> entity != thrower)) {
            // Sets fire for 5 seconds.
            victim.m_20254_(5);
            // Level 0 is the effect's first strength, 110 ticks long, shown with visible
            // particles.
            victim.m_7292_(new MobEffectInstance(ModMobEffects.INCENDIARY_BURN.get(), BURN_DURATION_TICKS, 0, false, true));
        }
    }
}
