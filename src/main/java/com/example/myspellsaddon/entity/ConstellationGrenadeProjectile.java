/*
 * Turns a thrown projectile into a timed area trap. The first m_6532_ call records landedPos,
 * zeroes velocity and sets f_19794_, and from then on m_8119_ pins the entity to landedPos instead
 * of running the inherited flight. On the server, the first pinned call lays out MINE_COUNT points
 * on a circle. Every DAMAGE_TICK_INTERVAL calls, drawBeamsAndDamage traces particles along each
 * edge of the closed polygon and damages entities near those edges, and after DURATION_TICKS calls
 * the grenade removes itself. ticksSinceLanded separates flight (-1) from the landed phase.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.ArrayList;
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

/**
 * Lands and lays out a ring of fixed points, periodically drawing a beam
 * between each pair of neighbouring points. The beams damage every living
 * entity close to any of the segments. After ~6 seconds the grenade despawns.
 */
public class ConstellationGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Five points form a pentagon whose last point links back to the first.
     */
    private static final int MINE_COUNT = 5;
    /**
     * With radius 3, each pentagon edge is 2 * 3 * sin(36°) ≈ 3.53 blocks long.
     */
    private static final double FORMATION_RADIUS = 3.0;
    private static final int DURATION_TICKS = 120; // ~6s
    /**
     * Beams fire on the 10th, 20th, ... landed server call, so 12 rounds fit before removal on the
     * 120th call, which still fires first.
     */
    private static final int DAMAGE_TICK_INTERVAL = 10;
    private static final float BEAM_DAMAGE = 8f;
    /**
     * Measured from the victim's position point, not its hitbox, to the nearest point on an edge.
     */
    private static final double BEAM_HIT_DISTANCE = 0.75;

    /**
     * A value of -1 means still in flight, and m_6532_ acts only while it is negative, so later
     * hits never move landedPos.
     */
    private int ticksSinceLanded = -1;
    private int ticksSinceDamage = 0;
    private Vec3 landedPos;
    private final List<Vec3> minePoints = new ArrayList<>();

    public ConstellationGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ConstellationGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CONSTELLATION_GRENADE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.CONSTELLATION_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (ticksSinceLanded < 0) {
            this.ticksSinceLanded = 0;
            this.landedPos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        // Before landing, the inherited logic runs unchanged and none of the trap code executes.
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }

        // Both sides snap back to landedPos before the client returns, so neither drifts away from
        // the formation.
        this.m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);
        if (this.m_9236_().f_46443_) return;

        // Built lazily on the first server call after landing, once landedPos exists; minePoints
        // is never cleared, so this runs once.
        if (minePoints.isEmpty()) buildFormation();

        ServerLevel level = (ServerLevel) this.m_9236_();
        ticksSinceDamage++;
        if (ticksSinceDamage >= DAMAGE_TICK_INTERVAL) {
            ticksSinceDamage = 0;
            drawBeamsAndDamage(level);
        }

        ticksSinceLanded++;
        if (ticksSinceLanded >= DURATION_TICKS) {
            this.m_146870_();
        }
    }

    private void buildFormation() {
        for (int i = 0; i < MINE_COUNT; i++) {
            // Angles step by 2π/5 = 72° starting at the +x axis, and every point keeps the landing
            // height.
            double angle = i * (Math.PI * 2 / MINE_COUNT);
            double mineX = landedPos.f_82479_ + Math.cos(angle) * FORMATION_RADIUS;
            double mineZ = landedPos.f_82481_ + Math.sin(angle) * FORMATION_RADIUS;
            minePoints.add(new Vec3(mineX, landedPos.f_82480_, mineZ));
        }
    }

    private void drawBeamsAndDamage(ServerLevel level) {
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        // This source is not tied to the grenade or the owner; owner serves only to exclude the
        // thrower from the victims.
        DamageSource source = this.m_269291_().m_269425_();

        // Render line segments between consecutive mine points
        for (int i = 0; i < minePoints.size(); i++) {
            Vec3 a = minePoints.get(i);
            // The modulo pairs the last point with the first, closing the ring.
            Vec3 b = minePoints.get((i + 1) % minePoints.size());
            int steps = 12;
            // Thirteen samples including both endpoints, so each corner gets one particle from
            // each of its two edges.
            for (int s = 0; s <= steps; s++) {
                Vec3 sample = a.m_165921_(b, s / (double) steps);
                level.m_8767_(ParticleTypes.f_175830_,
                        sample.f_82479_, sample.f_82480_ + 0.2, sample.f_82481_,
                        1, 0.02, 0.02, 0.02, 0.0);
            }

            // Damage entities whose position lies within BEAM_HIT_DISTANCE of the segment
            AABB aabb = new AABB(a, b).m_82400_(1.75);
            List<LivingEntity> victims = level.m_6443_(LivingEntity.class, aabb,
                    e -> e != owner);
            for (LivingEntity victim : victims) {
                // An entity near a corner can be within range of two edges and then gets one
                // damage call per edge.
                if (distanceToSegment(victim.m_20182_(), a, b) <= BEAM_HIT_DISTANCE) {
                    victim.m_6469_(source, BEAM_DAMAGE);
                }
            }
        }
    }

    /**
     * Projects the point onto the segment's line, clamps t to [0, 1] so points past an end measure
     * to that endpoint, and returns the distance to the closest point; e.g. a=(0,0,0), b=(4,0,0),
     * point (6,1,0) gives t=1.5 clamped to 1, closest (4,0,0), distance √5 ≈ 2.24.
     */
    private double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double abLen2 = ab.m_82556_();
        // Coincident endpoints fall back to the distance to a, which avoids dividing by a
        // near-zero length.
        if (abLen2 < 1.0e-6) return point.m_82554_(a);
        double t = Math.max(0, Math.min(1, point.m_82546_(a).m_82526_(ab) / abLen2));
        Vec3 closest = a.m_82549_(ab.m_82490_(t));
        return point.m_82554_(closest);
    }
}
