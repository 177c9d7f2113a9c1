/*
 * Builds an irregular web of particle strands around the caster's mid-height: nodes are placed on
 * a distorted ring, each node damages living things within its own radius, and strands from each
 * node to three later nodes draw and damage along their length. Node positions depend only on the
 * index, radius and height, so the same settings always give the same shape. The first loop must
 * fill web completely before the second, which reads nodes ahead of the current one.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.ParticleGeometryUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DimensionalSpiderSpellTemplate implements SpellMakerTemplate {
    /**
     * With three strands per node this cap allows at most 144 damageLine calls per cast.
     */
    private static final int MAX_NODES = 48;

    @Override
    public String id() {
        return "dimensional_spider";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Dimensional Spider";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 6.0f, "Radius"),
                ParamDef.intParam("nodes", 12, "Nodes"),
                ParamDef.floatParam("height", 4.0f, "Vertical Distortion"),
                ParamDef.floatParam("damage", 6.0f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.7f, "Node Collision Thickness"),
                ParamDef.floatParam("webCollisionRadius", 0.3f, "Web Strand Collision Thickness")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:end_rod"));
        String school = v.getString("school", "irons_spellbooks:evocation");
        double radius = v.getFloat("radius", 6.0f);
        // Clamped to 3..48 nodes.
        int nodes = Math.min(MAX_NODES, Math.max(3, v.getInt("nodes", 12)));
        double height = v.getFloat("height", 4.0f);
        float damage = v.getFloat("damage", 6.0f);
        float webRadius = v.getFloat("webCollisionRadius", 0.3f);

        List<Vec3> web = new ArrayList<>();
        for (int node = 0; node < nodes; node++) {
            double angle = Math.PI * 2 * node / nodes;
            // The ring factor 0.65 + 0.35·sin(3.7·node) ranges from 0.3 to 1.0 of radius, e.g.
            // node 0 sits at 0.65 × radius.
            double ring = radius * (0.65 + 0.35 * Math.sin(node * 3.7));
            // Vertical offset is sin(2.31·node) times height, within ±height; node 0 is level with
            // the centre.
            Vec3 point = center.m_82520_(Math.cos(angle) * ring, Math.sin(node * 2.31) * height, Math.sin(angle) * ring);
            web.add(point);
            ParticleGeometryUtil.damagePoint(level, caster, point, v.getFloat("collisionRadius", 0.7f), damage, school);
        }
        for (int node = 0; node < nodes; node++) {
            Vec3 a = web.get(node);
            // Each node links to the nodes 2, 3 and 5 ahead, wrapping by modulo, e.g. node 10 of
            // 12 links to 0, 1 and 3; with 5 nodes, offset 5 wraps back to the node itself.
            int[] offsets = {2, 3, 5};
            for (int offset : offsets) {
                Vec3 b = web.get((node + offset) % nodes);
                ParticleGeometryUtil.damageLine(level, caster, a, b, damage, school, particle, webRadius);
            }
        }
    }
}
