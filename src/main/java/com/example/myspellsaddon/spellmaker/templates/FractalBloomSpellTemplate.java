/*
 * Builds the whole branching tree in one call. cast seeds root directions uniformly over the
 * sphere, and grow recurses depth first, damaging entities along each segment as soon as it is
 * created and recording that segment. All recursion shares one segments list and a one-element
 * budget array, so the MAX_SEGMENTS cap counts across every root and every depth. drawTree spawns
 * particles for the recorded segments only after the tree is complete, so all damage is applied
 * before anything is drawn.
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

/**
 * Fractal Bloom — an instant recursive branching tree. Root branches fan out in
 * fully random 3D directions; each branch grows {@code branchesPerFork} child
 * branches, each a little shorter ({@code lengthFalloff}) and hit a little less
 * hard ({@code damageFalloff}) than its parent, deviating up to
 * {@code forkSpreadDegrees} from the parent direction — down to
 * {@code maxDepth} generations or until a segment would fall below
 * {@code minSegmentLength}, whichever comes first.
 */
public class FractalBloomSpellTemplate implements SpellMakerTemplate {
    /** Hard ceiling on total segments grown across the whole fractal tree, shared across all root branches. */
    private static final int MAX_SEGMENTS = 2000;

    @Override
    public String id() {
        return "fractal_bloom";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.FRACTALS;
    }

    @Override
    public String displayName() {
        return "Fractal Bloom";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Branch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("initialBranchCount", 5, "Number of Root Branches (fully random 3D directions)"),
                ParamDef.floatParam("initialLength", 4f, "Root Branch Length"),
                ParamDef.floatParam("initialDamage", 8f, "Root Branch Damage"),
                ParamDef.intParam("maxDepth", 4, "Max Fork Generations"),
                ParamDef.intParam("branchesPerFork", 2, "Child Branches Per Fork"),
                ParamDef.floatParam("lengthFalloff", 0.65f, "Length Multiplier Per Generation"),
                ParamDef.floatParam("damageFalloff", 0.7f, "Damage Multiplier Per Generation"),
                ParamDef.floatParam("forkSpreadDegrees", 50f, "Max Angle a Child Branch Deviates From Its Parent"),
                ParamDef.floatParam("minSegmentLength", 0.5f, "Stop Forking Below This Segment Length"),
                ParamDef.floatParam("beamWidth", 0.2f, "Branch Hitbox Width"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }

        // Counts and depth are floored at 1, while the root length and damage are not clamped.
        int initialBranchCount = Math.max(1, v.getInt("initialBranchCount", 5));
        float initialLength = v.getFloat("initialLength", 4f);
        float initialDamage = v.getFloat("initialDamage", 8f);
        // A maxDepth of 1 means roots only, because grow returns before forking once depth >=
        // maxDepth.
        int maxDepth = Math.max(1, v.getInt("maxDepth", 4));
        Vec3 startPos = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        List<Vec3[]> segments = new ArrayList<>();
        RandomSource random = level.f_46441_;
        // A one-element array lets every recursive call decrement a single shared counter; a plain
        // int parameter would be copied per call.
        int[] budget = new int[]{MAX_SEGMENTS};

        // Checking the budget here stops new roots from starting once the cap is spent.
        for (int i = 0; i < initialBranchCount && budget[0] > 0; i++) {
            grow(level, caster, v, startPos, randomSphereDirection(random), initialLength, initialDamage, 1, maxDepth, segments, random, budget);
        }

        drawTree(level, v, segments);
    }

