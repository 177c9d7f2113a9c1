/*
 * Draws a star outline around a ground point near the caster's aim, shrinking and spinning it, and
 * damages entities it sweeps over. cast picks the centre and starts tick, which reschedules itself
 * one tick later through DelayedTaskScheduler until the collapse ends. Each tick rebuilds the
 * outline from the elapsed count alone, then hands that outline forward as the next tick's
 * previous one. The hit set is created once in cast and shared by every tick, which is what limits
 * damage to one hit per entity per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.phys.Vec3;

/**
 * Collapsing Star — a large flat star outline appears around the aimed spot, spins and shrinks to
 * its centre within a few ticks. Every entity an edge sweeps past on the way in is hit, each only
 * once per cast.
 */
public class CollapsingStarSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "collapsing_star"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Collapsing Star"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:firework", "Star Edge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.intParam("starPoints", 6, "Star Points"),
                ParamDef.floatParam("startRadius", 8f, "Starting Radius"),
                ParamDef.intParam("collapseTicks", 12, "Ticks To Collapse"),
                ParamDef.floatParam("spinSpeed", 15f, "Spin Speed (deg/tick)"),
                ParamDef.floatParam("edgeThickness", 0.8f, "Edge Collision Thickness"),
                ParamDef.floatParam("damage", 7f, "Damage (once per entity)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The collapse centre is the point from enemyGroundPoint, offset by (0, 1.0, 0).
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, 1.0, 0);
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.deactivate", 1.0f, 1.6f);
        // collapseTicks is clamped to at least 1 because tick divides by it; previous starts null
        // so the first tick tests only the outline itself.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("collapseTicks", 12)), null, new HashSet<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, int elapsed,
                      int collapseTicks, Vec3[] previous, Set<LivingEntity> hit) {
        if (!caster.m_6084_()) return;
        // Star points are clamped to 3..12 and reread every tick; indexing previous[i] below
        // relies on the value staying the same for the whole cast.
        int points = Math.max(3, Math.min(12, p.getInt("starPoints", 6)));
        // Radius falls linearly to zero: with startRadius 8 and 12 collapse ticks, tick 6 gives 8
        // × 0.5 = 4 and tick 12 gives 0, so the last check is against a point at the centre.
        double radius = Math.max(0.5f, p.getFloat("startRadius", 8f)) * (1.0 - (double) elapsed / collapseTicks);
        double spin = Math.toRadians(elapsed * p.getFloat("spinSpeed", 15f));
        // Neighbouring vertices are 180/points degrees apart (30 for 6 points); even indices sit
        // at the full radius and odd ones at 45% of it, alternating outer and inner.
        Vec3[] star = new Vec3[points * 2];
        for (int i = 0; i < star.length; i++) {
            double a = spin + Math.PI * i / points;
            double r = i % 2 == 0 ? radius : radius * 0.45;
            star[i] = center.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:firework"));
        WireframeSpellUtil.drawRing(level, particle, star, 4, false);

        // The star moves a long way per tick, so besides the current outline the paths its outer
        // points swept since the last tick also count as touched.
        double thickness = Math.max(0.05f, p.getFloat("edgeThickness", 0.8f));
        float damage = p.getFloat("damage", 7f);
        String school = p.getString("school", "irons_spellbooks:holy");
        // After the first tick the search uses last tick's outer radius, measured from
        // previous[0], an outer vertex; since the star shrinks, that is the larger value and still
        // covers what the sweep crossed.
        double reach = previous == null ? radius : previous[0].m_82554_(center);
        for (LivingEntity e : WireframeSpellUtil.near(level, caster, center, reach + thickness + 1.0)) {
            if (hit.contains(e)) continue;
            Vec3 mid = WireframeSpellUtil.middle(e);
            // Height is ignored beyond the body: the flat star sweeps the entity's whole column.
            Vec3 flat = new Vec3(mid.f_82479_, center.f_82480_, mid.f_82481_);
            boolean touched = false;
            // Each i tests the outline edge from vertex i to the next (wrapping to 0) and, after
            // the first tick, the straight path vertex i moved along since last tick; the loop
            // stops at the first touch.
            for (int i = 0; i < star.length && !touched; i++) {
                touched = WireframeSpellUtil.distanceToSegment(flat, star[i], star[(i + 1) % star.length]) <= thickness
                        || (previous != null && WireframeSpellUtil.distanceToSegment(flat, previous[i], star[i]) <= thickness);
            }
            // A flat touch still needs the entity's middle to be vertically within half of
            // e.m_20206_() plus thickness plus one block of the star's plane.
            if (touched && Math.abs(mid.f_82480_ - center.f_82480_) <= e.m_20206_() * 0.5 + thickness + 1.0) {
                hit.add(e);
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
            }
        }
        // Ticks 0 through collapseTicks all run, so there are collapseTicks + 1 checks.
        if (elapsed >= collapseTicks) return;
        // The current outline becomes the next tick's previous, and the same hit set is carried
        // along.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, collapseTicks, star, hit), 1);
    }
}
