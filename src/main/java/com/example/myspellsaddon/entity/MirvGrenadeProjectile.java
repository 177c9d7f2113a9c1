/*
 * Runs the main Mirv shell: on a server-side hit it plays a harmless explosion, hurts every living
 * entity in a cube around it except its living owner, throws a ring of sub-grenades outward and
 * upward, then removes itself. Sub-grenades get the same living owner, so their blasts also skip
 * the thrower.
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

/**
 * Shell of the Mirv grenade — travels as a thrown item, and on impact explodes
 * and spawns a ring of {@link MirvSubGrenadeProjectile}s which detonate shortly
 * after in the air.
 */
public class MirvGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Two and a half blocks, used as the half-width of the damage cube.
     */
    private static final float MAIN_DAMAGE = 8.0f;
    /**
     * Half-width of the hurt cube, so the cube is 5 blocks per side and its corners lie about 4.33
     * blocks from the centre.
     */
    private static final float MAIN_EXPLOSION_RADIUS = 2.5f;
    private static final int SUB_GRENADE_COUNT = 5;
    private static final double SUB_THROW_SPEED = 0.55;

    public MirvGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public MirvGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.MIRV_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.MIRV_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // The cast to ServerLevel is only reached when f_46443_ is false; removal comes after
        // detonate because detonate still reads this entity's position and passes it as the
        // explosion source.
        if (!this.m_9236_().f_46443_) {
            detonate((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    /**
     * Empty, so an entity hit adds nothing beyond what detonate does.
     */
    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        // Direct impact also detonates — same path as block impact.
    }

    private void detonate(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        Entity shooter = this.m_19749_();
        LivingEntity shooterLiving = shooter instanceof LivingEntity le ? le : null;
        DamageSource source = this.m_269291_().m_269036_(this, shooterLiving);

        AABB hurtBox = new AABB(x - MAIN_EXPLOSION_RADIUS, y - MAIN_EXPLOSION_RADIUS, z - MAIN_EXPLOSION_RADIUS,
                x + MAIN_EXPLOSION_RADIUS, y + MAIN_EXPLOSION_RADIUS, z + MAIN_EXPLOSION_RADIUS);
        // A non-living or missing owner becomes null, and the filter then excludes nobody. Damage
        // is a flat 8 anywhere in the cube, with no falloff.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, hurtBox, li -> li != shooter)) {
            entity.m_6469_(source, MAIN_DAMAGE);
        }

        for (int i = 0; i < SUB_GRENADE_COUNT; i++) {
            // For i = 1 the angle is 72 degrees, giving dx ≈ 0.309 and dz ≈ 0.951, so that sub
            // moves 0.55 along its spoke and 0.35 upward.
            double angle = (Math.PI * 2 / SUB_GRENADE_COUNT) * i;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);

            MirvSubGrenadeProjectile sub = new MirvSubGrenadeProjectile(this.m_9236_(), shooterLiving);
            sub.m_6034_(x, y + 0.2, z);
            sub.m_20334_(dx * SUB_THROW_SPEED, 0.35, dz * SUB_THROW_SPEED);
            level.m_7967_(sub);
        }
    }
}
