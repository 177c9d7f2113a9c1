package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared maths for the spinning wireframe templates: turning a shape's unit vertices into world
 * points, drawing its edges in particles, and finding which living entities an edge touches.
 */
final class WireframeSpellUtil {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private WireframeSpellUtil() {}

    /** The eight corners of a cube with half-size 1. */
    static final double[][] CUBE_VERTS = {
            {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
            {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}};

    /** The twelve edges of {@link #CUBE_VERTS}. */
    static final int[][] CUBE_EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    /**
     * Rotates {@code v} by roll (about Z), then pitch (about X), then yaw (about Y); angles in
     * radians.
     */
    static Vec3 rotate(Vec3 v, double yaw, double pitch, double roll) {
        // The order is roll, then pitch, then yaw. Swapping the order gives a different
        // orientation for the same angles.
        double cr = Math.cos(roll), sr = Math.sin(roll);
        double x = v.f_82479_ * cr - v.f_82480_ * sr;
        double y = v.f_82479_ * sr + v.f_82480_ * cr;
        double z = v.f_82481_;
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double y2 = y * cp - z * sp;
        double z2 = y * sp + z * cp;
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        // Yaw about Y. For example, yaw π/2 turns (1, 0, 0) into (0, 0, -1).
        return new Vec3(x * cy + z2 * sy, y2, -x * sy + z2 * cy);
    }

    /** World points of a unit shape scaled by {@code scale}, rotated, and moved to {@code center}. */
    static Vec3[] place(double[][] verts, Vec3 center, double scale, double yaw, double pitch, double roll) {
        Vec3[] out = new Vec3[verts.length];
        for (int i = 0; i < verts.length; i++) {
            // Scaling happens in local space and the centre is added last, so the shape turns
            // about its own centre.
            Vec3 local = new Vec3(verts[i][0] * scale, verts[i][1] * scale, verts[i][2] * scale);
            out[i] = center.m_82549_(rotate(local, yaw, pitch, roll));
        }
        return out;
    }

    /** Every pair of vertices exactly {@code length} apart (within a small tolerance). */
    static int[][] edgesOfLength(double[][] verts, double length) {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < verts.length; i++) {
            for (int j = i + 1; j < verts.length; j++) {
                double dx = verts[i][0] - verts[j][0];
                double dy = verts[i][1] - verts[j][1];
                double dz = verts[i][2] - verts[j][2];
                // Each pair is tested once (j > i), using an absolute tolerance of 0.001.
                // CUBE_VERTS with length 2 gives the 12 cube edges.
                if (Math.abs(Math.sqrt(dx * dx + dy * dy + dz * dz) - length) < 1e-3) out.add(new int[]{i, j});
            }
        }
        return out.toArray(new int[0][]);
    }

    /** The same vertices scaled so each lies at distance 1 from the origin. */
    static double[][] toUnitRadius(double[][] verts) {
        // A vertex at the origin has length 0, which gives NaN coordinates.
        double[][] out = new double[verts.length][];
        for (int i = 0; i < verts.length; i++) {
            double len = Math.sqrt(verts[i][0] * verts[i][0] + verts[i][1] * verts[i][1] + verts[i][2] * verts[i][2]);
            out[i] = new double[]{verts[i][0] / len, verts[i][1] / len, verts[i][2] / len};
        }
        return out;
    }


    /** Draws every edge as a particle line; a null particle draws nothing. */
    static void drawEdges(ServerLevel level, ParticleOptions particle, Vec3[] pts, int[][] edges, int pointsPerEdge) {
        // A null particle draws nothing.
        if (particle == null) return;
        for (int[] e : edges) {
            SpellMakerUtil.spawnParticleLine(level, particle, pts[e[0]], pts[e[1]], pointsPerEdge);
        }
    }

