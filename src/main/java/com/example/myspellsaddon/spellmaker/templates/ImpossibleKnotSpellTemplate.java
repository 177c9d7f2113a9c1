/*
 * Damages along a set of knotted particle strands centred on the caster, all traced in a single
 * cast call with no lingering state. Each strand is a closed-form curve sampled at 64 points, and
 * damageLine joins consecutive points, drawing the particle segment and applying damage at the
 * given thickness. The strands share one shape and are spread apart by an angular offset, while a
 * twist that grows along each strand gives the knotted look.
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

/**
 * Impossible Knot. Traces several rotated, knot-shaped strands around the caster in the chosen
 * particle; anything along a strand takes damage.
 */
public class ImpossibleKnotSpellTemplate implements SpellMakerTemplate {
    /**
     * Limits the per-cast work to 48 strands × 64 segments, which is at most 3072 damageLine
     * calls.
     */
    private static final int MAX_STRANDS = 48; // upper bound on the strand count

    @Override public String id() { return "impossible_knot"; }
    @Override public String displayName() { return "Impossible Knot"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchant", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 4.5f, "Radius"),
                ParamDef.intParam("strands", 6, "Strands"),
                ParamDef.floatParam("rotation", 3.0f, "Dimensional Rotation"),
                ParamDef.floatParam("damage", 9f, "Damage"),
                ParamDef.floatParam("collisionRadius", 1.0f, "Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 c = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.5D, 0.0D);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:enchant"));
        String school = v.getString("school", "irons_spellbooks:evocation");
        double radius = v.getFloat("radius", 4.5f);
        // The strand count is clamped to 2..48, and the default of 6 gives an offset step of 2π/6
        // ≈ 1.05 rad between strands.
        int strands = Math.min(MAX_STRANDS, Math.max(2, v.getInt("strands", 6)));
        double rotation = v.getFloat("rotation", 3.0f);
        float damage = v.getFloat("damage", 9f);
        float col = v.getFloat("collisionRadius", 1.0f);

        for (int strand = 0; strand < strands; strand++) {
            double offset = strand * Math.PI * 2.0D / strands;
            // Each strand starts from the centre, so its first segment is a spoke from c out to
            // the curve.
            Vec3 last = c;
            int segs = 64;
            for (int i = 1; i <= segs; i++) {
                double f = i / (double) segs;
                // θ sweeps 4π over the strand, so the horizontal sin/cos circle is traced twice
                // while the height term sin(2θ)·0.7·radius rises and falls four times.
                double theta = f * Math.PI * 4.0D + offset;
                Vec3 p = new Vec3(Math.sin(theta) * radius, Math.sin(theta * 2.0D) * radius * 0.7D, Math.cos(theta) * radius);
                // The twist angle grows with f, from rotation/64 at the first point to the full
                // rotation value at the last, so the strand bends progressively. The next rotation
                // by offset then turns each strand as a whole, keeping the strands apart.
                p = ParticleGeometryUtil.rotateAroundAxis(p, new Vec3(1.0D, 1.0D, 0.3D), f * rotation);
                p = ParticleGeometryUtil.rotateAroundAxis(p, new Vec3(0.2D, 0.4D, 1.0D), offset);
                Vec3 point = c.m_82549_(p);
                ParticleGeometryUtil.damageLine(level, caster, last, point, damage, school, particle, col);
                last = point;
            }
        }
    }
}
