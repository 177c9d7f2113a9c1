/*
 * Draws a spiral of particle curves from the caster's mid-height and then applies one area hit
 * around the same point. Each branch starts at an evenly spaced angle and follows a curve whose
 * distance grows with the parameter t, whose angle is bent by a sine scaled by fold, and whose
 * height swings up and down. The branches are only visual; damage comes once from damageArea,
 * whatever the branch count.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/** Curved 4D-like branches spiralling out from the caster, followed by an area hit. */
public class HyperbranchSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the branches parameter, which keeps the number of drawn paths per cast
     * limited.
     */
    private static final int MAX_BRANCHES = 48;

    @Override public String id() { return "hyperbranch"; }
    @Override public TemplateCategory category() { return TemplateCategory.FRACTALS; }
    @Override public String displayName() { return "Hyperbranch"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 7, "Radius"), ParamDef.intParam("branches", 10, "Branches"),
                ParamDef.floatParam("fold", 2.8f, "Dimensional Fold"), ParamDef.floatParam("damage", 11, "Damage"),
                ParamDef.floatParam("aoeRadius", 7, "AoE Radius")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:reverse_portal"));
        String school = p.getString("school", "irons_spellbooks:evocation");
        double radius = p.getFloat("radius", 7);
        // Clamped to the range 1 to 48.
        int branches = Math.min(MAX_BRANCHES, Math.max(1, p.getInt("branches", 10)));
        double fold = p.getFloat("fold", 2.8f);
        for (int branch = 0; branch < branches; branch++) {
            // Evenly spaced start angles; 10 branches sit 36 degrees apart.
            double angle = Math.PI * 2.0 * branch / branches;
            BranchingParticleUtil.drawPath(level, particle, t -> {
                // The angle turns 5 radians per unit of t, and the distance grows as radius times
                // t.
                double a = angle + t * 5.0;
                double r = radius * t;
                // fold sets how many half-waves the sine makes over t; at 2.8 it makes 1.4 full
                // cycles per unit of t, each swinging the angle by up to pi.
                double q = a + Math.sin(t * Math.PI * fold) * Math.PI;
                // The height swings with the angle, up to 0.45 times radius; radius 7 gives plus
                // or minus 3.15 blocks.
                return center.m_82520_(Math.cos(q) * r, Math.sin(a * 2.3) * radius * 0.45, Math.sin(q) * r);
            }, 36);
        }
        // Single damage pass at the caster's mid-height, separate from the particle radius.
        BranchingParticleUtil.damageArea(level, caster, center, p.getFloat("aoeRadius", 7), p.getFloat("damage", 11), school);
    }
}
