/*
 * Turns a thrown item into a tether between two nearby creatures. Its first hit stops it in place,
 * and after CHAIN_DELAY_TICKS more calls to m_8119_ it takes the two LivingEntity objects closest
 * to it within SEARCH_RADIUS, other than the owner, as linkA and linkB. From then on each call
 * draws a particle line between them. Every TICK_INTERVAL_TICKS calls, both take DAMAGE_PER_TICK
 * if they are more than MAX_DISTANCE apart. The entity removes itself through m_146870_ if fewer
 * than two links are found, if a link is missing or fails m_6084_, or once DURATION_TICKS have
 * passed since linking.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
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

public class TetherGrenadeProjectile extends ThrowableItemProjectile {
    // Search radius for valid link entities
    private static final double SEARCH_RADIUS = 12.0;
    // Delay before searching for links after landing
    private static final int CHAIN_DELAY_TICKS = 10;
    // How long the tether lasts (5 seconds)
    private static final int DURATION_TICKS = 100;
    // How often to check chain distance and apply damage (every second)
    private static final int TICK_INTERVAL_TICKS = 20;
    // Distance beyond which the linked entities take damage
    private static final double MAX_DISTANCE = 6.0;
    // Damage applied each interval when stretched beyond MAX_DISTANCE
    private static final float DAMAGE_PER_TICK = 12.0f;

    /**
     * A value of -1 means no hit yet, and m_8119_ then keeps the inherited flight; m_6532_ sets it
     * to 0 and m_8119_ counts it up towards CHAIN_DELAY_TICKS.
     */
    private int ticksSinceLanded = -1;
    /**
     * Reset to 0 when links are chosen and compared with DURATION_TICKS, so with 100 the tether
     * lasts 100 calls after linking.
     */
    private int ticksSinceChained = -1;
    private boolean chained = false;
    /**
     * Counts only during the tether phase and starts at 0, so the first distance check comes on
     * the 20th call after linking.
     */
    private int ticksSinceLastDamage = 0;
    private LivingEntity linkA;
    private LivingEntity linkB;

    public TetherGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public TetherGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.TETHER_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.TETHER_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        // Gravity
        return 0.05f;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the first hit starts the landing, so a later hit cannot restart the delay
        // countdown.
        if (this.ticksSinceLanded < 0) {
            this.ticksSinceLanded = 0;
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        // Once landed, super.m_8119_ is never called again, so the inherited movement stops
        // running.
        if (this.ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }

        this.m_20256_(Vec3.f_82478_);
        // The cast to ServerLevel, the link search, the damage and the removal are reached only
        // when f_46443_ is false.
        if (this.m_9236_().f_46443_) {
            return;
        }

        ServerLevel level = (ServerLevel) this.m_9236_();

        if (!this.chained) {
            this.ticksSinceLanded++;
            // With a delay of 10, the search runs on the 10th call after landing; chained is set
            // even when findLinks has just removed the entity.
            if (this.ticksSinceLanded >= CHAIN_DELAY_TICKS) {
                this.findLinks(level);
                this.chained = true;
                this.ticksSinceChained = 0;
            }
            return;
        }

        // Checked before any damage on every call, so a dead or missing link ends the tether
        // instead of being dereferenced as null.
        if (this.linkA == null || this.linkB == null || !this.linkA.m_6084_() || !this.linkB.m_6084_()) {
            this.m_146870_();
            return;
        }

        this.spawnLinkParticles(level);
        this.ticksSinceChained++;
        this.ticksSinceLastDamage++;

        if (this.ticksSinceLastDamage >= TICK_INTERVAL_TICKS) {
            this.ticksSinceLastDamage = 0;
            // Example: links 8 apart exceed 6, so each takes 12; at exactly 6 nothing happens
            // because the test is strict.
            double distance = this.linkA.m_20270_(this.linkB);
            if (distance > MAX_DISTANCE) {
                DamageSource source = this.m_269291_().m_269425_();
                this.linkA.m_6469_(source, DAMAGE_PER_TICK);
                this.linkB.m_6469_(source, DAMAGE_PER_TICK);
            }
        }

        if (this.ticksSinceChained >= DURATION_TICKS) {
            this.m_146870_();
        }
    }

    private void findLinks(ServerLevel level) {
        // When the owner is not a LivingEntity, owner is null and the filter below excludes no one
        // on the owner test.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        AABB area = this.m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, entity -> entity != owner && entity.m_6084_());
        // Sorting by m_20280_ to this projectile, smallest first, makes indexes 0 and 1 the two
        // nearest candidates; the projectile is not a LivingEntity, so it is never a candidate
        // itself.
        targets.sort((Comparator<LivingEntity>) (a, b) -> Double.compare(a.m_20280_(this), b.m_20280_(this)));

        if (targets.size() >= 1) {
            this.linkA = targets.get(0);
        }
        if (targets.size() >= 2) {
            this.linkB = targets.get(1);
        }
        // A single candidate also ends the grenade, because the tether needs both ends.
        if (this.linkA == null || this.linkB == null) {
            this.m_146870_();
        }
    }

    private void spawnLinkParticles(ServerLevel level) {
        Vec3 a = this.linkA.m_20191_().m_82399_();
        Vec3 b = this.linkB.m_20191_().m_82399_();
        // Six segments give seven points, at t = 0, 1/6, …, 1, so the line includes both
        // bounding-box centres.
        int segments = 6;
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / (double) segments;
            Vec3 point = a.m_165921_(b, t);
            level.m_8767_(ParticleTypes.f_123771_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
