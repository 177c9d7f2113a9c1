/*
 * Drives one Mirv sub-grenade: it explodes once, when its 12-tick fuse runs out or when it hits
 * something, hurting living entities in a small cube around it except its living owner. The
 * hasExploded flag is shared by the fuse and hit paths, so the blast runs at most once per entity.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class MirvSubGrenadeProjectile extends ThrowableItemProjectile {

    private static final float SUB_DAMAGE = 5.0f;
    private static final float SUB_EXPLOSION_RADIUS = 2.0f;
    private static final int SUB_FUSE_TICKS = 12;

    private int ticksAlive = 0;
    private boolean hasExploded = false;

    public MirvSubGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * The Mirv shell may pass a null owner, so the owner is only set when one exists.
     */
    public MirvSubGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.MIRV_SUB_GRENADE.get(), level);
        if (shooter != null) this.m_5602_(shooter);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.MIRV_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.08f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ticksAlive++;
        // The counter rises after super.m_8119_, so the earliest fuse explosion is on the 12th
        // tick; if a hit is handled inside that super call, hasExploded is already set and this
        // check skips.
        if (!this.m_9236_().f_46443_ && ticksAlive >= SUB_FUSE_TICKS && !hasExploded) {
            hasExploded = true;
            explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        if (!this.m_9236_().f_46443_ && !hasExploded) {
            hasExploded = true;
            explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    /**
     * Empty, so contact with an entity deals no separate damage; only explode hurts anything.
     */
    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        // No direct damage; the fuse or any hit triggers the explosion.
    }

    private void explode(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        // Zero radius: the explosion only gives sound and particles; the loop below deals the damage.
        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        Entity shooter = this.m_19749_();
        LivingEntity shooterLiving = shooter instanceof LivingEntity le ? le : null;
        DamageSource source = this.m_269291_().m_269036_(this, shooterLiving);

        // Cube of 4 blocks per side with a flat 5 damage; the five subs' cubes can overlap, so one
        // entity may receive several separate hurt calls from a single Mirv.
        AABB hurtBox = new AABB(x - SUB_EXPLOSION_RADIUS, y - SUB_EXPLOSION_RADIUS, z - SUB_EXPLOSION_RADIUS,
                x + SUB_EXPLOSION_RADIUS, y + SUB_EXPLOSION_RADIUS, z + SUB_EXPLOSION_RADIUS);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, hurtBox, li -> li != shooter)) {
            entity.m_6469_(source, SUB_DAMAGE);
        }
    }
}
