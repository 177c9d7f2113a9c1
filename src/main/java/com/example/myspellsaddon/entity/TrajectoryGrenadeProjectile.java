/*
 * Abstract base for gravity-free grenades whose velocity a subclass rewrites on every update. When
 * f_46443_ is false, m_8119_ records initialDirection and initialSpeed from the first
 * non-negligible velocity, counts ticksAlive, sets the vector from reshapeVelocity, and only then
 * lets super move the projectile. Both a hit and reaching MAX_LIFETIME_TICKS call onExplode, with
 * hasExploded allowing it only once. onExplode defaults to explode using the subclass getDamage
 * and getExplosionRadius. The empty m_5790_ replaces the inherited entity-hit handling, so hits
 * act only through m_6532_.
 */
package com.example.myspellsaddon.entity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class TrajectoryGrenadeProjectile extends CraftedVisualProjectile {
    private static final int MAX_LIFETIME_TICKS = 300;

    protected int ticksAlive = 0;
    protected Vec3 initialDirection;
    /**
     * The 1.4 default applies only until the first non-negligible velocity replaces it.
     */
    protected double initialSpeed = 1.4;

    private boolean hasExploded = false;

    protected TrajectoryGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    protected TrajectoryGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level);
    }

    protected abstract float getDamage();

    protected abstract float getExplosionRadius();

    protected abstract Vec3 reshapeVelocity(Vec3 currentVelocity, int ticksAlive);

    /**
     * Every LivingEntity in the cube of half-size radius, except the owner, takes the same flat
     * damage, with no falloff by distance.
     */
    protected final void explode(ServerLevel level, float damage, float radius) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();
        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        DamageSource source = this.m_269291_().m_269036_(this, owner);
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, entity -> entity != owner);
        for (LivingEntity target : targets) {
            target.m_6469_(source, damage);
        }
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    @Override
    public void m_8119_() {
        // Once exploded, or when f_46443_ is true, only the inherited behaviour runs, with no
        // reshaping and no lifetime count.
        if (this.m_9236_().f_46443_ || this.hasExploded) {
            super.m_8119_();
            return;
        }

        // Compares squared length with 1.0E-6, so a still projectile never records a zero
        // direction.
        if (this.initialDirection == null && this.m_20184_().m_82556_() > 1.0E-6) {
            this.initialDirection = this.m_20184_().m_82541_();
            this.initialSpeed = this.m_20184_().m_82553_();
        }

        this.ticksAlive++;
        Vec3 velocity = this.reshapeVelocity(this.m_20184_(), this.ticksAlive);
        // A null result from reshapeVelocity leaves the current velocity as it is.
        if (velocity != null) {
            this.m_20256_(velocity);
        }

        // On the 300th call the projectile explodes and returns before super.m_8119_, so it does
        // not move on that call.
        if (this.ticksAlive >= MAX_LIFETIME_TICKS && !this.hasExploded) {
            this.hasExploded = true;
            this.onExplode((ServerLevel) this.m_9236_());
            this.m_146870_();
            return;
        }

        super.m_8119_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_ && !this.hasExploded) {
            this.hasExploded = true;
            this.onExplode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
    }

    protected void onExplode(ServerLevel level) {
        this.explode(level, this.getDamage(), this.getExplosionRadius());
    }
}
