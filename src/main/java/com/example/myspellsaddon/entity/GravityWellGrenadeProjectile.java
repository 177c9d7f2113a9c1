/*
 * A grenade that sticks where it first hits, then pulses once ARM_TICKS calls have passed after
 * landing. The pulse damages each LivingEntity other than the thrower in a cube of half-width
 * RADIUS and pushes them away from the landing point. landedPos acts as the mode switch. While it
 * is null, the parent m_8119_ runs as usual. Once m_6532_ sets it, m_8119_ skips the parent and
 * re-pins the entity there on each call. ticksAlive only counts calls made after landing.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class GravityWellGrenadeProjectile extends ThrowableItemProjectile {
    private static final int ARM_TICKS = 30;
    private static final float RADIUS = 5.0F;
    private static final float DAMAGE = 30.0F;
    private static final double PUSH_STRENGTH = 1.4D;

    private int ticksAlive = 0;
    private boolean hasExploded = false;
    /**
     * landedPos stays null until the first hit, and later hits never overwrite it.
     */
    private Vec3 landedPos;

    public GravityWellGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public GravityWellGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.GRAVITY_WELL_GRENADE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.GRAVITY_WELL_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06F;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the first hit records the position, zeroes the velocity and sets f_19794_. Later
        // hits just run super.
        if (this.landedPos == null) {
            this.landedPos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        if (this.landedPos == null) {
            super.m_8119_();
            return;
        }

        // The entity is re-pinned on both sides before the flag check, so its position stays at
        // landedPos.
        this.m_6034_(this.landedPos.f_82479_, this.landedPos.f_82480_, this.landedPos.f_82481_);
        ++this.ticksAlive;
        if (this.m_9236_().f_46443_) {
            return;
        }

        // hasExploded stops a second pulse once ticksAlive passes ARM_TICKS.
        if (this.ticksAlive >= ARM_TICKS && !this.hasExploded) {
            this.hasExploded = true;
            explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void explode(ServerLevel level) {
        double x = this.landedPos.f_82479_;
        double y = this.landedPos.f_82480_;
        double z = this.landedPos.f_82481_;
        LivingEntity thrower = this.m_19749_() instanceof LivingEntity living ? living : null;
        AABB area = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, target -> target != thrower);
        // Motion is captured first and the push is then added to it, giving a controlled
        // knockback.
        Map<LivingEntity, Vec3> previousMotion = new HashMap<>();
        for (LivingEntity target : targets) {
            previousMotion.put(target, target.m_20184_());
        }

        // This call and the damage below may change a target's motion. The push is added to the
        // motion saved before either of them, so those changes are discarded.
        level.m_255391_(this, x, y, z, 0.0F, false, Level.ExplosionInteraction.NONE);

        DamageSource damageSource = this.m_269291_().m_269036_(this, thrower);
        for (LivingEntity target : targets) {
            target.m_6469_(damageSource, DAMAGE);

            // Targets within 0.20 of the centre are pushed straight up with dist treated as 1.0,
            // so a near-zero vector is never normalised.
            Vec3 push = target.m_20182_().m_82546_(this.landedPos);
            double dist = push.m_82553_();
            if (dist < 0.20D) {
                push = new Vec3(0.0D, 1.0D, 0.0D);
                dist = 1.0D;
            }

            // Example: at dist 2, falloff is 1 − 0.4 = 0.6, giving an impulse of 1.4 × 0.9 = 1.26
            // along push plus 0.25 up. At dist 5 or more, which the cube corners reach up to about
            // 8.66, falloff is 0 and the strength floor is 0.42.
            double falloff = 1.0D - Math.min(1.0D, dist / RADIUS);
            Vec3 impulse = push.m_82541_()
                    .m_82490_(PUSH_STRENGTH * (0.30D + falloff))
                    .m_82549_(new Vec3(0.0D, 0.25D, 0.0D));

            Vec3 base = previousMotion.getOrDefault(target, Vec3.f_82478_);
            target.m_20256_(base.m_82549_(impulse));
            target.f_19864_ = true;
        }
    }
}
