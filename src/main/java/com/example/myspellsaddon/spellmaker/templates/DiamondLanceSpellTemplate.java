/*
 * Fires a particle-drawn lance along the caster's facing direction that pierces living entities on
 * its path, damaging each at most once, and stops at the first solid block or at maxRange. cast
 * measures the flight length once with a block raycast and then starts travelTick, which advances
 * the lance one segment per tick by rescheduling itself through DelayedTaskScheduler. The hitSet
 * is created in cast and shared by every tick of one flight, which is what limits damage to one
 * hit per entity. drawLance and orientedLanceVerts rebuild the wireframe each tick at the
 * segment's end, rotated about the travel axis.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DiamondLanceSpellTemplate implements SpellMakerTemplate {
    // Lance outline: 6 vertices, 12 edges — a square cross-section with a
    // tail (-z) and a tip (+z) vertex along the travel axis.
    private static final double[][] LANCE_VERTS = {
            {0.0, 0.0, -1.6},     // tail
            {-0.5, -0.5, 0.0},
            {0.5, -0.5, 0.0},
            {0.5, 0.5, 0.0},
            {-0.5, 0.5, 0.0},
            {0.0, 0.0, 1.6},      // tip
    };
    /**
     * Each pair indexes LANCE_VERTS, so every value must stay within 0..5; changing the vertex
     * list means updating these indices.
     */
    private static final int[][] LANCE_EDGES = {
            {1, 2}, {2, 3}, {3, 4}, {4, 1},   // diamond cross-section
            {0, 1}, {0, 2}, {0, 3}, {0, 4},   // tail fan
            {5, 1}, {5, 2}, {5, 3}, {5, 4},   // tip fan
    };

    @Override
    public String id() {
        return "diamond_lance";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "Diamond Lance";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:end_rod", "Lance Edge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("lanceScale", 1.0f, "Lance Size Scale"),
                ParamDef.floatParam("maxRange", 30.0f, "Max Travel Distance"),
                ParamDef.floatParam("travelSpeed", 1.5f, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("spinSpeed", 25.0f, "Drill Spin Speed Around Travel Axis (deg/tick)"),
                ParamDef.floatParam("damage", 8.0f, "Damage Per Entity (once per flight, piercing)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 dir = caster.m_20154_();
        float maxRange = v.getFloat("maxRange", 30.0f);
        // Raycast against block colliders only, ignoring fluids; entities play no part here, so
        // living targets never shorten the flight.
        HitResult hit = level.m_45547_(new ClipContext(
                origin, origin.m_82549_(dir.m_82490_(maxRange)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a block hit the flight length is the distance to the hit point, e.g. a wall 12 blocks
        // ahead with maxRange 30 gives 12; on a miss it is the full maxRange.
        double distance = hit.m_6662_() != HitResult.Type.MISS ? origin.m_82554_(hit.m_82450_()) : maxRange;
        // A new set per cast, so separate casts can each damage the same entity once.
        Set<LivingEntity> hitSet = new HashSet<>();
        travelTick(level, caster, v, origin, dir, distance, 0.0, hitSet);
    }

    private void travelTick(ServerLevel level, LivingEntity caster, ParamValues v,
                             Vec3 origin, Vec3 dir, double totalDistance, double travelled, Set<LivingEntity> hitSet) {
        // Stops once the caster dies or the lance has covered the whole distance; this check is
        // what ends the self-rescheduling chain.
        if (!caster.m_6084_() || travelled >= totalDistance) {
            return;
        }
        // Parameters are read again each tick instead of once in cast, so all of them come from
        // the same ParamValues captured by the rescheduled task.
        // The speed floor of 0.05 keeps every step moving forward, so the flight always ends.
        float travelSpeed = Math.max(0.05f, v.getFloat("travelSpeed", 1.5f));
        float lanceScale = v.getFloat("lanceScale", 1.0f);
        float damage = v.getFloat("damage", 8.0f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        boolean damageOverTime = v.getBoolean("damageOverTime", false);
        int dotDurationTicks = v.getInt("dotDurationTicks", 60);
        int dotTickInterval = v.getInt("dotTickInterval", 10);

        // Clamped to totalDistance so the last step ends exactly at the wall or range limit, e.g.
        // total 12 at speed 1.5 ends steps at 1.5, 3.0 ... 10.5, 12.0, eight ticks, and the ninth
        // call returns at the guard.
        double nextTravelled = Math.min(totalDistance, travelled + travelSpeed);
        Vec3 segStart = origin.m_82549_(dir.m_82490_(travelled));
        Vec3 segEnd = origin.m_82549_(dir.m_82490_(nextTravelled));
        // Only the stretch swept this tick is tested, from the previous end to the new end, so
        // consecutive segments cover the path without gaps.
        for (LivingEntity living : SpellMakerUtil.gatherAlongLine(level, segStart, segEnd, caster)) {
            // Set.add returns false for an entity already in the set, so an entity found again on
            // a later tick is not damaged twice.
            if (hitSet.add(living)) {
                SpellMakerUtil.applyDamage(level, caster, caster, living, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
        }

        // The spin angle is nextTravelled times spinSpeed, so rotation follows distance covered,
        // e.g. 3.0 blocks at 25 gives 75 degrees.
        drawLance(level, v, segEnd, dir, (float) nextTravelled, lanceScale);

        // Reschedules itself one tick later; the recursion ends through the guard at the top.
        DelayedTaskScheduler.schedule(
                () -> travelTick(level, caster, v, origin, dir, totalDistance, nextTravelled, hitSet), 1);
    }

    private void drawLance(ServerLevel level, ParamValues v, Vec3 tip, Vec3 dir, float travelled, float lanceScale) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("edgeParticle", "minecraft:end_rod"));
        // With no resolvable edge particle nothing is drawn, but travel and damage go on.
        if (particle == null) {
            return;
        }
        float spinSpeed = v.getFloat("spinSpeed", 25.0f);
        // Vertices come back as offsets from the lance origin and are added to the segment end, so
        // the tip vertex lies 1.6 times lanceScale beyond it along the direction.
        Vec3[] verts = orientedLanceVerts(dir, travelled * spinSpeed, lanceScale);
        for (int[] edge : LANCE_EDGES) {
            // Each of the twelve edges is drawn as a separate line with a count of 4 handed to
            // spawnParticleLine.
            SpellMakerUtil.spawnParticleLine(level, particle,
                    tip.m_82549_(verts[edge[0]]), tip.m_82549_(verts[edge[1]]), 4);
        }
    }

    private Vec3[] orientedLanceVerts(Vec3 dir, float spinAngleDeg, float lanceScale) {
        // A near-zero direction falls back to +z so normalising never divides by zero.
        Vec3 forward = dir.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        // The helper axis must not be parallel to forward or the cross product collapses; world up
        // is used unless forward is almost vertical (|y| at least 0.99), then world x.
        Vec3 arbitrary = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = forward.m_82537_(arbitrary).m_82541_();
        // up is perpendicular to both right and forward, giving an orthonormal frame in which
        // local z maps onto the travel direction.
        Vec3 up = right.m_82537_(forward).m_82541_();
        double rad = Math.toRadians(spinAngleDeg);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        Vec3[] verts = new Vec3[LANCE_VERTS.length];
        for (int i = 0; i < LANCE_VERTS.length; i++) {
            double lx = LANCE_VERTS[i][0] * lanceScale;
            double ly = LANCE_VERTS[i][1] * lanceScale;
            double lz = LANCE_VERTS[i][2] * lanceScale;
            // 2D rotation of local x and y about the local z axis, so the tail and tip at x=y=0
            // stay on the axis while the square spins; at 90 degrees the vertex (0.5, -0.5)
            // becomes (0.5, 0.5).
            double sx = lx * c - ly * s;
            double sy = lx * s + ly * c;
            // Maps local coordinates onto the world frame: sx along right, sy along up, lz along
            // forward.
            verts[i] = right.m_82490_(sx).m_82549_(up.m_82490_(sy)).m_82549_(forward.m_82490_(lz));
        }
        return verts;
    }
}
