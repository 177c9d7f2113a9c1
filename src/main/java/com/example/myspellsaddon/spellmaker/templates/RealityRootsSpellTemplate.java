/*
 * Draws roots of particles spreading outward from just above the caster's feet, each with its own
 * random reach and curl, then damages everything within aoeRadius of that point in one call. Each
 * root is a parametric path that BranchingParticleUtil.drawPath samples, and the level's random
 * source gives every root a new phase and length on each cast.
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

public class RealityRootsSpellTemplate implements SpellMakerTemplate {
    /* Upper cap for the root count. */
    private static final int MAX_ROOTS = 48;

    @Override public String id() { return "reality_roots"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Reality Roots"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("radius", 8.0F, "Radius"), ParamDef.intParam("roots", 14, "Root Count"), ParamDef.floatParam("vertical", 4.0F, "Vertical Reach"), ParamDef.floatParam("damage", 10.0F, "Damage"), ParamDef.floatParam("aoeRadius", 8.0F, "AoE Radius")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, 0.1, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:sculk_soul"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double radius = values.getFloat("radius", 8.0F);
        // Roots are clamped to 1..48, so a single root is allowed; radius and vertical are used
        // unclamped.
        int roots = Math.min(MAX_ROOTS, Math.max(1, values.getInt("roots", 14)));
        double vertical = values.getFloat("vertical", 4.0F);
        for (int root = 0; root < roots; root++) {
            final double rootAngle = (Math.PI * 2.0 * root / roots);
            // Each root gets its own random phase in [0, 2π) and a reach of 65% to just under 120%
            // of radius, 5.2 to 9.6 blocks at radius 8.
            final double phase = level.f_46441_.m_188500_() * Math.PI * 2.0;
            final double reach = radius * (0.65 + level.f_46441_.m_188500_() * 0.55);
            BranchingParticleUtil.drawPath(level, particle, t -> {
                // As t grows the root heads straight out along its angle to reach, while curl
                // swings it sideways at right angles by up to 1.4 blocks scaled by t, so the tip
                // wanders most.
                double dist = reach * t;
                double curl = Math.sin(t * Math.PI * 2.5 + phase) * 1.4 * t;
                // The root dips by min(1.5, 2t), bottoming at -1.5 from t = 0.75, and rises by a
                // sine hump of 0.45 times vertical; at t = 0.5 with vertical 4 that gives -1.0 +
                // 1.8 = 0.8 above the center.
                return center.m_82520_(Math.cos(rootAngle) * dist + Math.cos(rootAngle + Math.PI / 2.0) * curl, -Math.min(1.5, t * 2.0)
                + Math.sin(t * Math.PI) * vertical * 0.45, Math.sin(rootAngle) * dist + Math.sin(rootAngle + Math.PI / 2.0) * curl);
            }, 24);
        }
        // Damage comes from one area call around the center and does not depend on how far any
        // root reached.
        BranchingParticleUtil.damageArea(level, caster, center, values.getFloat("aoeRadius", 8.0F), values.getFloat("damage", 10.0F), school);
    }
}
