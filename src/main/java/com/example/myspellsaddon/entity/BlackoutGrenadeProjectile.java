package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * Bounces for a fixed fuse, then blinds every living entity nearby except the thrower; it deals no
 * damage.
 */
public class BlackoutGrenadeProjectile extends ThrowableItemProjectile {

    private static final int FUSE_TICKS = 30;           // ~1.5s bouncing around before popping
    private static final float RADIUS = 6.0f;
    private static final int BLIND_DURATION_TICKS = 80; // 4s of blindness

    private int ticksAlive = 0;
    private boolean hasPopped = false;

    // How "bouncy" the grenade feels: fraction of speed kept after reflecting off a surface
    private static final float BOUNCE_RESTITUTION = 0.55f;

    public BlackoutGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public BlackoutGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.BLACKOUT_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.BLACKOUT_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06f; // heavier than the default gravity so it doesn't sail flat
    }

    @Override
    public void m_8119_() {
        // Parent handles gravity/movement; we add the fuse and ground friction.
        super.m_8119_();
        // The fuse counts on both sides, but the pop and friction act only on the server.
        ticksAlive++;

        if (m_9236_().f_46443_) return;

        // After the fuse runs out, pop exactly once.
        if (ticksAlive >= FUSE_TICKS && !hasPopped) {
            hasPopped = true;
            pop((ServerLevel) m_9236_());
            m_146870_();
            return;
        }

        // Cheap on-ground friction so it settles instead of rolling forever
        if (m_20096_()) {
            Vec3 v = m_20184_();
            m_20256_(v.m_82542_(0.9, 1.0, 0.9));
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Let the parent dispatch the hit first, then bounce off whatever was hit.
        super.m_6532_(result);

        if (result instanceof BlockHitResult bhr) {
            bounce(bhr);
        } else if (result instanceof EntityHitResult) {
            // Hit an entity mid-air — just bounce off it too, it doesn't get shot.
            Vec3 motion = m_20184_();
            // Entities give no surface normal, so the normalised motion is used; reflecting about
            // it sends the grenade back along its path.
            Vec3 reflected = motion.m_82541_(); // rough outward normal fallback
            bounceOffSurface(reflected);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // No direct damage on entity hit — just let m_6532_ above bounce off it.
    }

    private void bounce(BlockHitResult bhr) {
        // The hit face's unit normal, for example (0, 1, 0) for a top face.
        Vec3 normal = Vec3.m_82528_(bhr.m_82434_().m_122436_());
        bounceOffSurface(normal);
    }

    private void bounceOffSurface(Vec3 normal) {
        Vec3 velocity = m_20184_();
        // Reflect velocity around the surface normal
        Vec3 reflected = velocity.m_82546_(normal.m_82490_(2.0 * velocity.m_82526_(normal)));
        m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
        // Nudge the grenade out of the surface so it doesn't immediately re-collide next tick
        m_6034_(m_20185_() + normal.f_82479_ * 0.05, m_20186_() + normal.f_82480_ * 0.05, m_20189_() + normal.f_82481_ * 0.05);
    }

    private void pop(ServerLevel level) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();
        level.m_6263_(null, cx, cy, cz, SoundEvents.f_12557_, SoundSource.PLAYERS, 1.0f, 0.4f);

        LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;
        AABB aabb = new AABB(cx - RADIUS, cy - RADIUS, cz - RADIUS, cx + RADIUS, cy + RADIUS, cz + RADIUS);
        // Only the thrower is excluded, so allies in the 6-block cube are blinded too.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, aabb, e -> e != thrower)) {
            // Blindness at level 0 for 80 ticks, not ambient, with particles visible.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLIND_DURATION_TICKS, 0, false, true));
        }
    }
}
