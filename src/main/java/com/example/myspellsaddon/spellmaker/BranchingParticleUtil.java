package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime helpers for growth/branching-style particle spells: they draw a 3D curve as SHORT point-to-
 * point particle segments along a continuous parametric path, so the curve reads smoothly and can
 * twist/coil/rotate in 3D.
 */
public final class BranchingParticleUtil {

    /** A parametric point: t in [0,1] -> world position. */
    @FunctionalInterface
    public interface PointFunction {
        Vec3 point(double t);
    }

    private BranchingParticleUtil() {}

    /** Draw a curve as connected particle segments (smooth, free 3D path). Use this for rotating 3D branches. */
    public static void drawPath(ServerLevel level, ParticleOptions particle, PointFunction point, int steps) {
        if (particle == null) return;
        // At least two segments, so a zero or negative steps value still draws a curve.
        int n = Math.max(2, steps);
        // Prefer the shared beam; when it owns the draw, skip the particle segments.
        List<Vec3> pts = new ArrayList<>(n + 1);
        // Samples n + 1 points so that both t = 0 and t = 1 are included; with steps = 4 the curve
        // is sampled at t = 0, 0.25, 0.5, 0.75 and 1.
        for (int i = 0; i <= n; i++) pts.add(point.point(i / (double) n));
        if (BeamFx.path(level, pts)) return;
        // Turns beams off for the segment loop so that any path calls spawnParticleLine makes
        // cannot send a second beam for the same curve.
        BeamFx.withoutBeams(() -> {
        for (int i = 1; i < pts.size(); i++) {
            Vec3 from = pts.get(i - 1);
            Vec3 to = pts.get(i);
            // Density is about three particles per block, with at least two per segment.
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, Math.max(2, (int) (from.m_82554_(to) * 3.0)));
        }
        });
    }

    /**
     * Scatter a fuzzy spark cloud around a point, flattened vertically.
     */
    public static void drawSparkCloud(ServerLevel level, ParticleOptions particle, Vec3 center, double radius, int count, RandomSource random) {
        if (particle == null) return;
        for (int i = 0; i < count; i++) {
            // Offsets are Gaussian, so the radius acts as a spread rather than a hard bound.
            double x = (random.m_188583_()) * radius;
            double y = (random.m_188583_()) * radius * 0.65;
            double z = (random.m_188583_()) * radius;
            SpellParticles.send(level, particle, center.f_82479_ + x, center.f_82480_ + y, center.f_82481_ + z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Apply damage to every living entity (other than the source) within a radius of a point.
     */
    public static void damageArea(ServerLevel level, LivingEntity source, Vec3 center, double radius, float damage, String damageType) {
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        // The box is only a coarse filter; the distance check below trims its corners so the hit
        // area is a true sphere.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != source && e.m_6084_());
        double r2 = radius * radius;
        for (LivingEntity target : targets) {
            if (target.m_20238_(center) <= r2) {
                SpellMakerUtil.applyDamage(level, source, source, target, damage, damageType, false, 0, 0);
            }
        }
    }

    /** Any unit vector perpendicular to v — used to build an in-plane basis for rotating a profile into a 3D tube. */
    public static Vec3 perpendicular(Vec3 v) {
        Vec3 n = v.m_82541_();
        // Switches the reference axis when v is near vertical so the cross product does not
        // collapse toward zero.
        Vec3 ref = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return n.m_82537_(ref).m_82541_(); // v x ref, normalized
    }
}
