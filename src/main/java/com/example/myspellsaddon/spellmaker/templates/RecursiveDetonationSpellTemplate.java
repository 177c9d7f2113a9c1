/*
 * Builds a tree of damaging line segments. cast starts a bloom of randomly aimed root branches at
 * the caster's mid-height. grow draws and damages one segment, then either forks into shorter,
 * weaker children or ends in a leaf, where detonateLeaf bursts an area and may start a smaller
 * bloom on its first victim. The whole tree, chained blooms included, is built synchronously
 * inside one cast through the mutual recursion of bloom, grow and detonateLeaf. A one-element int
 * array passed to every call acts as a shared segment budget, and the level's RandomSource drives
 * all directions.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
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
 * Recursively-forking line attack.
 */
public class RecursiveDetonationSpellTemplate implements SpellMakerTemplate {

    /**
     * This caps segments across one whole cast, including every chained bloom, and each grow call
     * that passes its check consumes one.
     */
    private static final int MAX_SEGMENTS = 2000;

    @Override public String id() { return "recursive_detonation"; }
    @Override public TemplateCategory category() { return TemplateCategory.FRACTALS; }
    @Override public String displayName() { return "Recursive Detonation"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:flame", "Branch Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:explosion", "Leaf Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("initialBranchCount", 4, "Root Branch Count"),
                ParamDef.floatParam("initialLength", 3.5f, "Root Branch Length"),
                ParamDef.floatParam("initialDamage", 6.0f, "Root Branch Line Damage"),
                ParamDef.intParam("maxDepth", 3, "Max Fork Generations"),
                ParamDef.intParam("branchesPerFork", 2, "Child Branches Per Fork"),
                ParamDef.floatParam("lengthFalloff", 0.65f, "Length Multiplier Per Generation"),
                ParamDef.floatParam("damageFalloff", 0.7f, "Damage Multiplier Per Generation"),
                ParamDef.floatParam("forkSpreadDegrees", 55.0f, "Max Angle a Child Deviates From Its Parent"),
                ParamDef.floatParam("minSegmentLength", 0.6f, "Stop Forking Below This Segment Length"),
                ParamDef.floatParam("leafBurstRadius", 2.0f, "Leaf Detonation AoE Radius"),
                ParamDef.floatParam("leafBurstDamage", 5.0f, "Leaf Detonation AoE Damage"),
                ParamDef.intParam("chainBranchCount", 2, "Root Branch Count for a Chained Bloom"),
                ParamDef.intParam("chainDepth", 2, "Max Depth for a Chained Bloom"),
                ParamDef.intParam("maxChainGenerations", 2, "Max Times a Bloom Can Chain Into Another Bloom"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // Roots start half of m_20206_ above m_20182_.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // The counter is an array rather than an int so every recursive call decrements the same
        // value.
        int[] segmentBudget = { MAX_SEGMENTS };
        bloom(level, caster, p, origin,
                p.getInt("initialBranchCount", 4),
                p.getFloat("initialLength", 3.5f),
                p.getFloat("initialDamage", 6.0f),
                p.getInt("maxDepth", 3),
                0,
                level.f_46441_,
                segmentBudget);
    }

    private void bloom(ServerLevel level, LivingEntity caster, ParamValues p,
                       Vec3 origin, int branchCount, float length, float damage,
                       int maxDepth, int generation, RandomSource random, int[] budget) {
        // Branch counts are floored at 1, and the loop also stops once the shared budget is spent,
        // so later roots may be dropped.
        int branches = Math.max(1, branchCount);
        for (int i = 0; i < branches && budget[0] > 0; i++) {
            // Roots start at depth 1 and maxDepth is floored at 1, so a maxDepth of 0 or less
            // still yields single-segment leaves.
            grow(level, caster, p, origin, randomSphereDirection(random), length, damage,
                    1, Math.max(1, maxDepth), generation, random, budget);
        }
    }

    private void grow(ServerLevel level, LivingEntity caster, ParamValues p,
                      Vec3 from, Vec3 dir, float length, float damage,
                      int depth, int maxDepth, int generation,
                      RandomSource random, int[] budget) {
        // Because the check and decrement come before drawing, the segment that takes the budget
        // to 0 is still drawn, and any later call does nothing.
        if (budget[0] <= 0) return;
        budget[0]--;

        Vec3 to = from.m_82549_(dir.m_82490_(length));
        String school = p.getString("school", "irons_spellbooks:fire");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) {
            // Draws 4 particles per block of segment, at least 3; a 3.5-block root gets 14.
            SpellMakerUtil.spawnParticleLine(level, particle, from, to,
                    Math.max(3, (int) (from.m_82554_(to) * 4)));
        }

        // Every entity found along the segment takes this segment's damage, so an entity crossed
        // by several segments is hit once per segment.
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, from, to, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, p);
        }

        float falloff = p.getFloat("lengthFalloff", 0.65f);
        float damageFalloff = p.getFloat("damageFalloff", 0.7f);
        float minSegment = p.getFloat("minSegmentLength", 0.6f);
        int childBranches = Math.max(1, p.getInt("branchesPerFork", 2));
        float spreadDeg = p.getFloat("forkSpreadDegrees", 55.0f);

        float nextLength = length * falloff;
        // A segment is a leaf when it is at maxDepth or its child would be shorter than
        // minSegmentLength. With the defaults, 3.5-block roots fork to 2.275 and then to about
        // 1.479 at depth 3. Those are leaves by depth, even though the next length, about 0.96,
        // exceeds 0.6. That makes 4 + 8 + 16 = 28 segments, 16 of them leaves, at damage 6, 4.2
        // and about 2.94.
        boolean isLeaf = !(depth < maxDepth && !(nextLength < minSegment));

        if (isLeaf) {
            detonateLeaf(level, caster, p, to, generation, random, budget);
        } else {
            float nextDamage = damage * damageFalloff;
            // Children start at the parent's end point with directions tilted from the parent's,
            // and forking stops mid-loop once the budget is spent.
            for (int i = 0; i < childBranches && budget[0] > 0; i++) {
                Vec3 childDir = deviateDirection(dir, spreadDeg, random);
                grow(level, caster, p, to, childDir, nextLength, nextDamage,
                        depth + 1, maxDepth, generation, random, budget);
            }
        }
    }

    /** Leaf-node burst + AoE damage, then one chained bloom from the first enemy hit,
     *  bounded by {@code maxChainGenerations} and the shared segment
     *  {@code budget} so this can't run away. */
    private void detonateLeaf(ServerLevel level, LivingEntity caster, ParamValues p,
                              Vec3 pos, int generation, RandomSource random, int[] budget) {
        float radius = p.getFloat("leafBurstRadius", 2.0f);
        float damage = p.getFloat("leafBurstDamage", 5.0f);
        String school = p.getString("school", "irons_spellbooks:fire");

        ParticleOptions burst = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("burstParticle", "minecraft:explosion"));
        if (burst != null) {
            SpellParticles.send(level, burst, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        // The area is an axis-aligned cube of side 2·radius, so its corners lie up to radius·√3
        // from pos; the default radius of 2 gives a 4-block cube.
        AABB box = new AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        // Leaves out the caster and any entity whose m_6084_ is false.
        List<LivingEntity> victims = level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_());

        LivingEntity firstVictim = null;
        for (LivingEntity v : victims) {
            SpellMakerUtil.applyDamage(level, caster, caster, v, damage, school, p);
            // firstVictim is the first entity, in the order the list returns them, to take damage.
            if (firstVictim == null) firstVictim = v;
        }

        // A negative maxChainGenerations counts as 0, which disables chaining. With the default 2,
        // leaves of generations 0 and 1 can chain and generation-2 leaves cannot.
        int maxGen = Math.max(0, p.getInt("maxChainGenerations", 2));
        if (firstVictim != null && generation < maxGen && budget[0] > 0) {
            int chainBranches = Math.max(1, p.getInt("chainBranchCount", 2));
            int chainDepth = Math.max(1, p.getInt("chainDepth", 2));
            Vec3 chainCenter = firstVictim.m_20182_().m_82520_(0, firstVictim.m_20206_() * 0.5, 0);
            // A chained bloom always uses 0.7 of the initial length and damage whatever its
            // generation, for example 2.45 blocks and 4.2 damage with the defaults, and takes
            // chainDepth as its depth limit. It runs inside this call and draws on the same
            // budget.
            bloom(level, caster, p, chainCenter,
                    chainBranches,
                    p.getFloat("initialLength", 3.5f) * 0.7f,
                    p.getFloat("initialDamage", 6.0f) * 0.7f,
                    chainDepth,
                    generation + 1, random, budget);
        }
    }

    /** Uniformly-random direction on the unit sphere. */
    private Vec3 randomSphereDirection(RandomSource r) {
        // Choosing z uniformly in [-1, 1] with an independent azimuth gives a uniform point on the
        // sphere. rxy is the radius of the circle at height z, so the result has length 1.
        double z = r.m_188500_() * 2.0 - 1.0;
        double theta = r.m_188500_() * Math.PI * 2.0;
        double rxy = Math.sqrt(1.0 - z * z);
        return new Vec3(rxy * Math.cos(theta), z, rxy * Math.sin(theta));
    }

    /** Deviates {@code dir} by a random angle up to {@code maxSpreadDegrees} off its
     *  own axis (tilt measured from {@code dir}, not from world up — so a child
     *  keeps a sane angle to its parent regardless of which way the parent points)
     *  and a fully random azimuth around {@code dir}. */
    private Vec3 deviateDirection(Vec3 dir, float maxSpreadDegrees, RandomSource r) {
        // Tilt is uniform in degrees between 0 and maxSpreadDegrees, not uniform over the area of
        // the cap; rot is the azimuth around dir.
        double tilt = Math.toRadians(r.m_188501_() * maxSpreadDegrees);
        double rot = r.m_188501_() * Math.PI * 2.0;

        Vec3 worldUp = new Vec3(0, 1, 0);
        // The reference axis switches from world up to x when the magnitude of dir's y component
        // is 0.99 or more, that is within about 8 degrees of vertical, which keeps the reference
        // from being nearly parallel to dir.
        Vec3 t1 = dir.m_82537_(Math.abs(dir.f_82480_) < 0.99 ? worldUp : new Vec3(1, 0, 0)).m_82541_();
        Vec3 t2 = dir.m_82537_(t1).m_82541_();
        Vec3 offsetDir = t1.m_82490_(Math.cos(rot)).m_82549_(t2.m_82490_(Math.sin(rot)));

        // Blends dir and the sideways offset by the cosine and sine of the tilt, so a tilt of 0
        // keeps the parent's direction. Normalizing stops rounding drift from building up over
        // generations.
        Vec3 result = dir.m_82490_(Math.cos(tilt)).m_82549_(offsetDir.m_82490_(Math.sin(tilt)));
        return result.m_82541_();
    }
}
