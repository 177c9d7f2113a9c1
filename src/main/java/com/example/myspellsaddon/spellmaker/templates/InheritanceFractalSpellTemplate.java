/*
 * Defines a fractal spell that grows random straight branches out from the caster's mid-height,
 * damaging every living entity a branch crosses. cast creates a shared budget of 2000 segments and
 * calls bloom, which starts branchCount root branches in random directions. grow draws and damages
 * one segment. It then either starts a new bloom at the first entity struck or, if nothing was
 * struck, recurses into tilted child branches from its end. The recursion is depth-first, and
 * every segment takes one unit from the shared budget, so the budget bounds the whole cast,
 * inherited blooms included.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class InheritanceFractalSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_SEGMENTS = 2000;

    @Override public String id() { return "inheritance_fractal"; }
    @Override public TemplateCategory category() { return TemplateCategory.FRACTALS; }
    @Override public String displayName() { return "Inheritance Fractal"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Branch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("branchCount", 4, "Root Branches Per Bloom"),
                ParamDef.floatParam("branchLength", 4f, "Branch Length (constant — no falloff)"),
                ParamDef.floatParam("branchDamage", 10f, "Branch Damage (constant — no falloff)"),
                ParamDef.intParam("maxDepth", 3, "Max Fork Generations Per Bloom (no inheritance if unhit)"),
                ParamDef.intParam("branchesPerFork", 2, "Child Branches Per Fork (only for branches that DON'T hit)"),
                ParamDef.floatParam("forkSpreadDegrees", 50f, "Max Angle a Child Deviates From Its Parent"),
                ParamDef.intParam("maxInheritanceDepth", 3, "Max Times a Hit Can Trigger Another Full Bloom"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 rootOrigin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // A one-element array lets every recursive call decrement the same counter.
        int[] segmentBudget = new int[]{MAX_SEGMENTS};
        bloom(level, caster, v, rootOrigin, 0, level.f_46441_, segmentBudget);
    }

    /** Recursive entry point for one full bloom — either the root cast or a hit-triggered inheritance. */
    private void bloom(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin, int inheritDepth, RandomSource random, int[] segmentBudget) {
        // With the defaults, a bloom that hits nothing draws at most 4 * (1 + 2 + 4) = 28
        // segments, since forkDepth runs from 1 to maxDepth.
        int branches = Math.max(1, v.getInt("branchCount", 4));
        float branchLength = v.getFloat("branchLength", 4f);
        float branchDamage = v.getFloat("branchDamage", 10f);
        int maxDepth = Math.max(1, v.getInt("maxDepth", 3));
        // The budget is checked before each root branch. Because growth is depth-first, earlier
        // branches and their inherited blooms can use it all, leaving later branches undrawn.
        for (int i = 0; i < branches && segmentBudget[0] > 0; i++) {
            Vec3 direction = randomSphereDirection(random);
            grow(level, caster, v, origin, direction, branchLength, branchDamage, 1, maxDepth, inheritDepth, random, segmentBudget);
        }
    }

    /**
     * One branch segment. Damages every LivingEntity along the segment; if anything is hit,
     * no further forking happens from this branch, and instead a full new bloom starts from
     * the first struck entity, up to maxInheritanceDepth. If it misses, it forks into
     * branchesPerFork children, up to maxDepth generations deep, with each child's direction
     * deviating from the parent up to forkSpreadDegrees.
     */
    private void grow(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 from, Vec3 direction, float length, float damage,
                      int forkDepth, int maxForkDepth, int inheritDepth, RandomSource random, int[] segmentBudget) {
        if (segmentBudget[0] <= 0) return;
        // The unit is spent before drawing or hit checks, so a segment counts even when it hits
        // nothing.
        segmentBudget[0]--;

        Vec3 to = from.m_82549_(direction.m_82490_(length));
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        if (particle != null) {
            // About four particles are drawn per block of length, with at least 3, so a 4-block
            // branch gets 16.
            int points = Math.max(3, (int) (from.m_82554_(to) * 4));
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, points);
        }

        List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, from, to, caster);
        // Every entity on the segment takes damage, but only the first in the returned list seeds
        // an inherited bloom.
        LivingEntity strike = hits.isEmpty() ? null : hits.get(0);
        for (LivingEntity target : hits) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }

        int maxInheritDepth = Math.max(0, v.getInt("maxInheritanceDepth", 3));
        if (strike != null) {
            // A hit always stops forking from this branch. A new bloom at the struck entity's
            // mid-height starts only while inheritDepth is below maxInheritanceDepth and budget
            // remains, so with maxInheritanceDepth 0 hits never spread.
            if (inheritDepth < maxInheritDepth && segmentBudget[0] > 0) {
                Vec3 nextOrigin = strike.m_20182_().m_82520_(0, strike.m_20206_() * 0.5, 0);
                bloom(level, caster, v, nextOrigin, inheritDepth + 1, random, segmentBudget);
            }
            return;
        }

        // forkDepth starts at 1, so with maxDepth 1 root branches never fork.
        if (forkDepth >= maxForkDepth) return;
        int forks = Math.max(1, v.getInt("branchesPerFork", 2));
        float spread = v.getFloat("forkSpreadDegrees", 50f);
        for (int i = 0; i < forks && segmentBudget[0] > 0; i++) {
            // Children keep the parent's length and damage and grow from the parent's end point.
            Vec3 childDirection = deviateDirection(direction, spread, random);
            grow(level, caster, v, to, childDirection, length, damage, forkDepth + 1, maxForkDepth, inheritDepth, random, segmentBudget);
        }
    }

    /**
     * Picks z uniformly in [-1, 1] and an angle uniformly around the circle. Scaling by r = sqrt(1
     * - z^2) puts the point on the unit sphere with uniform spread over its surface, so every
     * direction has length 1.
     */
    private Vec3 randomSphereDirection(RandomSource random) {
        double z = random.m_188500_() * 2.0 - 1.0;
        double theta = random.m_188500_() * Math.PI * 2;
        double r = Math.sqrt(1 - z * z);
        return new Vec3(r * Math.cos(theta), z, r * Math.sin(theta));
    }

    /**
     * Tilts `direction` by a random angle up to spreadDegrees toward a random direction
     * in the plane perpendicular to it.
     */
    private Vec3 deviateDirection(Vec3 direction, float spreadDegrees, RandomSource random) {
        double tilt = Math.toRadians(random.m_188501_() * spreadDegrees);
        double planeAngle = random.m_188501_() * Math.PI * 2;

        // Build an orthonormal basis (u, w) spanning the plane perpendicular to `direction`.
        Vec3 reference = Math.abs(direction.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = direction.m_82537_(reference).m_82541_();
        Vec3 w = direction.m_82537_(u).m_82541_();

        Vec3 tiltDir = u.m_82490_(Math.cos(planeAngle)).m_82549_(w.m_82490_(Math.sin(planeAngle)));
        // With u and w unit length and perpendicular to a unit direction, cos(tilt) times
        // direction plus sin(tilt) times tiltDir lies exactly tilt away from direction. The
        // normalisation absorbs rounding.
        Vec3 result = direction.m_82490_(Math.cos(tilt)).m_82549_(tiltDir.m_82490_(Math.sin(tilt)));
        return result.m_82541_();
    }
}
