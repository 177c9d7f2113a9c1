/*
 * Explodes on the first hit handled where f_46443_ is false: m_6532_ calls explode and then
 * removes the grenade. explode issues an explosion call with explosionRadius at the grenade's
 * position. It then damages each living entity in a cube of half-size explosionRadius, except the
 * thrower, using a source tied to this grenade and its owner. setDamage and setExplosionRadius
 * must be called before impact to replace the defaults of 15 and 3.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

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

/**
 * Contact grenade - explodes on impact with entity or block.
 */
public class ContactGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * The setters accept any value and apply it unchanged at impact.
     */
    private float damage = 15f;
    /**
     * Sizes both the explosion call and the damage cube, so the default of 3 gives a cube 6 blocks
     * wide.
     */
    private float explosionRadius = 3f;

    public ContactGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ContactGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CONTACT_GRENADE.get(), owner, level);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setExplosionRadius(float radius) {
        this.explosionRadius = radius;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.CONTACT_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // The inherited entity-hit handling still runs here, whereas the explosion itself waits
        // for m_6532_.
        super.m_5790_(result);
        // The explosion happens in m_6532_
    }

    private void explode(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        // Explosion with its own damage and knockback: no fire and no block breaking.
        level.m_255391_(this, x, y, z, explosionRadius, false, Level.ExplosionInteraction.NONE);

        // Null when m_19749_ is not a LivingEntity; the damage source is then built with a null
        // owner.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource source = this.m_269291_().m_269036_(this, owner);
        AABB aabb = new AABB(x - explosionRadius, y - explosionRadius, z - explosionRadius,
                x + explosionRadius, y + explosionRadius, z + explosionRadius);
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, aabb,
                e -> e != this.m_19749_());
        for (LivingEntity target : entities) {
            // Reset before m_6469_, so the damage call sees f_19802_ at 0 for every target in the
            // list.
            target.f_19802_ = 0;
            target.m_6469_(source, damage);
        }
    }
}
