package com.example.myspellsaddon.spellmaker;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometric helpers for particle-only hit effects: vector rotation, particle lines made of a
 * caller-supplied ParticleOptions, plus damage-along-a-line and damage-at-a-point helpers.
 */
public final class ParticleGeometryUtil {

    private ParticleGeometryUtil() {}

    /** Rotate a vector around the given axis by `radians` (Rodrigues' rotation formula). */
    public static Vec3 rotateAroundAxis(Vec3 v, Vec3 axis, double radians) {
        // Normalizing the axis is required by the formula; a zero-length axis has no direction and
        // yields no meaningful rotation.
        Vec3 k = axis.m_82541_();
        double c = Math.cos(radians), s = Math.sin(radians);
        // Sum of three terms: v·cos, (k×v)·sin, and k·(k·v)(1−cos), where the last keeps the
        // component along the axis unchanged.
        return v.m_82490_(c)
                .m_82549_(k.m_82537_(v).m_82490_(s))
                .m_82549_(k.m_82490_(k.m_82526_(v) * (1.0 - c)));
    }

    /** Some vector perpendicular to the input, for building a cross-section ring/disk around a direction. */
    public static Vec3 perpendicular(Vec3 v) {
        Vec3 n = v.m_82541_();
        // Crossing with a near-parallel reference would give an almost-zero vector, so a steep
        // direction (|y| ≥ 0.9) switches from the up axis to the x axis.
        Vec3 ref = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return n.m_82537_(ref).m_82541_();
    }

    /** Straight particle line between two points, at least two particles long. */
    public static void drawLine(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to, int particles) {
        if (particle == null) return;
        // Clamped to two so a line always shows both endpoints even when the caller asks for 0 or
        // 1.
        SpellMakerUtil.spawnParticleLine(level, particle, from, to, Math.max(2, particles));
    }

    /** Damage every entity physically overlapping the segment from `from` to `to`, with visible particles along it. */
    public static void damageLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to,
                                  float damage, String damageType, ParticleOptions particle) {
        damageLine(level, caster, from, to, damage, damageType, particle, 0.3f);
    }

    /** Segment-overlap damage; `aabbInflation` widens the hit test around the segment. */
    public static void damageLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to,
                                  float damage, String damageType, ParticleOptions particle, float aabbInflation) {
        // About three particles per block of length, never fewer than three; a 10-block segment
        // gives 30 particles.
        int steps = Math.max(3, (int) (from.m_82554_(to) * 3));
        drawLine(level, particle, from, to, steps);
        // Hits come from a gathering step separate from the particles, so damage still lands when
        // the particle is null and nothing is drawn.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, aabbInflation)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, damageType, false, 0, 0);
        }
    }

    /** Pure point-in-radius AoE - no particle geometry at all, just distance math and a broad entity query. */
    public static void damagePoint(ServerLevel level, LivingEntity caster, Vec3 center, double radius,
                                   float damage, String damageType) {
        // The cube is only a broad query; corners lie outside the sphere and are filtered by the
        // exact distance test below.
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_())) {
            // Squared distance against squared radius avoids a square root; an entity exactly on
            // the radius is still hit.
            if (target.m_20238_(center) <= radius * radius) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, damageType, false, 0, 0);
            }
        }
    }

}
