/*
 * Grows random branching trees of damaging segments from living entities around the caster. cast
 * collects entities other than the caster that pass the entity check and lie within searchRadius,
 * first with a box query and then a distance filter. For up to maxAfflicted of them, in query
 * order, it starts several root branches through the recursive grow. grow draws one segment,
 * damages entities along it, then forks into shorter, weaker children until maxDepth or the
 * minimum length stops it. A one-element int array is shared by every grow call in the cast as a
 * mutable budget, so all trees together draw at most MAX_SEGMENTS segments.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Fractal</b> template: finds living entities within range of the caster and grows a fractal
 * tree of damaging branches from each of them (each entity gets its own independent tree).
 *
 * <p>Within a single tree, each generation's {@code grow()} first spawns its branch, then damages
 * the entities along it, and only then recursively spawns the child branches.
 */
public class InverseBloomSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on the total number of line segments across all trees in one cast. */
    private static final int MAX_SEGMENTS = 2000;

    @Override public String id() { return "inverse_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.FRACTALS; }
    @Override public String displayName() { return "Inverse Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:witch", "Branch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("searchRadius", 12.0f, "Radius to Find Afflicted Enemies"),
                ParamDef.intParam("maxAfflicted", 8, "Max Enemies That Get Their Own Tree"),
                ParamDef.intParam("branchCountPerEnemy", 3, "Root Branches Per Enemy's Tree"),
                ParamDef.floatParam("initialLength", 2.0f, "Root Branch Length"),
                ParamDef.floatParam("initialDamage", 4.0f, "Root Branch Damage"),
                ParamDef.intParam("maxDepthPerEnemy", 2, "Max Fork Generations Per Enemy's Tree"),
                ParamDef.intParam("branchesPerFork", 2, "Child Branches Per Fork"),
                ParamDef.floatParam("lengthFalloff", 0.65f, "Length Multiplier Per Generation"),
                ParamDef.floatParam("damageFalloff", 0.7f, "Damage Multiplier Per Generation"),
                ParamDef.floatParam("forkSpreadDegrees", 50.0f, "Max Angle a Child Deviates From Its Parent"),
                ParamDef.floatParam("minSegmentLength", 0.4f, "Stop Forking Below This Segment Length"),
                ParamDef.boolParam("excludeSourceEnemy", true, "Exclude the Afflicted Enemy From Their Own Tree's Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float searchRadius = params.getFloat("searchRadius", 12.0f);
        // Floored at 1, so at least one tree is allowed when any candidate exists.
        int maxAfflicted = Math.max(1, params.getInt("maxAfflicted", 8));

        Vec3 origin = caster.m_20182_();
        AABB box = new AABB(origin.f_82479_ - searchRadius, origin.f_82480_ - searchRadius, origin.f_82481_ - searchRadius,
                origin.f_82479_ + searchRadius, origin.f_82480_ + searchRadius, origin.f_82481_ + searchRadius);
        // The box is a cube around the caster; the distance check in the predicate trims its
        // corners down to a sphere of searchRadius.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box,
                entity -> entity != caster && entity.m_6084_() && entity.m_20182_().m_82554_(origin) <= searchRadius);

        boolean excludeSource = params.getBoolean("excludeSourceEnemy", true);
        int branchesPerEnemy = Math.max(1, params.getInt("branchCountPerEnemy", 3));
        float initialLength = params.getFloat("initialLength", 2.0f);
        float initialDamage = params.getFloat("initialDamage", 4.0f);
        int maxDepth = Math.max(1, params.getInt("maxDepthPerEnemy", 2));

        RandomSource random = level.f_46441_;
        // An array, because a plain int would be copied into each recursive call; every call
        // decrements this single shared counter.
        int[] budget = {MAX_SEGMENTS};
        int treesGrown = 0;
        for (LivingEntity afflicted : candidates) {
            // A tree counts toward maxAfflicted even when the budget ran out partway through it.
            if (treesGrown >= maxAfflicted || budget[0] <= 0) break;
            // Every root branch of this tree starts from the same lifted point; only its direction
            // is random.
            Vec3 treeRoot = afflicted.m_20182_().m_82520_(0, afflicted.m_20206_() * 0.5, 0);
            for (int b = 0; b < branchesPerEnemy && budget[0] > 0; b++) {
                Vec3 initialDir = randomSphereDirection(random);
                // Roots start at depth 1. The afflicted entity is excluded from this tree's damage
                // only when excludeSourceEnemy is true; otherwise null excludes no one.
                grow(level, caster, params, treeRoot, initialDir, initialLength, initialDamage,
                        1, maxDepth, excludeSource ? afflicted : null, random, budget);
            }
            treesGrown++;
        }
    }

    private void grow(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 start, Vec3 direction,
                      float length, float damage, int depth, int maxDepth, LivingEntity excluded,
                      RandomSource random, int[] segmentBudget) {
        // The budget is checked and spent before anything is drawn, so a call with nothing left
        // does nothing.
        if (segmentBudget[0] <= 0) return;
        segmentBudget[0]--;

        Vec3 end = start.m_82549_(direction.m_82490_(length));
        String school = params.getString("school", "irons_spellbooks:evocation");

        // Branch visual: skipped if the particle can't be resolved.
        ParticleOptions trail = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:witch"));
        if (trail != null) {
            // About four particles per block of segment length, with at least 3. For example, a
            // 2-block root gets 8 particles.
            SpellMakerUtil.spawnParticleLine(level, trail, start, end, Math.max(3, (int) (start.m_82554_(end) * 4)));
        }
        for (LivingEntity enemy : SpellMakerUtil.gatherAlongLine(level, start, end, caster)) {
            // Compares by identity, so only the tree's own source entity is skipped; other
            // candidates still take damage from this tree.
            if (excluded != null && enemy == excluded) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, enemy, damage, school, params);
        }

        // Depth counts from 1, so maxDepth 1 draws only the root segments. With the defaults (3
        // roots, 2 children, depth 2), each tree draws 3 × (1 + 2) = 9 segments.
        if (depth >= maxDepth) return;
        float lengthFalloff = params.getFloat("lengthFalloff", 0.65f);
        float damageFalloff = params.getFloat("damageFalloff", 0.7f);
        float minSegmentLength = params.getFloat("minSegmentLength", 0.4f);
        int branchesPerFork = Math.max(1, params.getInt("branchesPerFork", 2));
        float forkSpread = params.getFloat("forkSpreadDegrees", 50.0f);

        float nextLength = length * lengthFalloff;
        // This length floor can stop a tree before maxDepth. With the defaults, lengths run 2.0,
        // 1.3, 0.845 and 0.549, and the next value, 0.357, falls below 0.4, so no tree goes past
        // four generations.
        if (nextLength < minSegmentLength) return;
        // Damage shrinks geometrically per generation, for example from 4.0 to 2.8 to 1.96.
        float nextDamage = damage * damageFalloff;

        // Children grow from the parent's end point, depth first. The budget is rechecked before
        // each sibling, so an exhausted budget cuts off the remaining siblings.
        for (int i = 0; i < branchesPerFork && segmentBudget[0] > 0; i++) {
            Vec3 nextDirection = deviateDirection(direction, forkSpread, random);
            grow(level, caster, params, end, nextDirection, nextLength, nextDamage, depth + 1, maxDepth,
                    excluded, random, segmentBudget);
        }
    }

    private Vec3 randomSphereDirection(RandomSource random) {
        // z is uniform in [-1, 1] and theta is uniform around the axis, which spreads directions
        // evenly over the unit sphere. The radius r = sqrt(1 - z²) keeps the result at unit
        // length.
        double z = random.m_188500_() * 2.0 - 1.0;
        double theta = random.m_188500_() * Math.PI * 2.0;
        double r = Math.sqrt(1.0 - z * z);
        return new Vec3(r * Math.cos(theta), z, r * Math.sin(theta));
    }

    /** Tilt {@code dir} by a random angle (0 ~ maxSpreadDegrees) toward a random azimuth, keeping children near the parent. */
    private Vec3 deviateDirection(Vec3 dir, float maxSpreadDegrees, RandomSource random) {
        // The tilt is uniform in degrees between 0 and maxSpreadDegrees, and the azimuth is
        // uniform over a full turn.
        double angle = Math.toRadians(random.m_188501_() * maxSpreadDegrees);
        double spin = random.m_188501_() * Math.PI * 2.0;

        // A different helper axis is used when dir is nearly parallel to (0, 1, 0), so the cross
        // product below does not collapse toward zero.
        Vec3 up = Math.abs(dir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = dir.m_82537_(up).m_82541_();
        // perp1 and perp2 are perpendicular to dir and to each other, giving a plane in which spin
        // picks the tilt direction.
        Vec3 perp2 = dir.m_82537_(perp1).m_82541_();
        Vec3 spinDir = perp1.m_82490_(Math.cos(spin)).m_82549_(perp2.m_82490_(Math.sin(spin)));
        // Blends dir by the cosine and the spin direction by the sine of the tilt angle.
        // Normalizing keeps the child unit length, which the length scaling in grow depends on.
        return dir.m_82490_(Math.cos(angle)).m_82549_(spinDir.m_82490_(Math.sin(angle))).m_82541_();
    }
}
