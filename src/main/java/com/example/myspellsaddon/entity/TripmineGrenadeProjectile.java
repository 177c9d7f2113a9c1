/*
 * A mine that flies normally until its first hit and then arms. On arming it is stopped and
 * f_19794_ and m_20242_(true) are set; while armed it skips the inherited update and stays still.
 * On each armed call where f_46443_ is false it counts lifetimeTicks and looks for a living
 * entity, other than the owner, within TRIGGER_RANGE; any match makes it call explode and remove
 * itself. Otherwise it is removed after MAX_LIFETIME_TICKS armed calls. The tag keeps only armed
 * and lifetimeTicks, under "Armed" and "LifetimeTicks".
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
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

public class TripmineGrenadeProjectile extends ThrowableItemProjectile {
    /**
     * Counted only while armed, so an untriggered mine lasts 2400 armed calls.
     */
    private static final int MAX_LIFETIME_TICKS = 2400;
    private static final double TRIGGER_RANGE = 2.5;

    /**
     * Changed through setDamage and setExplosionRadius; these values are not written to the tag.
     */
    private float damage = 18.0f;
    private float explosionRadius = 3.0f;

    private boolean armed = false;
    private int lifetimeTicks = 0;

    public TripmineGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public TripmineGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.TRIPMINE_GRENADE.get(), shooter, level);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setExplosionRadius(float explosionRadius) {
        this.explosionRadius = explosionRadius;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.TRIPMINE_GRENADE.get();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Armed", this.armed);
        tag.m_128405_("LifetimeTicks", this.lifetimeTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.armed = tag.m_128471_("Armed");
        this.lifetimeTicks = tag.m_128451_("LifetimeTicks");
        // Sets f_19794_ again for a mine loaded as armed, matching what m_6532_ sets at arming.
        if (this.armed) {
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        if (!this.armed) {
            // An armed mine skips super.m_8119_ and advances f_19797_ by hand instead.
            super.m_8119_();
        } else {
            this.m_20256_(Vec3.f_82478_);
            this.f_19797_++;
        }

        if (this.m_9236_().f_46443_ || !this.armed) {
            return;
        }

        this.lifetimeTicks++;
        if (this.lifetimeTicks >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        AABB trigger = new AABB(
                this.m_20185_() - TRIGGER_RANGE, this.m_20186_() - TRIGGER_RANGE, this.m_20189_() - TRIGGER_RANGE,
                this.m_20185_() + TRIGGER_RANGE, this.m_20186_() + TRIGGER_RANGE, this.m_20189_() + TRIGGER_RANGE);
        List<LivingEntity> nearby = this.m_9236_().m_6443_(LivingEntity.class, trigger,
                entity -> entity != this.m_19749_() && entity.m_6084_());
        if (!nearby.isEmpty()) {
            this.explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Arming happens only once; later hits change nothing.
        if (!this.m_9236_().f_46443_ && !this.armed) {
            this.armed = true;
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            this.m_20242_(true);
        }
    }

    private void explode(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();
        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        DamageSource source = this.m_269291_().m_269036_(this, owner);
        AABB box = new AABB(
                x - this.explosionRadius, y - this.explosionRadius, z - this.explosionRadius,
                x + this.explosionRadius, y + this.explosionRadius, z + this.explosionRadius);
        // Unlike the trigger query, there is no m_6084_ test here; everything in the cube except
        // the owner takes the flat damage.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, entity -> entity != this.m_19749_());
        for (LivingEntity target : targets) {
            target.m_6469_(source, this.damage);
        }
    }
}
