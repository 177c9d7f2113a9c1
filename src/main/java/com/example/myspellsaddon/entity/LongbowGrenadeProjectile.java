package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Longbow grenade. Hangs invisibly in the air for a few ticks, then
 * teleports a fixed distance along the direction it was launched (stopping
 * at the first block in the way), reappears and, after a short fuse,
 * explodes. Contact with blocks or entities does nothing.
 */
public class LongbowGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * These can be changed after construction through the setters.
     */
    private float damage = 18.0f;
    private float explosionRadius = 3.0f;

    private int ticksAlive = 0;
    private static final int VANISH_TICKS = 4;
    private static final int FUSE_AFTER_ARRIVE = 16; // ~0.8 seconds at the destination
    private static final double TELEPORT_DISTANCE = 20.0;

    private boolean hasTeleported = false;
    private boolean hasExploded = false;
    /**
     * The zero default means that if setLaunchDirection is never called, the teleport goes nowhere
     * and the grenade detonates in place.
     */
    private Vec3 launchDirection = Vec3.f_82478_;

    public LongbowGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public LongbowGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.LONGBOW_GRENADE.get(), thrower, level);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setExplosionRadius(float explosionRadius) {
        this.explosionRadius = explosionRadius;
    }

    public void setLaunchDirection(Vec3 direction) {
        // Normalised, so TELEPORT_DISTANCE alone sets how far it jumps.
        this.launchDirection = direction.m_82541_();
    }

    @Override
    protected Item m_7881_() {
        return ModItems.LONGBOW_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.0F; // hovers until the scheduled teleport
    }

    @Override
    public void m_8119_() {
        // The count goes up on the client as well, but every timing decision below is made only on
        // the server.
        ticksAlive++;
        if (m_9236_().f_46443_) return;

        if (!hasTeleported) {
            this.m_6842_(true);
            this.m_20256_(Vec3.f_82478_);
            // Teleports on tick 4 and explodes on tick 20, 16 ticks after arriving.
            if (ticksAlive >= VANISH_TICKS) {
                teleportForward((ServerLevel) m_9236_());
            }
            return;
        }

        // Visible again at the destination; holds still until the fuse runs out
        this.m_20256_(Vec3.f_82478_);
        // hasExploded guards against a second explosion on the same tick before the discard takes
        // effect.
        if (ticksAlive >= VANISH_TICKS + FUSE_AFTER_ARRIVE && !hasExploded) {
            hasExploded = true;
            explode((ServerLevel) m_9236_());
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // No impact behavior - the grenade only detonates on its fuse.
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Same - deliberately no damage on contact.
    }

    private void teleportForward(ServerLevel serverLevel) {
        hasTeleported = true;
        this.m_6842_(false); // reappears at the destination

        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(launchDirection.m_82490_(TELEPORT_DISTANCE));
        // A collider clip stops the jump at the first solid block; fluids are ignored.
        BlockHitResult clip = serverLevel.m_45547_(new ClipContext(
                start, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        Vec3 landing = (clip.m_6662_() == HitResult.Type.MISS) ? end : clip.m_82450_();
        this.m_6034_(landing.f_82479_, landing.f_82480_, landing.f_82481_);

        serverLevel.m_8767_(ParticleTypes.f_123760_,
                landing.f_82479_, landing.f_82480_ + 0.3, landing.f_82481_, 12, 0.2, 0.2, 0.2, 0.05);
        serverLevel.m_6263_(null, landing.f_82479_, landing.f_82480_, landing.f_82481_,
                SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    private void explode(ServerLevel serverLevel) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();

        // The vanilla explosion is for effects only, with no block interaction; the damage below
        // is applied separately. A zero radius keeps the vanilla explosion from hurting any entity.
        serverLevel.m_255391_(this, cx, cy, cz, 0.0f, false, Level.ExplosionInteraction.NONE);

        LivingEntity thrower = m_19749_() instanceof LivingEntity l ? l : null;
        DamageSource src = m_269291_().m_269036_(this, thrower);
        AABB area = new AABB(
                cx - explosionRadius, cy - explosionRadius, cz - explosionRadius,
                cx + explosionRadius, cy + explosionRadius, cz + explosionRadius);
        for (LivingEntity e : serverLevel.m_6443_(LivingEntity.class, area,
                other -> other != m_19749_())) {
            e.m_6469_(src, damage);
        }
    }
}
