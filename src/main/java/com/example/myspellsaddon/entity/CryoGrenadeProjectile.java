/*
 * A thrown grenade that explodes once on its first hit, damaging every living entity in a cube
 * around it except the owner and giving each FROSTBITE. m_5790_ records any living entity struck
 * directly. m_6532_ runs the parent step, then detonate, then removes the grenade, so it cannot go
 * off twice. The directly struck entity also gets FROZEN if m_6084_ holds for it.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.registry.ModParticles;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** On hit it explodes once, damaging and frostbiting everything in radius. */
public class CryoGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Both values can be changed through the setters, which apply no bounds.
     */
    private float damage = 4f;
    private float explosionRadius = 3f;

    private static final int SLOW_DURATION_TICKS = 60;   // 3s on all hit
    private static final int FREEZE_DURATION_TICKS = 50; // 2.5s on direct hit

    /** Tracked only so the explosion can ice the entity we struck directly. */
    private LivingEntity directHit;

    public CryoGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CryoGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRYO_GRENADE.get(), thrower, level);
    }

    public void setDamage(float d) { this.damage = d; }

    public void setExplosionRadius(float r) { this.explosionRadius = r; }

    @Override
    protected Item m_7881_() {
        return ModItems.CRYO_GRENADE.get();
    }

    /** Records the living entity hit directly so the explosion can freeze it. */
    @Override
    protected void m_5790_(EntityHitResult entityHitResult) {
        super.m_5790_(entityHitResult);

        if (entityHitResult.m_82443_() instanceof LivingEntity le) {
            this.directHit = le;
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        // The parent step runs before detonate, so any directHit recorded during it is already in
        // place when detonate reads it.
        super.m_6532_(hitResult);
        if (m_9236_().f_46443_) return;
        detonate((ServerLevel) m_9236_());
        m_146870_();
    }

    private void detonate(ServerLevel sl) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();

        // The blast area is a cube of half-width explosionRadius around the grenade's position, so
        // its corners reach about 1.73 × explosionRadius, about 5.2 with the default 3.
        AABB box = new AABB(x - explosionRadius, y - explosionRadius, z - explosionRadius,
                x + explosionRadius, y + explosionRadius, z + explosionRadius);
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // A non-living owner becomes null, and then no entity is filtered out.
        List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, box, e -> e != owner);

        // Explosion FX (NONE = no block damage) + custom particle ball
        sl.m_255391_(this, x, y, z, 0f, false, Level.ExplosionInteraction.NONE);
        spawnCryoExplosionParticles(sl, x, y, z);

        DamageSource ds = m_269291_().m_269036_(this, owner);
        // Every target gets the same damage and a 60-tick FROSTBITE at amplifier 0.
        for (LivingEntity t : targets) {
            t.m_6469_(ds, damage);
            t.m_7292_(new MobEffectInstance(ModMobEffects.FROSTBITE.get(), SLOW_DURATION_TICKS, 0, false, true));
        }

        // Direct hit => freeze (the slow outlives it)
        if (directHit != null && directHit.m_6084_()) {
            // The direct target is not looked up in targets; it needs only m_6084_ to hold, so it
            // can receive both effects.
            directHit.m_7292_(new MobEffectInstance(ModMobEffects.FROZEN.get(), FREEZE_DURATION_TICKS, 0, false, true));
        }
    }

    /** Scatters cryo explosion particles around the blast point. */
    private void spawnCryoExplosionParticles(ServerLevel sl, double x, double y, double z) {
        // Ten particles are placed within 0.75 either side of the blast point horizontally and up
        // to 1.2 above it.
        for (int i = 0; i < 10; i++) {
            double px = x + (f_19796_.m_188500_() - 0.5) * 1.5;
            double py = y + f_19796_.m_188500_() * 1.2;
            double pz = z + (f_19796_.m_188500_() - 0.5) * 1.5;
            sl.m_8767_(ModParticles.CRYO_EXPLOSION.get(), px, py, pz, 1, 0, 0, 0, 0);
        }
    }
}
