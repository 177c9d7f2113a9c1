/*
 * The child grenade thrown by HammerTimeGrenadeProjectile. It explodes when it hits something or
 * when ticksAlive reaches SUB_FUSE_TICKS, whichever comes first, and the shared hasExploded flag
 * limits explode to a single run. explode deals SUB_DAMAGE to each LivingEntity except the owner
 * in a cube of half-width SUB_EXPLOSION_RADIUS. It then spawns a SpectralSmashProjectile at the
 * same point with HAMMER_DAMAGE, HAMMER_RADIUS and a random facing.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class HammerTimeSubGrenadeProjectile extends ThrowableItemProjectile {
    private static final float SUB_DAMAGE = 6.0F;
    private static final float SUB_EXPLOSION_RADIUS = 2.0F;
    /**
     * ticksAlive is incremented before the comparison, so the fuse fires on the 12th call unless a
     * hit comes first.
     */
    private static final int SUB_FUSE_TICKS = 12;
    private static final float HAMMER_DAMAGE = 14.0F;
    private static final double HAMMER_RADIUS = 2.5D;

    private int ticksAlive = 0;
    private boolean hasExploded = false;

    public HammerTimeSubGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public HammerTimeSubGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.HAMMER_TIME_SUB_GRENADE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        // This returns the parent grenade's item, so the parent and its subs share one item.
        return ModItems.HAMMER_TIME_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.08F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ++this.ticksAlive;
        if (this.m_9236_().f_46443_) {
            return;
        }

        // Both this path and m_6532_ check and then set hasExploded. Whichever runs first
        // explodes, and the other returns.
        if (this.ticksAlive >= SUB_FUSE_TICKS && !this.hasExploded) {
            this.hasExploded = true;
            explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // This check also stops a hit that arrives after the fuse has already fired from exploding
        // a second time.
        if (this.m_9236_().f_46443_ || this.hasExploded) {
            return;
        }

        this.hasExploded = true;
        explode((ServerLevel) this.m_9236_());
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // No direct damage to the entity hit; the explosion handles it.
    }

    private void explode(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        level.m_255391_(this, x, y, z, 0.0F, false, Level.ExplosionInteraction.NONE);

        // owner may be null, in which case the damage filter excludes no one and the hammer gets a
        // null owner.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        DamageSource damageSource = this.m_269291_().m_269036_(this, owner);
        AABB area = new AABB(
                x - SUB_EXPLOSION_RADIUS,
                y - SUB_EXPLOSION_RADIUS,
                z - SUB_EXPLOSION_RADIUS,
                x + SUB_EXPLOSION_RADIUS,
                y + SUB_EXPLOSION_RADIUS,
                z + SUB_EXPLOSION_RADIUS);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, e -> e != owner)) {
            target.m_6469_(damageSource, SUB_DAMAGE);
        }

        // The hammer is configured and placed at the explosion point before it is added, and its
        // facing is random in [0, 360).
        SpectralSmashProjectile hammer = new SpectralSmashProjectile(this.m_9236_(), owner);
        hammer.setDamage(HAMMER_DAMAGE);
        hammer.setRadius(HAMMER_RADIUS);
        hammer.m_6034_(x, y, z);
        hammer.setFacing(this.f_19796_.m_188501_() * 360.0F);
        level.m_7967_(hammer);
    }
}
