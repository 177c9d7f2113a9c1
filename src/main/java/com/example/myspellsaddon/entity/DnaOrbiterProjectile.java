/*
 * Makes the orbiting child of the DNA grenade, which has two phases. While following, its server
 * tick only counts ticks, and a parent positions it through followTo. After detach it runs the
 * base projectile tick with the velocity it was given. It explodes on its first impact or 20 ticks
 * later, dealing 20 damage to living entities in a 4-block cube except the owner.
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DnaOrbiterProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 20.0f;
    private static final float RADIUS = 2.0f;
    /**
     * Ticks after detach before the orbiter explodes on its own.
     */
    private static final int DETACHED_LIFETIME_TICKS = 20;

    /**
     * True from construction until detach; it decides whether ticks are skipped and whether
     * impacts explode.
     */
    private boolean following = true;
    private int detachedTicks = 0;

    public DnaOrbiterProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public DnaOrbiterProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.DNA_ORBITER.get(), level);
        // With no shooter the orbiter has no owner, so its damage filter excludes nothing.
        if (shooter != null) m_5602_(shooter);
        // Set on creation and cleared by detach.
        this.f_19794_ = true;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.DNA_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    public void followTo(Vec3 target) {
        if (following) {
            this.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        }
    }

    /**
     * One-way: following never becomes true again, and the given velocity is then applied by the
     * base tick.
     */
    public void detach(Vec3 velocity) {
        this.following = false;
        this.f_19794_ = false;
        this.m_20256_(velocity);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Impacts while following are ignored; only a detached orbiter explodes on contact.
        if (!following && !m_9236_().f_46443_) {
            explode();
        }
    }

    @Override
    public void m_8119_() {
        // Where f_46443_ is set, the base tick always runs.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        // While attached, the position is driven by the parent grenade.
        if (following) {
            // Only the tick counter advances; the base tick is skipped entirely while following.
            this.f_19797_++;
            return;
        }

        super.m_8119_();
        detachedTicks++;
        // Explodes 20 ticks after detach if it has not already exploded on impact.
        if (detachedTicks >= DETACHED_LIFETIME_TICKS) {
            explode();
        }
    }

    private void explode() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        // Returns before any effect or damage once m_213877_ is true.
        if (this.m_213877_()) return;

        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        serverLevel.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        LivingEntity owner = m_19749_() instanceof LivingEntity lo ? lo : null;
        DamageSource source = m_269291_().m_269036_(this, owner);
        AABB area = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        for (LivingEntity hit : serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner)) {
            hit.m_6469_(source, DAMAGE);
        }

        this.m_146870_();
    }
}
