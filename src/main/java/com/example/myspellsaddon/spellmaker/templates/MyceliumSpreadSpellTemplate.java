/*
 * The cast seeds the starting tips at the caster's mid-height, each with a uniformly random
 * direction, and runs the first growth step at once. Each step advances every live tip, builds the
 * next generation list and schedules itself again after the interval. The chain ends when the
 * caster is dead or a generation comes out empty. Tip objects are mutated in place and carried
 * from one generation to the next, and the ParamValues are read again on every step.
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

/**
 * Tip-pushing fractal growth. Each tip advances one segment per growth interval, turning toward
 * the nearest enemy inside {@code huntRadius} (steered within {@code maxSteerDegrees} per step —
 * random wandering when nothing is in range), dealing {@code segmentDamage} to enemies in a
 * {@code collisionThickness} corridor along each new segment, forking child tips every
 * {@code segmentsBeforeFork} segments, and dying after {@code segmentsPerTip} — bounded by
 * {@code maxActiveTips}. Visuals are particle trails only. Re-scheduling uses
 * {@code DelayedTaskScheduler}.
 */
public class MyceliumSpreadSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "mycelium_spread";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.FRACTALS;
    }

    @Override
    public String displayName() {
        return "Mycelium Spread";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:spore_blossom_air", "Growth Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("initialTipCount", 3, "Starting Tip Count"),
                ParamDef.floatParam("segmentLength", 1.2f, "Length Grown Per Step"),
                ParamDef.floatParam("collisionThickness", 1.0f,
                        "Strand Contact Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("segmentDamage", 3.0f, "Damage Per Segment"),
                ParamDef.intParam("segmentsPerTip", 12, "Max Segments a Single Tip Will Grow"),
                ParamDef.floatParam("huntRadius", 8.0f, "Radius a Tip Searches for the Nearest Enemy"),
                ParamDef.floatParam("maxSteerDegrees", 35.0f, "Max Turn Toward a Hunted Target Per Segment"),
                ParamDef.floatParam("wanderDegrees", 25.0f, "Random Deviation When No Target is in Range"),
                ParamDef.intParam("segmentsBeforeFork", 4, "Segments Grown Before a Tip Forks"),
                ParamDef.intParam("branchesPerFork", 2, "New Tips Spawned Per Fork"),
                ParamDef.intParam("maxActiveTips", 20, "Max Concurrent Growing Tips"),
                ParamDef.intParam("growthIntervalTicks", 3, "Ticks Between Growth Steps"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    /**
     * Holds the mutable state of one growing strand. The same instance moves into the next
     * generation for as long as it has life left.
     */
    private static final class Tip {
        Vec3 pos;
        Vec3 dir;
        /**
         * This value shrinks by a factor of 0.8 with each fork generation.
         */
        float damage;
        int segmentsGrown;
        int remainingLifeSegments;

        Tip(Vec3 pos, Vec3 dir, float damage, int remainingLifeSegments) {
            this.pos = pos;
            this.dir = dir;
            this.damage = damage;
            this.remainingLifeSegments = remainingLifeSegments;
        }
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 source = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // Both counts are clamped to at least 1, so every cast grows at least one tip for at least
        // one segment.
        int initialTips = Math.max(1, p.getInt("initialTipCount", 3));
        int maxSegments = Math.max(1, p.getInt("segmentsPerTip", 12));
        float damage = p.getFloat("segmentDamage", 3.0f);
        RandomSource random = level.f_46441_;
        List<Tip> tips = new ArrayList<>();
        for (int i = 0; i < initialTips; i++) {
            // All starting tips share the same origin and the full per-segment damage.
            tips.add(new Tip(source, randomSphereDirection(random), damage, maxSegments));
        }
        // The first step runs immediately. Only later steps wait for the interval, which is
        // clamped to at least 1 tick.
        growthStep(level, caster, p, tips, Math.max(1, p.getInt("growthIntervalTicks", 3)));
    }

    private void growthStep(ServerLevel level, LivingEntity caster, ParamValues p, List<Tip> tips,
                            int intervalTicks) {
        // This check stops the self-rescheduling chain. It fires after a step produced no
        // surviving tips, or once the caster has died.
        if (!caster.m_6084_() || tips.isEmpty()) return;
        float segmentLength = p.getFloat("segmentLength", 1.2f);
        // Thickness is floored at 0.1 so the corridor query never gets a zero or negative width.
        float collisionThickness = Math.max(0.1f, p.getFloat("collisionThickness", 1.0f));
        float huntRadius = p.getFloat("huntRadius", 8.0f);
        float maxSteer = p.getFloat("maxSteerDegrees", 35.0f);
        float wander = p.getFloat("wanderDegrees", 25.0f);
        int segmentsBeforeFork = Math.max(1, p.getInt("segmentsBeforeFork", 4));
        int branchesPerFork = Math.max(1, p.getInt("branchesPerFork", 2));
        int maxActive = Math.max(1, p.getInt("maxActiveTips", 20));
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:spore_blossom_air"));
        RandomSource random = level.f_46441_;

        List<Tip> next = new ArrayList<>();
        for (Tip tip : tips) {
            // A tip only enters a generation when it has life left, so this skip is a guard and
            // not a normal path.
            if (tip.remainingLifeSegments <= 0) continue;
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, tip.pos, huntRadius, caster);
            Vec3 steerDir;
            if (target != null) {
                // This is a unit vector from the tip to the centre of the target's bounding box.
                Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(tip.pos).m_82541_();
                steerDir = steerToward(tip.dir, toTarget, maxSteer);
            } else {
                steerDir = deviateDirection(tip.dir, wander, random);
            }
            Vec3 newPos = tip.pos.m_82549_(steerDir.m_82490_(segmentLength));
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, tip.pos, newPos, 4);
            }
            // Every entity in the corridor is damaged on each step. The same entity can be hit
            // again by later segments or by other tips.
            for (LivingEntity victim : SpellMakerUtil.gatherAlongLine(level, tip.pos, newPos, caster, collisionThickness)) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim, tip.damage, school, p);
            }
            tip.pos = newPos;
            tip.dir = steerDir;
            tip.segmentsGrown++;
            tip.remainingLifeSegments--;

            // With the defaults of 4 and 12, a tip forks after segments 4 and 8. At segment 12 its
            // life is 0, so it does not fork. The cap counts the whole current generation plus the
            // children added so far, so it runs conservatively.
            boolean canFork = tip.segmentsGrown % segmentsBeforeFork == 0 && next.size() + tips.size() < maxActive;
            if (canFork && tip.remainingLifeSegments > 0) {
                for (int b = 0; b < branchesPerFork && next.size() + tips.size() < maxActive; b++) {
                    Vec3 branchDir = deviateDirection(steerDir, 40.0f, random);
                    // A child inherits the parent's remaining life, not a full lifetime, so all
                    // descendants die in the same step. Damage runs 3.0, then 2.4, then 1.92.
                    next.add(new Tip(newPos, branchDir, tip.damage * 0.8f, tip.remainingLifeSegments));
                }
            }
            // The parent keeps growing after it forks.
            if (tip.remainingLifeSegments > 0) {
                next.add(tip);
            }
        }
        // The next list is captured by the scheduled task. It is scheduled even when empty, and
        // that later call then stops at the early return.
        DelayedTaskScheduler.schedule(() -> growthStep(level, caster, p, next, intervalTicks), intervalTicks);
    }

    /**
     * The vectors are treated as unit vectors. If the target direction is within maxDegrees, the
     * tip snaps straight to it. Otherwise the current direction is rotated by exactly maxDegrees
     * about their cross product, so a target 90° away with the default 35° limit turns the tip
     * 35°. When the two are exactly opposite, the cross product vanishes and the direction is
     * kept.
     */
    private Vec3 steerToward(Vec3 current, Vec3 target, float maxDegrees) {
        double angle = Math.toDegrees(Math.acos(clampDot(current.m_82526_(target))));
        if (angle <= maxDegrees || angle < 1e-4) return target;
        Vec3 axis = current.m_82537_(target);
        if (axis.m_82556_() < 1e-8) return current;
        return rotateAroundAxis(current, axis.m_82541_(), Math.toRadians(maxDegrees));
    }

    /**
     * Rounding can push a dot product of unit vectors slightly past ±1, and acos would then return
     * NaN.
     */
    private double clampDot(double dot) {
        return Math.max(-1.0, Math.min(1.0, dot));
    }

    /**
     * This is Rodrigues' rotation: v·cos + (axis × v)·sin + axis·(axis·v)(1 − cos). The axis must
     * be a unit vector, and the result is renormalised.
     */
    private Vec3 rotateAroundAxis(Vec3 v, Vec3 axis, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        Vec3 term1 = v.m_82490_(cos);
        Vec3 term2 = axis.m_82537_(v).m_82490_(sin);
        Vec3 term3 = axis.m_82490_(axis.m_82526_(v) * (1 - cos));
        return term1.m_82549_(term2).m_82549_(term3).m_82541_();
    }

    /**
     * The result tilts dir by a random angle in [0, maxDegrees) toward a random direction around
     * it. Branches call this with a fixed 40°.
     */
    private Vec3 deviateDirection(Vec3 dir, float maxDegrees, RandomSource random) {
        double angle = Math.toRadians(random.m_188501_() * maxDegrees);
        double spin = random.m_188501_() * Math.PI * 2;
        // Build any perpendicular basis to rotate `dir` away from itself.
        Vec3 helper = Math.abs(dir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = dir.m_82537_(helper).m_82541_();
        Vec3 perp2 = dir.m_82537_(perp1).m_82541_();
        Vec3 lateral = perp1.m_82490_(Math.cos(spin)).m_82549_(perp2.m_82490_(Math.sin(spin)));
        return dir.m_82490_(Math.cos(angle)).m_82549_(lateral.m_82490_(Math.sin(angle))).m_82541_();
    }

    private Vec3 randomSphereDirection(RandomSource random) {
        // A uniform z together with a uniform azimuth gives a direction spread evenly over the
        // sphere, so tips are as likely to head up or down as sideways.
        double z = random.m_188500_() * 2 - 1;
        double theta = random.m_188500_() * Math.PI * 2;
        double xy = Math.sqrt(1 - z * z);
        return new Vec3(xy * Math.cos(theta), z, xy * Math.sin(theta));
    }
}
