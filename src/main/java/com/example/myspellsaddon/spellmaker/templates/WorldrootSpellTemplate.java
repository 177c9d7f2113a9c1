/*
 * Draws a radial burst of branching particle roots around the caster and then deals a single area
 * hit. cast spaces the main roots evenly by angle, and root draws one wavy path and recurses into
 * three shorter forks until the fork depth is reached. Damage comes only from
 * BranchingParticleUtil.damageArea, centred on the caster with aoeRadius, whatever the roots
 * cover.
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

public class WorldrootSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper limits on the root count and fork depth, which bound how many paths the recursion
     * draws.
     */
    private static final int MAX_ROOTS = 24;
    private static final int MAX_FORK_DEPTH = 4;

    @Override public String id() { return "worldroot"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Worldroot"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 12.0F, "Radius"),
                ParamDef.intParam("roots", 18, "World Roots"),
                ParamDef.intParam("forkDepth", 2, "Fork Depth"),
                ParamDef.floatParam("height", 7.0F, "Height"),
                ParamDef.floatParam("damage", 14.0F, "Damage"),
                ParamDef.floatParam("aoeRadius", 12.0F, "AoE Radius")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        Vec3 center = caster.m_20182_().m_82520_(0.0, 0.25, 0.0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:spore_blossom_air"));
        String school = params.getString("school", "irons_spellbooks:evocation");
        double radius = params.getFloat("radius", 12.0F);
        // The count is clamped to 1..24 and the depth to 0..4. Each main root draws 1 + 3 + … +
        // 3^depth paths, so the default 18 roots at depth 2 draw 18 × 13 = 234 paths, and 24 roots
        // at depth 4 draw 24 × 121 = 2904.
        int roots = Math.min(MAX_ROOTS, Math.max(1, params.getInt("roots", 18)));
        int forkDepth = Math.min(MAX_FORK_DEPTH, Math.max(0, params.getInt("forkDepth", 2)));
        for (int i = 0; i < roots; i++) {
            // Angles are evenly spaced (18 roots gives 20° apart), while each length is the radius
            // times a random factor in [0.7, 1.3).
            double angle = i * Math.PI * 2.0 / roots;
            root(level, center, angle, radius * (0.7 + level.f_46441_.m_188500_() * 0.6), 0,
                    forkDepth, params.getFloat("height", 7.0F), particle);
        }
        BranchingParticleUtil.damageArea(level, caster, center,
                params.getFloat("aoeRadius", 12.0F), params.getFloat("damage", 14.0F), school);
    }

    private void root(ServerLevel level, Vec3 from, double angle, double length, int branch,
                      int maxBranches, double height, ParticleOptions particle) {
        Vec3 perp = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
        double phase = level.f_46441_.m_188500_() * 50.0;
        // The path rises in a sine arch that peaks near 0.45 × height halfway along and ends 1.5
        // below its start at t = 1. A sideways wiggle along perp grows with t, and phase
        // randomizes that wiggle for each path.
        BranchingParticleUtil.drawPath(level, particle, t -> {
            double radialDistance = length * t;
            double wiggle = Math.sin(t * 5.0 + phase) * 2.2 * t;
            return from.m_82520_(Math.cos(angle) * radialDistance + perp.f_82479_ * wiggle,
                    Math.sin(t * Math.PI) * height * 0.45 - t * 1.5,
                    Math.sin(angle) * radialDistance + perp.f_82481_ * wiggle);
        }, 26);
        if (branch >= maxBranches) {
            return;
        }
        // Forks start from the straight-line end of the root, without the wiggle, 1.5 below this
        // root's origin.
        Vec3 tip = from.m_82520_(Math.cos(angle) * length, -1.5, Math.sin(angle) * length);
        for (int i = 0; i < 3; i++) {
            // Three forks branch at -0.65, 0 and +0.65 radians from the parent, each jittered by
            // up to ±0.25, and take 0.45 of the parent's length and 0.65 of its height.
            root(level, tip, angle + (i - 1) * 0.65 + (level.f_46441_.m_188500_() - 0.5) * 0.5,
                    length * 0.45, branch + 1, maxBranches, height * 0.65, particle);
        }
    }
}
