package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Small shard spawned by {@link BoomerangGrenadeProjectile}.
 * Each tick it nudges its velocity toward its owner so it visibly curves back,
 * damages living entities it touches on the way, bounces off blocks, and
 * despawns when it reaches the owner or runs out of lifetime.
 */
public class BoomerangShardProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 8.0f;
    private static final double TURN_STRENGTH = 0.16;  // how aggressively it steers toward the target
    private static final int MAX_LIFETIME_TICKS = 60;
    private static final double ARRIVAL_RADIUS = 1.2;
    private static final float BOUNCE_RESTITUTION = 0.5f;

    private int ticksAlive = 0;

    public BoomerangShardProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public BoomerangShardProjectile(Level level, LivingEntity thrower) {
        // Uses the type-only super constructor, so the owner is set only when a thrower is given.
        super(ModEntities.BOOMERANG_SHARD.get(), level);
        if (thrower != null) m_5602_(thrower); // the owner is the shard's steering target
    }

    @Override
    protected Item m_7881_() {
        return ModItems.BOOMERANG_GRENADE.get(); // reuse the grenade item for the projectile's render stack
    }

    @Override
    protected float m_7139_() {
        return 0.02f; // near-flat, gravity barely matters versus the homing correction
    }

    @Override
    public void m_8119_() {
        // Lifetime counts on the client too, but only the server acts on it.
        ticksAlive++;
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }

        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // With no living owner there is nothing to steer toward, so the shard is removed.
        if (owner == null || !owner.m_6084_()) {
            m_146870_();
            return;
        }

        // "Arrival" = reached the owner; despawn quietly, no explosion.
        if (m_20280_(owner) <= ARRIVAL_RADIUS * ARRIVAL_RADIUS
                || ticksAlive >= MAX_LIFETIME_TICKS) {
            m_146870_();
            return;
        }

        // Steering happens before the parent tick so the new velocity is used for this tick's
        // move.
        steerToward(owner);
        super.m_8119_();
    }

    private void steerToward(LivingEntity target) {
        // Aims at the middle of the owner's bounding box rather than the feet.
        Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(m_20182_());
        // When the shard is essentially on the target, the heading is left alone to avoid
        // normalising a near-zero vector.
        if (toTarget.m_82556_() < 0.01) return;

        Vec3 current = m_20184_();
        double speed = current.m_82553_();
        if (speed < 0.01) {
            // Near-zero speed — give it a push toward the target.
            m_20256_(toTarget.m_82541_().m_82490_(0.4));
            return;
        }

        // Blend: keep most of current heading, nudge the rest toward the target direction.
        Vec3 desired = toTarget.m_82541_();
        // A weighted blend, 84% current heading and 16% toward the target, renormalised and
        // rescaled to keep the speed.
        Vec3 newDir = current.m_82541_().m_82490_(1.0 - TURN_STRENGTH).m_82549_(desired.m_82490_(TURN_STRENGTH)).m_82541_();
        m_20256_(newDir.m_82490_(speed));
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;
        // Owner hits are ignored, so the shard neither hurts nor is consumed by its thrower.
        if (result.m_82443_() == m_19749_()) return;

        if (result.m_82443_() instanceof LivingEntity target) {
            target.m_6469_(
                    m_19749_() instanceof LivingEntity owner
                            ? m_269291_().m_269333_(owner)
                            : m_269291_().m_269425_(),
                    DAMAGE
            );
        }
        // Despawn after hitting any entity other than the owner.
        m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Bounce off blocks; other hits go through the parent.
        if (result instanceof BlockHitResult bhr) {
            Vec3 normal = Vec3.m_82528_(bhr.m_82434_().m_122436_());
            Vec3 motion = m_20184_();
            Vec3 reflected = motion.m_82546_(normal.m_82490_(2.0 * motion.m_82526_(normal)));
            // Each bounce halves the speed.
            m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
            m_6034_(m_20185_() + normal.f_82479_ * 0.05, m_20186_() + normal.f_82480_ * 0.05, m_20189_() + normal.f_82481_ * 0.05);
            return;
        }
        super.m_6532_(result);
    }
}
