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
 * Dodecahedron Prison — a densely drawn, slowly turning dodecahedron cage drops around the aimed
 * spot. Enemies inside when it forms are its prisoners: whenever one strays towards the walls it
 * is pushed back in, and every pulse each prisoner still inside takes damage.
 */
public class DodecahedronPrisonSpellTemplate implements SpellMakerTemplate {

    /**
     * Static fields initialise in source order. PHI is not a compile-time constant, so it must
     * stay above RAW, or raw() would read 0.0.
     */
    private static final double PHI = (1 + Math.sqrt(5)) / 2;
    private static final double[][] RAW = raw();
    /** With these coordinates every edge is 2/phi long; 30 edges in all. */
    private static final int[][] EDGES = WireframeSpellUtil.edgesOfLength(RAW, 2 / PHI);
    /**
     * Edges are matched on the raw coordinates, where the edge length is known. Only the vertices
     * are rescaled to unit radius.
     */
    private static final double[][] VERTS = WireframeSpellUtil.toUnitRadius(RAW);

    @Override public String id() { return "dodecahedron_prison"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Dodecahedron Prison"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:witch", "Cage Edge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("radius", 3.5f, "Cage Radius"),
                ParamDef.intParam("edgeDensity", 8, "Particles Per Edge"),
                ParamDef.floatParam("spinSpeed", 2f, "Spin Speed (deg/tick)"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.floatParam("pulseDamage", 2.5f, "Damage Per Pulse To Prisoners"),
                ParamDef.intParam("damageIntervalTicks", 20, "Damage Pulse Interval (ticks)"),
                ParamDef.floatParam("pushBack", 0.4f, "Push Back Strength At the Walls")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The radius is at least one block.
        float radius = Math.max(1f, p.getFloat("radius", 3.5f));
        // The centre sits at 60% of the radius so the lower faces sink into the floor, leaving no
        // gap to crawl out under.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, radius * 0.6, 0);
        // Prisoners are fixed when the cage forms. They are copied into a mutable list so dead
        // ones can be dropped each tick.
        List<LivingEntity> prisoners = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, center, radius));
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.iron_door.close", 1.0f, 0.6f);
        tick(level, caster, p, center, prisoners, 0, Math.max(1, p.getInt("durationTicks", 160)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      List<LivingEntity> prisoners, int elapsed, int duration) {
        // The cage vanishes when the caster dies or the duration runs out.
        if (!caster.m_6084_() || elapsed >= duration) return;
        double radius = Math.max(1f, p.getFloat("radius", 3.5f));
        double a = Math.toRadians(elapsed * p.getFloat("spinSpeed", 2f));
        Vec3[] pts = WireframeSpellUtil.place(VERTS, center, radius, a, 0.3, 0.0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("edgeParticle", "minecraft:witch"));
        // Dense edges are drawn every other tick to keep the particle count manageable.
        if (elapsed % 2 == 0) WireframeSpellUtil.drawEdges(level, particle, pts, EDGES, Math.max(2, p.getInt("edgeDensity", 8)));

        // Dead prisoners are dropped before pushing and damage.
        prisoners.removeIf(e -> !e.m_6084_());
        // The walls stand at the inscribed sphere of the dodecahedron, about 80% of its corner
        // radius; a prisoner whose feet pass that is pushed back toward the middle.
        double wall = radius * 0.79;
        double push = Math.max(0f, p.getFloat("pushBack", 0.4f));
        for (LivingEntity e : prisoners) {
            Vec3 flatOut = new Vec3(e.m_20185_() - center.f_82479_, 0, e.m_20189_() - center.f_82481_);
            // The push starts half a block inside the wall; with radius 3.5 the wall is about 2.77
            // and pushing begins past about 2.27. The length check avoids normalising a near-zero
            // vector for a prisoner at the centre.
            if (flatOut.m_82553_() > wall - 0.5 && flatOut.m_82556_() > 1.0e-4) {
                // The push replaces horizontal motion with a fixed inward speed of pushBack, and
                // caps upward speed at 0.1. It applies to any prisoner past the threshold, however
                // far out.
                Vec3 in = flatOut.m_82541_().m_82490_(-push);
                e.m_20334_(in.f_82479_, Math.min(e.m_20184_().f_82480_, 0.1), in.f_82481_);
                e.f_19864_ = true;
            }
        }
        // The interval is at least 1. Elapsed starts at 0, so prisoners take damage on the tick
        // the cage forms.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 20)) == 0) {
            float damage = p.getFloat("pulseDamage", 2.5f);
            String school = p.getString("school", "irons_spellbooks:blood");
            for (LivingEntity e : prisoners) {
                // Only prisoners within radius + 1 of the centre are damaged. One that got farther
                // out is still pushed but not hurt.
                if (e.m_20182_().m_82554_(center) <= radius + 1.0) {
                    SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
                }
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, prisoners, elapsed + 1, duration), 1);
    }

    /**
     * These are the 8 cube corners (±1, ±1, ±1) plus 12 points from cyclic shifts of (0, ±1/phi,
     * ±phi), 20 vertices in all.
     */
    private static double[][] raw() {
        List<double[]> v = new ArrayList<>();
        for (int x = -1; x <= 1; x += 2) {
            for (int y = -1; y <= 1; y += 2) {
                for (int z = -1; z <= 1; z += 2) v.add(new double[]{x, y, z});
            }
        }
        for (int s1 = -1; s1 <= 1; s1 += 2) {
            for (int s2 = -1; s2 <= 1; s2 += 2) {
                v.add(new double[]{0, s1 / PHI, s2 * PHI});
                v.add(new double[]{s1 / PHI, s2 * PHI, 0});
                v.add(new double[]{s1 * PHI, 0, s2 / PHI});
            }
        }
        return v.toArray(new double[0][]);
    }
}
