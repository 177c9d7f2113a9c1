/*
 * Throwable that, on each tick where m_9236_().f_46443_ is false, bends its velocity partway
 * toward the nearest living Mob within searchRadius while keeping its speed. Any hit handled by
 * m_6532_ on that side calls explode and then removes the grenade. explode first calls the level
 * explosion with explosionRadius and ExplosionInteraction.NONE, then applies the configured damage
 * to every living entity in a cube around it except the thrower. The setters let spawning code
 * change damage, radius and search range; turnStrength has no setter.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class HomingGrenadeProjectile extends ThrowableItemProjectile {
    private float damage = 14.0f;
    private float explosionRadius = 3.0f;
    private double searchRadius = 10.0;
    /**
     * Share of the target direction mixed in each tick: at 0.1, the new heading is 90% the old one
     * and 10% toward the target.
     */
    private double turnStrength = 0.1;

    public HomingGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public HomingGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.HOMING_GRENADE.get(), thrower, level);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setExplosionRadius(float explosionRadius) {
        this.explosionRadius = explosionRadius;
    }

    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.HOMING_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.03f;
    }

    @Override
    public void m_8119_() {
        // Steering runs before super.m_8119_(), so the base tick works with the velocity that was
        // just updated.
        if (!m_9236_().f_46443_) {
            steerTowardNearestTarget();
        }
        super.m_8119_();
    }

    private void steerTowardNearestTarget() {
        LivingEntity target = findNearestHostile();
        if (target == null) {
            return;
        }

        Vec3 currentPos = m_20182_();
        Vec3 targetPos = target.m_20191_().m_82399_();
        Vec3 toTarget = targetPos.m_82546_(currentPos);

        // Skips the turn when the grenade is within 0.1 of the target centre (squared length below
        // 0.01), where the direction would swing wildly.
        if (toTarget.m_82556_() < 0.01) {
            return;
        }

        Vec3 currentVel = m_20184_();
        double currentSpeed = currentVel.m_82553_();
        // A nearly stopped grenade has no heading to blend, so it is left as is rather than
        // launched.
        if (currentSpeed < 0.01) {
            return;
        }

        Vec3 currentDir = currentVel.m_82541_();
        Vec3 dirToTarget = toTarget.m_82541_();
        // Example: with heading (1,0,0) and the target along (0,0,1), the blend is (0.9,0,0.1),
        // normalised to about (0.994,0,0.110). That turns it roughly 6.3 degrees per tick, and
        // scaling by currentSpeed leaves the speed unchanged.
        Vec3 blended = currentDir.m_82490_(1.0 - turnStrength)
                .m_82549_(dirToTarget.m_82490_(turnStrength))
                .m_82541_();

        m_20256_(blended.m_82490_(currentSpeed));
    }

    private LivingEntity findNearestHostile() {
        AABB searchBox = m_20191_().m_82400_(searchRadius);
        // Candidates exclude the owner, dead entities and, through isValidTarget, anything that is
        // not a Mob, so players are never chosen.
        List<LivingEntity> candidates = m_9236_().m_6443_(LivingEntity.class, searchBox,
                entity -> entity != m_19749_()
                        && entity.m_6084_()
                        && isValidTarget(entity));

        LivingEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        // Ties keep the first candidate found, because only a strictly smaller squared distance
        // replaces best.
        for (LivingEntity candidate : candidates) {
            double distSq = candidate.m_20280_(this);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }
        return best;
    }

    private boolean isValidTarget(LivingEntity entity) {
        return entity instanceof Mob;
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);

        // Block and entity hits both explode here. m_5790_ is empty, so a direct hit adds no
        // separate damage.
        if (!m_9236_().f_46443_) {
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {}

    private void explode(ServerLevel serverLevel) {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();

        serverLevel.m_255391_(this, x, y, z, explosionRadius, false, Level.ExplosionInteraction.NONE);

        LivingEntity thrower = m_19749_() instanceof LivingEntity living ? living : null;
        DamageSource damageSource = m_269291_().m_269036_(this, thrower);

        // The damage area is a cube of half-width explosionRadius, so its corners reach about 1.73
        // times the radius (5.2 for the default 3).
        AABB explosionBox = new AABB(
                x - explosionRadius, y - explosionRadius, z - explosionRadius,
                x + explosionRadius, y + explosionRadius, z + explosionRadius
        );

        // With no living thrower, thrower is null, so the filter excludes nobody.
        List<LivingEntity> victims = serverLevel.m_6443_(LivingEntity.class, explosionBox,
                entity -> entity != thrower);

        for (LivingEntity victim : victims) {
            victim.f_19802_ = 0;
            victim.m_6469_(damageSource, damage);
        }
    }
}
