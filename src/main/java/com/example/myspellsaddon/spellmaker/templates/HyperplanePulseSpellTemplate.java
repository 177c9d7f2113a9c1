/*
 * Draws a set of damaging circles of the same radius around the caster's mid-height, each in a
 * plane tilted differently. For each ring, cast derives a plane normal from its tilt, builds two
 * unit vectors in that plane, and splits the circle into 24 chords. Each chord goes to
 * ParticleGeometryUtil.damageLine, which draws it and damages entities within collisionRadius.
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

/** Rings of damaging lines around the caster, each lying in a differently tilted plane. */
public class HyperplanePulseSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the rings parameter; together with the 24 segments per ring it limits the
     * number of damageLine calls.
     */
    private static final int MAX_RINGS = 64;

    @Override public String id() { return "hyperplane_pulse"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Hyperplane Pulse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("radius", 6, "Radius"), ParamDef.intParam("rings", 8, "Plane Rings"),
                ParamDef.floatParam("damage", 9, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Ring Collision Thickness")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        float radius = p.getFloat("radius", 6);
        // Clamped to the range 2 to 64. Eight rings give 8 × 24 = 192 segments.
        int rings = Math.min(MAX_RINGS, Math.max(2, p.getInt("rings", 8)));
        float damage = p.getFloat("damage", 9);
        float collisionRadius = p.getFloat("collisionRadius", 0.3f);
        String school = p.getString("school", "irons_spellbooks:ender");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:portal"));
        for (int ring = 0; ring < rings; ring++) {
            // The tilts cover 0 up to, but not including, pi; with 8 rings they are 22.5 degrees
            // apart.
            double tilt = Math.PI * ring / rings;
            // Each ring gets its own tilted plane normal.
            Vec3 normal = new Vec3(Math.cos(tilt), Math.sin(tilt), Math.sin(tilt * 2.0)).m_82541_();
            Vec3 helper = normal.m_82537_(new Vec3(0, 1, 0));
            // For a vertical normal, such as the pi/2 ring, the cross product with world-up is
            // zero, so the world X axis is used instead.
            if (helper.m_82556_() < 0.01) helper = normal.m_82537_(new Vec3(1, 0, 0));
            Vec3 u = helper.m_82541_();
            // u and v are unit vectors at right angles inside the ring's plane, so cos·u + sin·v
            // traces a circle.
            Vec3 v = normal.m_82537_(u).m_82541_();
            int segments = 24;
            for (int i = 0; i < segments; i++) {
                // Neighbouring points 15 degrees apart, scaled by radius, form each chord.
                double a1 = Math.PI * 2.0 * i / segments, a2 = Math.PI * 2.0 * (i + 1) / segments;
                ParticleGeometryUtil.damageLine(level, caster, center.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius)), center.m_82549_(u.m_82490_(Math.cos(a2) * radius)).m_82549_(v.m_82490_(Math.sin(a2) * radius)), damage, school, particle, collisionRadius);
            }
        }
    }
}