    /** Distance from {@code p} to the nearest point of segment a-b. */
    static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double lengthSq = ab.m_82556_();
        // A segment shorter than about 0.001 is treated as a point, which avoids dividing by a
        // near-zero length.
        if (lengthSq < 1e-6) return p.m_82554_(a);
        // t is the projection fraction along a-b, held to 0..1, so points beyond either end
        // measure to that endpoint.
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / lengthSq, 0.0, 1.0);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /** Living entities (never the caster) within {@code radius} of {@code center}, by box then distance. */
    static List<LivingEntity> near(ServerLevel level, LivingEntity caster, Vec3 center, double radius) {
        // The cube box is a coarse first filter. The distance check below trims it to a sphere.
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, e -> e != caster && e.m_6084_())) {
            // An entity counts only if its body middle is in range, not any part of it.
            if (middle(e).m_82554_(center) <= radius) out.add(e);
        }
        return out;
    }

    /** The point half-way up an entity's body, where edge contact is measured. */
    static Vec3 middle(LivingEntity e) {
        return e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
    }

    /**
     * Living entities whose body middle lies within {@code thickness} of any edge. {@code reach} is
     * the shape's largest distance from {@code center}, bounding the search.
     */
    static List<LivingEntity> touchingEdges(ServerLevel level, LivingEntity caster, Vec3 center, double reach,
                                            Vec3[] pts, int[][] edges, double thickness) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : near(level, caster, center, reach + thickness + 1.0)) {
            Vec3 mid = middle(e);
            for (int[] edge : edges) {
                if (distanceToSegment(mid, pts[edge[0]], pts[edge[1]]) <= thickness) {
                    out.add(e);
                    // break keeps each entity in the list at most once, even when it is near
                    // several edges.
                    break;
                }
            }
        }
        return out;
    }

    /**
     * {@code count} points on a circle of {@code radius} around {@code center}, in the plane
     * spanned by the unit vectors {@code u} and {@code w}, starting at angle {@code phase}.
     */
    static Vec3[] circle(Vec3 center, Vec3 u, Vec3 w, double radius, int count, double phase) {
        Vec3[] out = new Vec3[count];
        for (int i = 0; i < count; i++) {
            // Points are spaced evenly around the circle. A count of 0 gives an empty array.
            double a = phase + Math.PI * 2 * i / count;
            out[i] = center.m_82549_(u.m_82490_(Math.cos(a) * radius)).m_82549_(w.m_82490_(Math.sin(a) * radius));
        }
        return out;
    }

    /**
     * Draws a closed ring through {@code pts}. With {@code dashed} only every other segment is
     * drawn, which lets a ring turning in its own plane be seen to turn.
     */
    static void drawRing(ServerLevel level, ParticleOptions particle, Vec3[] pts, int pointsPerSegment, boolean dashed) {
        if (particle == null) return;
        for (int i = 0; i < pts.length; i += dashed ? 2 : 1) {
            // The modulo joins the last point back to point 0, closing the ring.
            SpellMakerUtil.spawnParticleLine(level, particle, pts[i], pts[(i + 1) % pts.length], pointsPerSegment);
        }
    }

    /** Distance from {@code p} to a circle given by its centre, unit normal and radius. */
    static double distanceToCircle(Vec3 p, Vec3 center, Vec3 normal, double radius) {
        Vec3 rel = p.m_82546_(center);
        // h is the signed height off the circle's plane, so the normal must be unit length.
        double h = rel.m_82526_(normal);
        Vec3 inPlane = rel.m_82546_(normal.m_82490_(h));
        double radial = inPlane.m_82553_() - radius;
        // For a point at the centre and radius 2, the result is 2.
        return Math.sqrt(radial * radial + h * h);
    }

    /** A unit vector perpendicular to the unit vector {@code n}. */
    static Vec3 perpendicular(Vec3 n) {
        // Switching the helper when n is nearly vertical stops the cross product from shrinking
        // toward zero before it is normalised.
        Vec3 helper = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return n.m_82537_(helper).m_82541_();
    }

    /**
     * True when {@code target} was last hit at least {@code cooldown} ticks ago (or never); a true
     * answer records {@code tick} as its new hit time.
     */
    static boolean readyToHit(Map<UUID, Integer> hitTimes, LivingEntity target, int tick, int cooldown) {
        Integer last = hitTimes.get(target.m_20148_());
        // For example, last hit at 10 with cooldown 10: tick 19 is refused and tick 20 is allowed.
        // With a cooldown of 0 the call never refuses.
        if (last != null && tick - last < cooldown) return false;
        // Only an allowed hit records a time, so refused attempts do not push the cooldown back.
        hitTimes.put(target.m_20148_(), tick);
        return true;
    }

    /** Damages each of {@code targets} that is off its per-entity cooldown. */
    static void hitAll(ServerLevel level, LivingEntity caster, ParamValues p, List<LivingEntity> targets,
                       Map<UUID, Integer> hitTimes, int tick, int cooldown, float damage, String school) {
        for (LivingEntity target : targets) {
            if (readyToHit(hitTimes, target, tick, cooldown)) {
                // The caster is passed for both attacker arguments.
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            }
        }
    }
}
