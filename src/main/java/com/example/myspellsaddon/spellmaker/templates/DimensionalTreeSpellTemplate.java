/*
 * Grows a forking particle tree from just above the caster's feet, then deals one area hit around
 * its base. cast clamps the main branch count and fork depth and launches each main branch at an
 * even compass angle with a random upward tilt. grow draws a branch as a bent curve through
 * BranchingParticleUtil.drawPath, then recurses into several shorter forks from the branch tip
 * until depth reaches maxDepth. The caster and damage go only to damageArea, which runs after
 * every branch is drawn.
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

public class DimensionalTreeSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps main branches at 24. Because each fork level multiplies the number of drawn branches,
     * these caps bound the work one cast does.
     */
    private static final int MAX_BRANCHES = 24;
    /**
     * Caps fork depth at 5.
     */
    private static final int MAX_FORK_DEPTH = 5;

    @Override
    public String id() {
        return "dimensional_tree";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Dimensional Tree";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 7.0f, "Radius"),
                ParamDef.floatParam("height", 5.0f, "Height"),
                ParamDef.intParam("branches", 12, "Main Branches"),
                ParamDef.intParam("forkDepth", 3, "Fork Depth"),
                ParamDef.floatParam("damage", 9.0f, "Damage"),
                ParamDef.floatParam("aoeRadius", 7.0f, "AoE Radius")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        Vec3 base = caster.m_20182_().m_82520_(0, 0.15, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:end_rod"));
        String school = params.getString("school", "irons_spellbooks:evocation");
        // radius becomes the main branch length and height becomes its bend amount, passed to grow
        // as length and spread.
        double radius = params.getFloat("radius", 7.0f);
        double height = params.getFloat("height", 5.0f);
        int branches = Math.min(MAX_BRANCHES, Math.max(1, params.getInt("branches", 12)));
        // Clamped to 0..5; a depth of 0 draws only the main branches.
        int forkDepth = Math.min(MAX_FORK_DEPTH, Math.max(0, params.getInt("forkDepth", 3)));
        float damage = params.getFloat("damage", 9.0f);

        for (int i = 0; i < branches; i++) {
            double angle = Math.PI * 2.0 * i / branches;
            // The random vertical component, added to 0.15 and scaled by 0.55, tilts each main
            // branch upward by a different amount.
            Vec3 direction = new Vec3(Math.cos(angle), 0.15 + level.f_46441_.m_188500_() * 0.55, Math.sin(angle)).m_82541_();
            // Main branches start at depth 0.
            grow(level, caster, params, base, direction, radius, height, forkDepth, 0, particle);
        }

        // aoeRadius is read only here. The hit is centered on the tree base, not spread along the
        // branches.
        BranchingParticleUtil.damageArea(level, caster, base, params.getFloat("aoeRadius", 7.0f), damage, school);
    }

    /**
     * Draws one branch, then recurses into its forks. Each level scales length by 0.58 and spread
     * by 0.72; for example a length of 7 becomes 4.06, then 2.35, then 1.37.
     */
    private void grow(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin, Vec3 direction,
                      double length, double spread, int maxDepth, int depth, ParticleOptions particle) {
        Vec3 side = BranchingParticleUtil.perpendicular(direction);
        Vec3 up = new Vec3(0, 1, 0);
        // A random phase per branch gives each branch a different wiggle. It is reused below in
        // forkOrigin, so both expressions must keep the same constants.
        double phase = level.f_46441_.m_188500_() * 20.0;
        BranchingParticleUtil.drawPath(level, particle, t -> {
            // Both bends vanish at t=0 and t=1 and peak mid-branch, so a branch leaves its origin
            // straight and its end sits on the straight line plus only the small vertical wiggle.
            double bendSide = Math.sin(t * Math.PI) * length * 0.55;
            double bendUp = Math.sin(t * Math.PI) * spread * 0.25 + Math.sin(t * 9.0 + phase) * length * 0.1;
            return origin.m_82549_(direction.m_82490_(length * t))
                    .m_82549_(side.m_82490_(bendSide))
                    .m_82549_(up.m_82490_(bendUp));
        }, 18);

        // The check comes after drawing, so branches at the deepest level are still drawn; they
        // just don't fork.
        if (depth >= maxDepth) {
            return;
        }

        // Forks start at the drawn tip, matching the curve's end point at t=1.
        Vec3 forkOrigin = origin.m_82549_(direction.m_82490_(length)).m_82549_(up.m_82490_(Math.sin(9.0 + phase) * length * 0.1));
        // Two forks plus a random extra count from the level's random source.
        int forks = 2 + level.f_46441_.m_188503_(2);
        for (int i = 0; i < forks; i++) {
            // Forks spread evenly around the branch axis, each shifted by a random jitter scaled
            // by 0.8.
            double angle = Math.PI * 2.0 * i / forks + level.f_46441_.m_188500_() * 0.8;
            // Each child tilts the parent direction sideways by cos·0.65 and upward by sin·0.45.
            Vec3 child = direction.m_82549_(side.m_82490_(Math.cos(angle) * 0.65)).m_82549_(up.m_82490_(Math.sin(angle) * 0.45)).m_82541_();
            grow(level, caster, params, forkOrigin, child, length * 0.58, spread * 0.72, maxDepth, depth + 1, particle);
        }
    }
}
