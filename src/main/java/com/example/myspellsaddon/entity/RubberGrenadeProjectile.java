package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
 * Rubber grenade — bounces off surfaces with low restitution, and zaps every entity it lands near.
 *
 * <p>Each bounce reflects the velocity about the surface normal (via {@link BlockHitResult}'s
 * direction), scaled by {@link #BOUNCE_RESTITUTION} so it loses energy with every bounce. Every
 * bounce also damages and slows living entities within {@link #BOUNCE_RADIUS}, with the slow
 * growing per bounce. After {@link #MAX_BOUNCES} bounces it expires.
 */
public class RubberGrenadeProjectile extends ThrowableItemProjectile {

    private static final float BOUNCE_DAMAGE = 8.0f;
    private static final float BOUNCE_RADIUS = 1.5f;
    private static final int MAX_BOUNCES = 6;
    private static final int SLOW_DURATION_TICKS = 80;
    private static final int MAX_SLOW_AMPLIFIER = 4;
    private static final float BOUNCE_RESTITUTION = 0.55f;

    private int bounceCount = 0;

    public RubberGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public RubberGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.RUBBER_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.RUBBER_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    /** Reflects velocity about the hit normal instead of stopping the grenade. */
    @Override
    protected void m_6532_(HitResult hitResult) {
        // The parent's hit handling runs first, then the bounce changes velocity.
        super.m_6532_(hitResult);
        if (hitResult instanceof BlockHitResult blockHit) {
            bounce(blockHit);
        } else if (hitResult instanceof EntityHitResult) {
            // Hit an entity mid-air: deflect backward along current velocity instead of stopping.
            Vec3 vel = m_20184_();
            // Normalising the velocity itself as the normal flips it: the result is −0.55 × vel,
            // sending the grenade straight back.
            bounceOffSurface(vel.m_82541_());
        }
        // Every hit counts as a bounce, whether it struck a block or an entity.
        if (!m_9236_().f_46443_) registerBounce((ServerLevel) m_9236_());
    }

    /**
     * No direct-hit damage; entity contacts are handled by the deflection and area zap in
     * {@link #m_6532_}.
     */
    @Override
    protected void m_5790_(EntityHitResult hitResult) {}

    private void bounce(BlockHitResult hitResult) {
        // The hit face's unit axis vector, which is exact for block faces.
        Vec3 normal = Vec3.m_82528_(hitResult.m_82434_().m_122436_());
        bounceOffSurface(normal);
    }

    private void bounceOffSurface(Vec3 normal) {
        Vec3 vel = m_20184_();
        // Mirror reflection, v − 2(v·n)n, which assumes n has unit length.
        Vec3 reflected = vel.m_82546_(normal.m_82490_(2 * vel.m_82526_(normal)));
        // Each bounce keeps 55% of speed, so after three bounces about 17% is left.
        Vec3 deflected = reflected.m_82490_(BOUNCE_RESTITUTION);
        m_20256_(deflected);
        // Nudge off the surface along the normal so it doesn't immediately re-collide the same
        // block face next tick and get stuck in a jitter loop.
        m_6034_(m_20185_() + normal.f_82479_ * 0.05, m_20186_() + normal.f_82480_ * 0.05,
                m_20189_() + normal.f_82481_ * 0.05);
    }

    /** Zap + slow whatever the bounce just hit nearby, escalating slightly with bounce count. */
    private void registerBounce(ServerLevel level) {
        bounceCount++;
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        LivingEntity thrower = (m_19749_() instanceof LivingEntity le) ? le : null;
        // This damage source carries no thrower, unlike the other grenades.
        DamageSource source = m_269291_().m_269264_();
        AABB box = new AABB(x - BOUNCE_RADIUS, y - BOUNCE_RADIUS, z - BOUNCE_RADIUS,
                x + BOUNCE_RADIUS, y + BOUNCE_RADIUS, z + BOUNCE_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != thrower);
        // The first bounce gives amplifier 0 and it rises by one per bounce, capped at 4. With 6
        // bounces, the sixth is still 4.
        int slowAmplifier = Math.min(bounceCount - 1, MAX_SLOW_AMPLIFIER);
        for (LivingEntity target : targets) {
            target.m_6469_(source, BOUNCE_DAMAGE);
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, SLOW_DURATION_TICKS, slowAmplifier, false, true));
        }
        // Checked after the zap, so the final bounce still hits nearby entities.
        if (bounceCount >= MAX_BOUNCES) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Ground friction: bleed off horizontal speed while resting on the ground.
        if (!m_9236_().f_46443_ && m_20096_()) {
            Vec3 vel = m_20184_();
            // Keeps 90% of horizontal speed per grounded tick; vertical speed is left unchanged.
            m_20256_(vel.m_82542_(0.9, 1.0, 0.9));
        }
    }
}
