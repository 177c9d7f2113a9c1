/*
 * Runs a spinning octahedron of particle edges, with a spike drawn outward from each corner, and
 * damages living entities that touch it. The cast method picks a raised centre point and starts
 * tick, which reschedules itself one tick later with elapsed plus one until the duration runs out
 * or the caster check fails. Each tick places the corners and the tips using the same angles, so
 * corners[i] and tips[i] always belong to the same VERTS entry. Every damageIntervalTicks,
 * hitCheck sorts nearby targets into tip hits and edge hits. One hitTimes map is shared by every
 * tick of a single cast and is handed to readyToHit.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Octahedron Spike — a spinning octahedron with a spike jutting out of each of its six corners.
 * A target at a spike tip takes the tip damage; one only touching an edge or spike shaft takes the
 * lower edge damage. Each target is hit at most once per cooldown.
 */
public class OctahedronSpikeSpellTemplate implements SpellMakerTemplate {

    /**
     * Six points at unit distance on the plus and minus x, y and z axes, so the size parameter is
     * exactly the distance from the centre to a corner.
     */
    private static final double[][] VERTS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /**
     * Twelve index pairs into VERTS, each joining two vertices on different axes; opposite
     * vertices (0 with 1, 2 with 3, 4 with 5) are never joined, which leaves the octahedron's
     * outline.
     */
    private static final int[][] EDGES = {
            {0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 2}, {1, 3}, {1, 4}, {1, 5},
            {2, 4}, {4, 3}, {3, 5}, {5, 2}};

    @Override public String id() { return "octahedron_spike"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Octahedron Spike"; }

    @Override
    public List<ParamDef> params() {
        // The defaults here match the fallback values passed to getFloat and getInt in cast, tick
        // and hitCheck, so a change to one should be made to the other.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:electric_spark", "Edge Particle"),
                ParamDef.particleParam("spikeParticle", "minecraft:crit", "Spike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("size", 2.5f, "Gem Radius (centre to corner)"),
                ParamDef.floatParam("spikeLength", 1.5f, "Spike Length Beyond Each Corner"),
                ParamDef.floatParam("spinSpeed", 6f, "Spin Speed (deg/tick)"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks)"),
                ParamDef.floatParam("edgeThickness", 0.45f, "Edge Collision Thickness"),
                ParamDef.floatParam("tipRadius", 0.8f, "Spike Tip Hit Radius"),
                ParamDef.floatParam("edgeDamage", 3f, "Edge Damage"),
                ParamDef.floatParam("tipDamage", 8f, "Spike Tip Damage"),
                ParamDef.intParam("damageIntervalTicks", 3, "Contact Check Interval (ticks)"),
                ParamDef.intParam("hitCooldownTicks", 15, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The same clamps are repeated in tick, so size is never below 0.5 and spike is never
        // negative in either place.
        float size = Math.max(0.5f, p.getFloat("size", 2.5f));
        float spike = Math.max(0f, p.getFloat("spikeLength", 1.5f));
        // Raised so the lowest spike tip just clears the ground at the start.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, size + spike * 0.5, 0);
        // The duration is at least 1, so at least one tick always draws. Each cast gets a fresh
        // hit map, so cooldowns never carry over between casts.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 120)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      int elapsed, int duration, Map<UUID, Integer> hitTimes) {
        // With the default 120 ticks, frames run for elapsed 0 through 119. A failed m_6084_ check
        // on the caster ends the chain for good.
        if (!caster.m_6084_() || elapsed >= duration) return;
        float size = Math.max(0.5f, p.getFloat("size", 2.5f));
        float spike = Math.max(0f, p.getFloat("spikeLength", 1.5f));
        // At 6 degrees per tick, elapsed 30 gives 180 degrees, which is pi radians, and the second
        // axis is then at 72 degrees.
        double angle = Math.toRadians(elapsed * p.getFloat("spinSpeed", 6f));
        // Spins about the vertical while rocking on a slower second axis.
        Vec3[] corners = WireframeSpellUtil.place(VERTS, center, size, angle, angle * 0.4, 0.0);
        Vec3[] tips = WireframeSpellUtil.place(VERTS, center, size + spike, angle, angle * 0.4, 0.0);

        ParticleOptions edgeParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:electric_spark"));
        ParticleOptions spikeParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("spikeParticle", "minecraft:crit"));
        WireframeSpellUtil.drawEdges(level, edgeParticle, corners, EDGES, 5);
        // When spike is 0 each tip sits on its corner, so the shaft lines are skipped.
        if (spikeParticle != null && spike > 0) {
            for (int i = 0; i < corners.length; i++) SpellMakerUtil.spawnParticleLine(level, spikeParticle, corners[i], tips[i], 4);
        }

        // With an interval of 3, contact is checked at elapsed 0, 3, 6 and so on; zero or negative
        // intervals become 1.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 3)) == 0) {
            // Because every VERTS entry has length 1, size + spike is how far a tip lies from the
            // centre.
            hitCheck(level, caster, p, center, corners, tips, size + spike, elapsed, hitTimes);
        }
        // Each frame is queued on the scheduler rather than called directly, so the chain does not
        // deepen the call stack.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, duration, hitTimes), 1);
    }

    private void hitCheck(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, Vec3[] corners,
                          Vec3[] tips, double reach, int elapsed, Map<UUID, Integer> hitTimes) {
        double thickness = Math.max(0.05f, p.getFloat("edgeThickness", 0.45f));
        double tipRadius = Math.max(0.05f, p.getFloat("tipRadius", 0.8f));
        int cooldown = Math.max(0, p.getInt("hitCooldownTicks", 15));
        String school = p.getString("school", "irons_spellbooks:lightning");
        // The search radius covers the farthest tip plus the larger contact margin and one more
        // block; with the defaults that is 2.5 + 1.5 + 0.8 + 1 = 5.8.
        for (LivingEntity target : WireframeSpellUtil.near(level, caster, center, reach + Math.max(thickness, tipRadius) + 1.0)) {
            Vec3 mid = WireframeSpellUtil.middle(target);
            boolean atTip = false;
            for (Vec3 tip : tips) {
                if (mid.m_82554_(tip) <= tipRadius) { atTip = true; break; }
            }
            // A tip hit counts as contact on its own, so the edge tests below are skipped for it.
            boolean onEdge = atTip;
            for (int[] e : EDGES) {
                if (onEdge) break;
                onEdge = WireframeSpellUtil.distanceToSegment(mid, corners[e[0]], corners[e[1]]) <= thickness;
            }
            // These are the six spike shafts, each running from a corner out to its matching tip.
            for (int i = 0; i < corners.length && !onEdge; i++) {
                onEdge = WireframeSpellUtil.distanceToSegment(mid, corners[i], tips[i]) <= thickness;
            }
            // Only targets that are touching reach readyToHit, which is given this cast's
            // hitTimes, the current elapsed tick and the cooldown.
            if (!onEdge || !WireframeSpellUtil.readyToHit(hitTimes, target, elapsed, cooldown)) continue;
            // A tip hit replaces the edge hit rather than adding to it.
            float damage = atTip ? p.getFloat("tipDamage", 8f) : p.getFloat("edgeDamage", 3f);
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
        }
    }
}
