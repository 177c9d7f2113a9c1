/*
 * A thrown grenade that lands, stays put, and fires four arcs at one-second intervals. Each arc
 * damages the nearest living non-owner and draws a particle line to it. m_6532_ records landedPos
 * on the first hit and flips ticksSinceLanded from -1 to 0. m_8119_ then pins the grenade there.
 * When f_46443_ is false, it counts ARC_INTERVAL_TICKS between calls to fireArc and removes the
 * grenade after the last arc. fireArc picks a target and deals damage, and spawnArcParticles
 * traces the line.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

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

public class TeslaGrenadeProjectile extends ThrowableItemProjectile {

    private static final int    ARC_INTERVAL_TICKS = 20; // 1 second between arcs
    private static final int    ARC_COUNT           = 4;
    private static final double SEARCH_RADIUS       = 8.0; // finds nearest non-caster target
    private static final float  DAMAGE              = 22.0f; // 11 hearts

    /**
     * Only used as a landed flag (-1 or 0), never incremented.
     */
    private int ticksSinceLanded = -1;
    private int ticksSinceArc    = 0;
    private int arcsLeft         = ARC_COUNT;
    private Vec3 landedPos;

    // ── Constructors ────────────────────────────────────────────────────────────

    public TeslaGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public TeslaGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.TESLA_GRENADE.get(), owner, level);
    }

    // ── Item & gravity ────────────────────────────────────────────────────────────

    @Override
    protected Item m_7881_() {
        return ModItems.TESLA_GRENADE.get();
    }

    @Override
    protected float m_7139_() { return 0.05F; }

    // ── Landing ──────────────────────────────────────────────────────────────────

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the first hit records landedPos; the parent handler still runs on every hit.
        if (ticksSinceLanded < 0) {
            ticksSinceLanded = 0;
            landedPos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    // ── Tick loop ────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }

        this.m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);
        if (this.m_9236_().f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) this.m_9236_();

        // The first arc fires on the 20th server call after landing and the rest follow every 20
        // calls, so the grenade is removed on call 80.
        ticksSinceArc++;
        if (ticksSinceArc >= ARC_INTERVAL_TICKS) {
            ticksSinceArc = 0;
            fireArc(serverLevel);
            // The count drops even when fireArc finds no target, so an arc with nobody in range is
            // still used up.
            arcsLeft--;
            if (arcsLeft <= 0) {
                this.m_146870_();
            }
        }
    }

    // ── Arc ──────────────────────────────────────────────────────────────────────

    private void fireArc(ServerLevel serverLevel) {
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

        // The search area is the grenade's box grown by 8 blocks on every side. It is centred on
        // landedPos because the grenade is pinned there.
        AABB searchBox = this.m_20191_().m_82400_(SEARCH_RADIUS);
        List<LivingEntity> candidates = serverLevel.m_6443_(
                LivingEntity.class, searchBox,
                e -> e != owner && e.m_6084_()
        );

        // Pick nearest valid target
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        // A linear scan by squared distance to the grenade; on a tie, the first candidate in list
        // order is kept.
        for (LivingEntity e : candidates) {
            double d = e.m_20280_(this);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = e;
            }
        }

        // With no target there is no damage and no particles.
        if (nearest == null) return;

        // Deal damage directly
        DamageSource source = this.m_269291_().m_269425_();
        nearest.m_6469_(source, DAMAGE);

        // Simple particle arc from grenade to target
        spawnArcParticles(serverLevel, nearest);
    }

    private void spawnArcParticles(ServerLevel serverLevel, LivingEntity target) {
        // The line starts 0.3 blocks above landedPos and ends at the target's box point from
        // m_82399_.
        Vec3 from = landedPos.m_82520_(0, 0.3, 0);
        Vec3 to   = target.m_20191_().m_82399_();
        int  steps = 10;
        // With steps = 10 and an inclusive bound, 11 particles are spawned at fractions 0, 0.1 …
        // 1.0, so both ends of the line are marked.
        for (int i = 0; i <= steps; i++) {
            Vec3 pos = from.m_165921_(to, (double) i / steps);
            serverLevel.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.05, 0.05, 0.05, 0);
        }
    }
}
