/*
 * Builds a mythic spell that draws a burst of spiralling, recursively forking particle branches
 * around a point one block above the caster's m_20182_, then deals a single area hit there.
 * params() lists the tunable values plus the shared spell-only ones. cast() reads and clamps them,
 * then launches one top-level branch per evenly spaced angle. collapseBranch() draws a path and
 * recurses until its depth reaches zero. Damage comes only from the damageArea call at the end of
 * cast(), not from the branches.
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

public class GenesisCollapseSpellTemplate implements SpellMakerTemplate {
    /**
     * These caps bound the recursion. Each top branch draws 2^(depth+1) − 1 paths, so 24 branches
     * at depth 6 give 24 × 127 = 3048 drawPath calls, while the defaults 18 and 3 give 18 × 15 =
     * 270.
     */
    private static final int MAX_BRANCHES = 24;
    private static final int MAX_FORK_DEPTH = 6;

    public String id() {
        return "genesis_collapse";
    }

    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    public String displayName() {
        return "Genesis Collapse";
    }

    public List<ParamDef> params() {
        final List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:reverse_portal", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 9.0F, "Radius"),
                ParamDef.intParam("branches", 18, "Branches"),
                ParamDef.intParam("forkDepth", 3, "Fork Depth"),
                ParamDef.floatParam("chaos", 2.4F, "Chaos"),
                ParamDef.floatParam("damage", 12.0F, "Branch Damage"),
                ParamDef.floatParam("collapseDamage", 28.0F, "Collapse Damage"),
                ParamDef.floatParam("aoeRadius", 9.0F, "AoE Radius")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    public void cast(final ServerLevel level, final LivingEntity caster, final ParamValues params) {
        // When a bound-spell override applies, it replaces the whole effect and nothing below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params))
            return;
        final Vec3 origin = caster.m_20182_().m_82520_(0D, 1D, 0D);
        final ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:reverse_portal"));
        final String school = params.getString("school", "irons_spellbooks:evocation");
        final double radius = params.getFloat("radius", 9.0F);
        // Branches are clamped to 1..24 and fork depth to 0..6; the lower bound of 1 also keeps
        // the division by branches below from dividing by zero.
        final int branches = Math.min(MAX_BRANCHES, Math.max(1, params.getInt("branches", 18)));
        final int forkDepth = Math.min(MAX_FORK_DEPTH, Math.max(0, params.getInt("forkDepth", 3)));
        final double chaos = params.getFloat("chaos", 2.4F);
        for (int i = 0; i < branches; i++) {
            // Start angles are spaced 2π / branches apart, about 0.349 rad (20°) for the default
            // 18.
            collapseBranch(level, origin, (Math.PI * 2D) * i / branches, radius, forkDepth, chaos, particle);
        }
        // The spark cloud spans half the spell radius while the damage uses its own aoeRadius, so
        // the visual and damage areas can differ.
        BranchingParticleUtil.drawSparkCloud(level, particle, origin, radius * 0.5D, 260, level.f_46441_);
        BranchingParticleUtil.damageArea(level, caster, origin, params.getFloat("aoeRadius", 9.0F),
                params.getFloat("collapseDamage", 28.0F), school);
    }

    // Draws one spiralling branch, then recursively forks two smaller branches from its tip.
    private void collapseBranch(final ServerLevel level, final Vec3 origin,
            final double angle,
            final double radius,
            final int depth,
            final double chaos,
            final ParticleOptions particle) {
        final Vec3 flat = new Vec3(-Math.sin(angle), 0D, Math.cos(angle));
        // seed is drawn once per branch and shared by the path lambda and the fork point, so both
        // use the same random phase.
        final double seed = level.f_46441_.m_188500_() * 100D;
        BranchingParticleUtil.drawPath(level, particle, t -> {
            // At t = 0 the point is origin because r is zero. At t = 1 the horizontal distance is
            // the full radius, since taper returns to 1 there; at t = 0.5 taper dips to 0.65.
            // Height swings by up to 0.45 × radius, ±4.05 for radius 9.
            final double twist = angle + t * 5.5D + Math.sin(t * 10D + seed) * chaos;
            final double r = radius * t;
            final double taper = 1D - 0.35D * Math.sin(t * Math.PI);
            return origin.m_82520_(Math.cos(twist) * r * taper, Math.sin(t * Math.PI * 3D + seed) * radius * 0.45D,
                    Math.sin(twist) * r * taper);
        }, 38);
        if (depth <= 0)
            return;
        // The fork point lies radius away along the branch's start angle, at a seed-dependent
        // height of at most 0.3 × radius.
        final Vec3 fork = origin.m_82520_(Math.cos(angle) * radius, Math.sin(seed) * radius * 0.3D,
                Math.sin(angle) * radius);
        for (int side = 0; side < 2; side++) {
            // Each child turns about ±0.9 rad plus up to ±0.35 rad of jitter. Radius shrinks by
            // 0.52 and chaos by 0.72 per level, so at default depth 3 radius goes 9 → 4.68 → 2.43
            // → 1.27 and chaos goes 2.4 → 1.728 → 1.244 → 0.896.
            collapseBranch(level, fork, angle + (side == 0 ? -0.9D : 0.9D) + Math.sin(seed + side) * 0.35D,
                    radius * 0.52D, depth - 1, chaos * 0.72D, particle);
        }
    }
}
