/*
 * Builds a random branching tree of line segments around the caster, draws it with particles, then
 * removes it one generation at a time from the tips inward, damaging whatever each removed
 * generation lies across. cast grows every tree up front through recursive buildTree calls. These
 * calls share one segment list and a single-element budget array, so the total across all root
 * branches stays within MAX_SEGMENTS. retractGeneration then reschedules itself through
 * DelayedTaskScheduler with the depth lowered by one each time, redrawing only the segments still
 * standing. The chain ends when depth falls below 1 or the caster check on m_6084_ fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

public class FractalCollapseSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap shared by all root branches together. With defaults (5 roots, 2 children per fork, depth
     * 4) each tree has 1+2+4+8 = 15 segments, 75 in total, so the cap only bites for large
     * settings.
     */
    private static final int MAX_SEGMENTS = 2000;

    /**
     * One straight branch piece. depth is its generation, with roots at 1, and damage is what it
     * deals when its generation retracts.
     */
    private record Segment(Vec3 start, Vec3 end, int depth, float damage) {}

    @Override
    public String id() {
        return "fractal_collapse";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.FRACTALS;
    }

    @Override
    public String displayName() {
        return "Fractal Collapse";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Branch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.intParam("initialBranchCount", 5, "Number of Root Branches"),
                ParamDef.floatParam("initialLength", 4.0f, "Root Branch Length"),
                ParamDef.floatParam("initialDamage", 6.0f, "Root Branch Retract Damage"),
                ParamDef.intParam("maxDepth", 4, "Max Fork Generations"),
                ParamDef.intParam("branchesPerFork", 2, "Child Branches Per Fork"),
                ParamDef.floatParam("lengthFalloff", 0.65f, "Length Multiplier Per Generation"),
                ParamDef.floatParam("damageFalloff", 0.7f, "Damage Multiplier Per Generation"),
                ParamDef.floatParam("forkSpreadDegrees", 50.0f, "Max Angle a Child Deviates From Its Parent"),
                ParamDef.floatParam("minSegmentLength", 0.5f, "Stop Forking Below This Segment Length"),
                ParamDef.intParam("retractIntervalTicks", 4, "Ticks Between Each Generation's Retraction")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Root count and generation limit are floored at 1, so at least one root segment is always
        // built. Length and damage are used as given.
        int initialBranchCount = Math.max(1, values.getInt("initialBranchCount", 5));
        float initialLength = values.getFloat("initialLength", 4.0f);
        float initialDamage = values.getFloat("initialDamage", 6.0f);
        int maxDepth = Math.max(1, values.getInt("maxDepth", 4));

        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        List<Segment> segments = new ArrayList<>();
        RandomSource random = level.f_46441_;
        // budget ref so growth stops cleanly once the cap is reached
        int[] remaining = {MAX_SEGMENTS};

        // Every root starts at the same center in its own random direction. The loop also stops
        // early once the shared budget is spent.
        for (int i = 0; i < initialBranchCount && remaining[0] > 0; i++) {
            buildTree(values, center, randomSphereDirection(random), initialLength, initialDamage, 1, maxDepth, segments, random, remaining);
        }

        drawAllSegments(level, values, segments);
        // Retraction starts from the deepest generation actually built. This can be shallower than
        // maxDepth when minSegmentLength or the budget cut growth short.
        int deepest = segments.stream().mapToInt(Segment::depth).max().orElse(1);
        retractGeneration(level, caster, values, segments, deepest, Math.max(1, values.getInt("retractIntervalTicks", 4)));
    }

    private void buildTree(ParamValues values, Vec3 start, Vec3 direction, float length, float damage,
                           int depth, int maxDepth, List<Segment> segments, RandomSource random, int[] remaining) {
        // The budget is checked and decremented before adding, so each call adds at most one
        // segment and the count stops at exactly MAX_SEGMENTS.
        if (remaining[0] <= 0) return;
        remaining[0]--;

        Vec3 end = start.m_82549_(direction.m_82490_(length));
        segments.add(new Segment(start, end, depth, damage));

        // A segment at maxDepth is still kept and drawn, but it spawns no children.
        if (depth >= maxDepth) return;

        float lengthFalloff = values.getFloat("lengthFalloff", 0.65f);
        float damageFalloff = values.getFloat("damageFalloff", 0.7f);
        float minSegmentLength = values.getFloat("minSegmentLength", 0.5f);
        int branchesPerFork = Math.max(1, values.getInt("branchesPerFork", 2));
        float spreadDegrees = values.getFloat("forkSpreadDegrees", 50.0f);

        // With defaults, lengths run 4.0, 2.6, 1.69, 1.0985 and damage runs 6.0, 4.2, 2.94, 2.058,
        // so minSegmentLength 0.5 never stops growth before maxDepth 4.
        float childLength = length * lengthFalloff;
        if (childLength < minSegmentLength) return; // too short to keep branching meaningfully
        float childDamage = damage * damageFalloff;

        // Growth is depth-first: the first child's whole subtree is built before its sibling's.
        // When the budget runs out, later siblings and later roots are the ones cut.
        for (int i = 0; i < branchesPerFork && remaining[0] > 0; i++) {
            Vec3 childDirection = deviateDirection(direction, spreadDegrees, random);
            buildTree(values, end, childDirection, childLength, childDamage, depth + 1, maxDepth, segments, random, remaining);
        }
    }

    private void retractGeneration(ServerLevel level, LivingEntity caster, ParamValues values,
                                   List<Segment> segments, int depth, int intervalTicks) {
        if (!caster.m_6084_()) return;
        if (depth < 1) return;

        String school = values.getString("school", "irons_spellbooks:ender");

        // Only remainingSegments is passed to the next step, so each segment deals its damage
        // once. Every segment left at depth 1 is also at or below the current depth, because
        // deeper ones were removed in earlier steps.
        List<Segment> thisGeneration = new ArrayList<>();
        List<Segment> remainingSegments = new ArrayList<>();
        for (Segment s : segments) {
            if (s.depth() == depth) thisGeneration.add(s);
            else remainingSegments.add(s);
        }

        for (Segment segment : thisGeneration) {
            // An entity found along several segments of the same generation is passed to
            // applyDamage once per segment.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, segment.start(), segment.end(), caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, segment.damage(), school, false, 0, 0);
            }
        }

        drawAllSegments(level, values, remainingSegments); // the retracted generation disappears, only remaining ones stay

        DelayedTaskScheduler.schedule(() -> retractGeneration(level, caster, values, remainingSegments, depth - 1, intervalTicks), intervalTicks);
    }

    private void drawAllSegments(ServerLevel level, ParamValues values, List<Segment> segments) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        if (particle == null) return;
        for (Segment segment : segments) {
            // longer segments get more particles so a long branch isn't suspiciously sparse
            int steps = Math.max(3, (int) (segment.start().m_82554_(segment.end()) * 4));
            SpellMakerUtil.spawnParticleLine(level, particle, segment.start(), segment.end(), steps);
        }
    }

    private Vec3 randomSphereDirection(RandomSource random) {
        // u is the y component, uniform in [-1, 1], and theta is the angle around the y axis. w =
        // sqrt(1 - u²) keeps the result at unit length, so u = 0 gives a horizontal direction.
        double u = random.m_188500_() * 2 - 1;
        double theta = random.m_188500_() * Math.PI * 2;
        double w = Math.sqrt(1 - u * u);
        return new Vec3(w * Math.cos(theta), u, w * Math.sin(theta));
    }

    // rotates `base` by a random amount from 0 up to `spreadDegrees`, in a random direction
    private Vec3 deviateDirection(Vec3 base, float spreadDegrees, RandomSource random) {
        double angle = Math.toRadians(random.m_188501_() * spreadDegrees);
        double rotationAngle = random.m_188501_() * Math.PI * 2;
        // The helper axis switches from y to x when base is nearly vertical (|y| ≥ 0.99), so the
        // cross product never collapses to near zero. The two perpendiculars then span the plane
        // normal to base.
        Vec3 perpendicular = base.m_82537_(Math.abs(base.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 perpendicular2 = base.m_82537_(perpendicular).m_82541_();
        Vec3 rotationAxis = perpendicular.m_82490_(Math.cos(rotationAngle)).m_82549_(perpendicular2.m_82490_(Math.sin(rotationAngle)));
        // cos(angle)·base + sin(angle)·axis, where the axis is a unit vector perpendicular to
        // base. An angle of 0 returns base unchanged, and spreadDegrees 90 can tilt a child up to
        // a right angle.
        return base.m_82490_(Math.cos(angle)).m_82549_(rotationAxis.m_82490_(Math.sin(angle))).m_82541_();
    }
}
