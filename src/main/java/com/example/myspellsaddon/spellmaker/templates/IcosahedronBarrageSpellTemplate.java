/*
 * Places a spinning icosahedron of particle edges above a chosen ground point and runs tick once
 * per scheduled tick until the duration ends or the caster check fails. Each tick places the
 * unit-radius vertices at the current rotation, draws the edges between them, and on volley ticks
 * fires from every vertex. Each vertex picks its own nearest enemy, so beams stack on a lone enemy
 * or spread across a crowd. EDGES and VERTS are computed once and shared by all casts.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Icosahedron Barrage — a rotating icosahedron crystal hovers at the aimed spot. Every volley, each
 * of its twelve points fires a beam at the enemy nearest to that point, so a lone enemy takes up
 * to twelve beams and a crowd is spread across.
 */
public class IcosahedronBarrageSpellTemplate implements SpellMakerTemplate {

    /**
     * PHI is the golden ratio. The cyclic permutations of (0, ±1, ±PHI) are the standard twelve
     * vertices of a regular icosahedron.
     */
    private static final double PHI = (1 + Math.sqrt(5)) / 2;
    private static final double[][] RAW = {
            {0, 1, PHI}, {0, 1, -PHI}, {0, -1, PHI}, {0, -1, -PHI},
            {1, PHI, 0}, {1, -PHI, 0}, {-1, PHI, 0}, {-1, -PHI, 0},
            {PHI, 0, 1}, {PHI, 0, -1}, {-PHI, 0, 1}, {-PHI, 0, -1}};
    /** With these coordinates every edge is 2 long; 30 edges in all. */
    private static final int[][] EDGES = WireframeSpellUtil.edgesOfLength(RAW, 2.0);
    /**
     * EDGES is derived from RAW before any scaling, so the length-2 test matches these
     * coordinates. VERTS is what place receives every tick.
     */
    private static final double[][] VERTS = WireframeSpellUtil.toUnitRadius(RAW);

    @Override public String id() { return "icosahedron_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Icosahedron Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:end_rod", "Crystal Edge Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("crystalRadius", 1.6f, "Crystal Radius"),
                ParamDef.floatParam("hoverHeight", 3f, "Hover Height"),
                ParamDef.floatParam("spinSpeed", 4f, "Spin Speed (deg/tick)"),
                ParamDef.floatParam("beamRange", 14f, "Beam Range From Each Point"),
                ParamDef.floatParam("beamDamage", 2f, "Damage Per Beam"),
                ParamDef.intParam("volleyIntervalTicks", 20, "Ticks Between Volleys"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The centre is fixed at cast: the ground point raised by hoverHeight, with a floor of
        // 0.5.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f))
                .m_82520_(0, Math.max(0.5f, p.getFloat("hoverHeight", 3f)), 0);
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 120)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, int elapsed, int duration) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        double radius = Math.max(0.3f, p.getFloat("crystalRadius", 1.6f));
        // Both rotation angles passed to place grow with elapsed, the second at half the rate. For
        // example, elapsed 45 at 4 deg/tick gives 180° and 90°.
        double a = Math.toRadians(elapsed * p.getFloat("spinSpeed", 4f));
        Vec3[] pts = WireframeSpellUtil.place(VERTS, center, radius, a, a * 0.5, 0.2);
        ParticleOptions edge = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:end_rod"));
        WireframeSpellUtil.drawEdges(level, edge, pts, EDGES, 3);
        // Volleys fall on elapsed 0 and every interval after it, using this tick's vertex
        // positions so beams leave the drawn points. The defaults give 6 volleys in 120 ticks.
        if (elapsed % Math.max(1, p.getInt("volleyIntervalTicks", 20)) == 0) volley(level, caster, p, pts);
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, duration), 1);
    }

    private void volley(ServerLevel level, LivingEntity caster, ParamValues p, Vec3[] pts) {
        float beamRange = Math.max(1f, p.getFloat("beamRange", 14f));
        float damage = p.getFloat("beamDamage", 2f);
        String school = p.getString("school", "irons_spellbooks:lightning");
        ParticleOptions beam = SpellMakerUtil.resolveParticle(p.getResourceLocation("beamParticle", "minecraft:electric_spark"));
        boolean fired = false;
        for (Vec3 point : pts) {
            // Each point searches on its own within beamRange, so one enemy can be the target of
            // all twelve points.
            LivingEntity target = nearestEnemy(level, caster, point, beamRange);
            if (target == null) continue;
            fired = true;
            Vec3 aim = WireframeSpellUtil.middle(target);
            // The particle count follows the beam length in blocks, with a minimum of 4.
            if (beam != null) SpellMakerUtil.spawnParticleLine(level, beam, point, aim, (int) Math.max(4, point.m_82554_(aim)));
            // Each beam is its own hit, so the hurt cooldown is cleared to let all twelve land.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
        }
        // The sound plays once per volley, only if at least one beam fired, and at the first
        // vertex's position.
        if (fired) SpellMakerUtil.playSoundId(level, pts[0], "minecraft:block.amethyst_block.resonate", 1.0f, 1.5f);
    }

    /**
     * Compares squared distances to each enemy's middle. A tie keeps the earlier entity, and null
     * is returned when no enemy is in range.
     */
    private static LivingEntity nearestEnemy(ServerLevel level, LivingEntity caster, Vec3 from, double range) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, from, range)) {
            double d = WireframeSpellUtil.middle(e).m_82557_(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }
}
