/*
 * Draws a tumbling cube outline that shrinks linearly to zero around a ground point, then fires
 * damaging particle lasers outward from its centre, one per cube edge. tick reschedules itself
 * once per tick and recomputes size and rotation from elapsed; when elapsed reaches shrinkTicks it
 * calls burst instead of drawing, passing that tick's rotation angle. burst rebuilds the cube at
 * unit size with the same angle ratios and aims each laser through an edge midpoint, so the lasers
 * follow the cube's final orientation.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fragmentation Cube — a cube at the aimed spot tumbles while it shrinks to nothing; the moment it
 * closes, twelve lasers burst outward, one per edge, each aimed from the centre through the middle
 * of its edge as the cube last stood. Every entity along a laser is hit.
 */
public class FragmentationCubeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "fragmentation_cube"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Fragmentation Cube"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:flame", "Cube Edge Particle"),
                ParamDef.particleParam("laserParticle", "minecraft:end_rod", "Laser Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("startSize", 3f, "Starting Half-Size"),
                ParamDef.intParam("shrinkTicks", 40, "Ticks Until It Closes"),
                ParamDef.floatParam("tumbleSpeed", 9f, "Tumble Speed (deg/tick)"),
                ParamDef.floatParam("laserLength", 14f, "Laser Length"),
                ParamDef.floatParam("laserThickness", 0.5f, "Laser Thickness"),
                ParamDef.floatParam("laserDamage", 7f, "Damage Per Laser")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float start = Math.max(0.5f, p.getFloat("startSize", 3f));
        // The centre is raised above the ground point by the starting half-size.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, start, 0);
        // shrinkTicks is at least 1 since tick divides by it.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("shrinkTicks", 40)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, int elapsed, int shrinkTicks) {
        if (!caster.m_6084_()) return;
        // The angle is computed before the burst check, so burst gets the angle for elapsed =
        // shrinkTicks, one step past the last drawn frame.
        double a = Math.toRadians(elapsed * p.getFloat("tumbleSpeed", 9f));
        // Calls 0 to shrinkTicks − 1 draw the cube; the call at shrinkTicks fires the burst and
        // ends the chain.
        if (elapsed >= shrinkTicks) {
            burst(level, caster, p, center, a);
            return;
        }
        // Linear shrink: half the size at half the time.
        double size = Math.max(0.5f, p.getFloat("startSize", 3f)) * (1.0 - (double) elapsed / shrinkTicks);
        // The ratios 1, 0.8 and 0.5 must match those in burst for the lasers to line up with the
        // drawn cube.
        Vec3[] pts = WireframeSpellUtil.place(WireframeSpellUtil.CUBE_VERTS, center, size, a, a * 0.8, a * 0.5);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:flame"));
        WireframeSpellUtil.drawEdges(level, particle, pts, WireframeSpellUtil.CUBE_EDGES, 4);
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, shrinkTicks), 1);
    }

    private void burst(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, double a) {
        // The unit cube's edge midpoints give the twelve directions, turned as the cube was.
        Vec3[] unit = WireframeSpellUtil.place(WireframeSpellUtil.CUBE_VERTS, Vec3.f_82478_, 1.0, a, a * 0.8, a * 0.5);
        // Length is floored at 1 block and thickness at 0.05.
        double length = Math.max(1f, p.getFloat("laserLength", 14f));
        double thickness = Math.max(0.05f, p.getFloat("laserThickness", 0.5f));
        float damage = p.getFloat("laserDamage", 7f);
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions laser = SpellMakerUtil.resolveParticle(p.getResourceLocation("laserParticle", "minecraft:end_rod"));
        SpellParticles.send(level, ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.generic.explode", 1.0f, 1.4f);
        for (int[] e : WireframeSpellUtil.CUBE_EDGES) {
            // Adding an edge's two corner vectors gives twice its midpoint; normalising turns that
            // into a unit direction from the centre.
            Vec3 dir = unit[e[0]].m_82549_(unit[e[1]]).m_82541_();
            Vec3 end = center.m_82549_(dir.m_82490_(length));
            // One particle per block of length, at least 4: a 14-block laser gets 14.
            if (laser != null) SpellMakerUtil.spawnParticleLine(level, laser, center, end, (int) Math.max(4, length));
            // Each laser gathers its own targets with no shared set, so an entity crossed by two
            // lasers is passed to applyDamage twice.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, center, end, caster, thickness)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            }
        }
    }
}
