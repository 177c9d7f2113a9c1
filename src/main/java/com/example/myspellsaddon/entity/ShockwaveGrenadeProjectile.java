package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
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
 * A physics-based shockwave grenade that bounces off surfaces and explodes after
 * a short fuse, dealing damage in an explosion radius.
 */
public class ShockwaveGrenadeProjectile extends ThrowableItemProjectile {

    private float damage = 15.0f;
    /** Damage radius in world blocks. */
    private float explosionRadius = 3.0f;
    /** Ticks before the grenade self-detonates. */
    private int fuseTicks = 40;
    private int ticksAlive = 0;
    private boolean hasExploded = false;

    /** Bounce elasticity: fraction of velocity retained on each reflection. */
    private static final float BOUNCE_RESTITUTION = 0.55f;

    public ShockwaveGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ShockwaveGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.SHOCKWAVE_GRENADE.get(), thrower, level);
    }

    public void setDamage(float damage) { this.damage = damage; }
    public void setExplosionRadius(float radius) { this.explosionRadius = radius; }
    public void setFuseTicks(int ticks) { this.fuseTicks = ticks; }

    @Override
    protected Item m_7881_() {
        return ModItems.SHOCKWAVE_GRENADE.get();
    }

    /** Light gravity. */
    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ticksAlive++;

        if (!m_9236_().f_46443_) {
            // The check uses >=, so lowering fuseTicks at or below the current age makes the
            // grenade go off on the next server tick.
            boolean fuseExpired = ticksAlive >= fuseTicks;
            boolean hitBottom = m_20096_(); // resting on ground

            // The hasExploded flag keeps explode from running twice, even if discarding is delayed
            // within the same tick.
            if (fuseExpired && !hasExploded) {
                hasExploded = true;
                explode((ServerLevel) m_9236_());
                m_146870_();
            } else if (hitBottom) {
                // Slow friction so it doesn't bounce forever on flat ground
                m_20256_(m_20184_().m_82542_(0.9, 1.0, 0.9));
            }
        }
    }

    /** Bounce off the surface instead of disappearing. */
    @Override
    protected void m_6532_(HitResult result) {
        if (result instanceof BlockHitResult blockResult) {
            bounce(blockResult);
        } else if (result instanceof EntityHitResult) {
            // Bounce off entities too — don't detonate early on contact.
            bounceOffSurface(m_20184_().m_82541_());
        }
    }

    /** Do not deal direct entity contact damage. */
    @Override
    protected void m_5790_(EntityHitResult result) {}

    private void bounce(BlockHitResult result) {
        bounceOffSurface(Vec3.m_82528_(result.m_82434_().m_122436_()));
    }

    /**
     * Reflects the current velocity off the given unit surface normal:
     * {@code v' = (v - (2 (v·n̂)) n̂) * RESTITUTION}.
     */
    private void bounceOffSurface(Vec3 normal) {
        Vec3 v = m_20184_();
        // Reflection formula: with v = (1, -2, 0) and a floor normal (0, 1, 0), v·n = -2, giving
        // (1, 2, 0) before the 0.55 restitution scales it to (0.55, 1.1, 0).
        Vec3 reflected = v.m_82546_(normal.m_82490_(2.0 * v.m_82526_(normal)));
        m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
        // Nudge off the contacting face so it doesn't re-collide next tick.
        m_6034_(m_20185_() + normal.f_82479_ * 0.05,
                m_20186_() + normal.f_82480_ * 0.05,
                m_20189_() + normal.f_82481_ * 0.05);
    }

    private void explode(ServerLevel level) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();

        // Explosion without block damage
        level.m_255391_(this, x, y, z, explosionRadius, false, Level.ExplosionInteraction.NONE);
        level.m_8767_(ModParticles.SHOCKWAVE.get(), x, y + 0.2, z,
                6, 0.3, 0.3, 0.3, 0.0);

        // A thrower that is not a living entity, or is absent, leaves the damage source without an
        // attacker.
        LivingEntity attacker = m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource dmg = m_269291_().m_269036_(this, attacker);

        // The box is a cube, so corner entities up to radius·√3 away are hit as well, and they
        // take full damage with no falloff.
        AABB aabb = new AABB(x - explosionRadius, y - explosionRadius, z - explosionRadius,
                x + explosionRadius, y + explosionRadius, z + explosionRadius);
        // The thrower is excluded from the extra damage pass, although the vanilla explosion above
        // may still reach it.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, aabb,
                e -> e != m_19749_())) {
            entity.f_19802_ = 0;
            entity.m_6469_(dmg, damage);
        }
    }
}