    /**
     * The budget is checked and consumed before the segment is added, so segments never exceeds
     * MAX_SEGMENTS. With the defaults, each root yields 1 + 2 + 4 + 8 = 15 segments, 75 in total.
     * Lengths run 4, 2.6, 1.69, 1.10, all above 0.5, and damage runs 8, 5.6, 3.92, 2.74.
     */
    private void grow(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 from, Vec3 dir, float length, float damage,
            int depth, int maxDepth, List<Vec3[]> segments, RandomSource random, int[] budget) {
        if (budget[0] <= 0) {
            return;
        }
        budget[0]--;

        Vec3 to = from.m_82549_(dir.m_82490_(length));
        segments.add(new Vec3[]{from, to});

        float beamWidth = v.getFloat("beamWidth", 0.2f);
        String school = v.getString("school", "irons_spellbooks:lightning");
        boolean overTime = v.getBoolean("damageOverTime", false);
        int dotDuration = v.getInt("dotDurationTicks", 60);
        int dotInterval = v.getInt("dotTickInterval", 10);
        // applyDamage is called once for each segment that gathers an entity, so overlapping
        // segments each apply damage to it.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, overTime, dotDuration, dotInterval);
        }

        // The depth limit is checked after damage, so the deepest generation still deals damage
        // but never forks.
        if (depth >= maxDepth) {
            return;
        }

        float lengthFalloff = v.getFloat("lengthFalloff", 0.65f);
        float damageFalloff = v.getFloat("damageFalloff", 0.7f);
        float minSegmentLength = v.getFloat("minSegmentLength", 0.5f);
        int branchesPerFork = Math.max(1, v.getInt("branchesPerFork", 2));
        float forkSpreadDegrees = v.getFloat("forkSpreadDegrees", 50f);

        float childLength = length * lengthFalloff;
        // If a child would be shorter than minSegmentLength, no children are grown at all. With a
        // falloff at or above 1, lengths never shrink, and only maxDepth and the budget end the
        // recursion.
        if (childLength < minSegmentLength) {
            return;
        }
        float childDamage = damage * damageFalloff;

        // Children start at this segment's end, and each one gets its own random deviation from
        // dir.
        for (int i = 0; i < branchesPerFork && budget[0] > 0; i++) {
            grow(level, caster, v, to, deviateDirection(dir, forkSpreadDegrees, random), childLength, childDamage, depth + 1, maxDepth, segments, random, budget);
        }
    }

    /**
     * Taking z uniform in [-1, 1) and the angle uniform around the circle spreads directions
     * evenly over the sphere surface. xy is the circle radius at height z, so the result has
     * length 1.
     */
    private Vec3 randomSphereDirection(RandomSource random) {
        double z = random.m_188500_() * 2.0 - 1.0;
        double theta = random.m_188500_() * Math.PI * 2;
        double xy = Math.sqrt(1.0 - z * z);
        return new Vec3(xy * Math.cos(theta), z, xy * Math.sin(theta));
    }

    /** Rotates {@code dir} by a random angle up to {@code coneDegrees} in a random perpendicular direction. */
    private Vec3 deviateDirection(Vec3 dir, float coneDegrees, RandomSource random) {
        double angle = Math.toRadians(random.m_188501_() * coneDegrees);
        double azimuth = random.m_188501_() * Math.PI * 2;

        // These lines build two axes perpendicular to dir. The reference axis switches when dir is
        // nearly vertical, so the product is not near zero and normalising stays stable.
        Vec3 up = dir.m_82537_(Math.abs(dir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 side = dir.m_82537_(up).m_82541_();
        Vec3 perpendicular = up.m_82490_(Math.cos(azimuth)).m_82549_(side.m_82490_(Math.sin(azimuth)));

        // dir and the perpendicular are mixed by the cosine and sine of the angle. With
        // coneDegrees 50 and a random value of 0.5, the tilt is 25 degrees.
        return dir.m_82490_(Math.cos(angle)).m_82549_(perpendicular.m_82490_(Math.sin(angle))).m_82541_();
    }

    private void drawTree(ServerLevel level, ParamValues v, List<Vec3[]> segments) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:electric_spark"));
        // A null particle skips only the drawing, because damage was already dealt in grow.
        if (particle == null) {
            return;
        }
        for (Vec3[] segment : segments) {
            // Each segment gets four particle steps per block of length, with a minimum of 3. A
            // 2.6-block segment gets 10 steps, and a 0.4-block segment gets 3.
            int steps = Math.max(3, (int) (segment[0].m_82554_(segment[1]) * 4));
            SpellMakerUtil.spawnParticleLine(level, particle, segment[0], segment[1], steps);
        }
    }
}
