/*
 * Grows branching root lines outward from the caster in timed rounds, damaging living entities
 * that each segment crosses. cast creates the starting tips at the caster with random horizontal
 * directions and full segment damage. growRound then advances each active tip by one segment,
 * draws it with particles and applies damage. It also forks children at the segment's end with
 * reduced damage and a turned direction. Each round reschedules itself with those children after
 * reforkDelayTicks until the rounds run out, the caster dies or no tips remain. Every parameter is
 * read again from values on each round.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A ground sweep that spawns several root tips from the caster which grow
 * outward in rounds, each tip forking into new branches. Damage falls off per
 * round and the number of active tips is capped.
 */
public class RootLatticeSpellTemplate implements SpellMakerTemplate {

    /**
     * Growth state for one root end: its position, the horizontal unit direction it grows along,
     * and the damage its next segment deals.
     */
    private record Tip(Vec3 position, Vec3 direction, float damage) {}

    @Override public String id() { return "root_lattice"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Root Lattice"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul", "Root Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("initialTipCount", 4, "Starting Root Count"),
                ParamDef.floatParam("segmentLength", 2.0f, "Length Per Growth Round"),
                ParamDef.floatParam("verticalJitter", 0.3f,
                        "Max Random Vertical Deviation Per Segment"),
                ParamDef.floatParam("groundSnap", 2.0f,
                        "How Far Down Each Segment Snaps to Ground (0 = off)"),
                ParamDef.floatParam("collisionThickness", 1.2f,
                        "Root Contact Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("segmentDamage", 4.0f, "Damage Per Segment"),
                ParamDef.intParam("branchesPerFork", 2, "New Tips Per Re-Fork"),
                ParamDef.intParam("reforkGenerations", 5, "Total Growth Rounds"),
                ParamDef.intParam("reforkDelayTicks", 15, "Ticks Between Growth Rounds"),
                ParamDef.floatParam("forkSpreadDegrees", 60.0f,
                        "Max Angle a New Tip Deviates From Its Parent"),
                ParamDef.floatParam("damageFalloff", 0.85f, "Damage Multiplier Per Growth Round"),
                ParamDef.intParam("maxActiveTips", 40,
                        "Max Concurrent Tips (older growth stops forking past this)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",
                        60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",
                        10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_20182_();
        // There is at least one tip. Each starting tip carries full segment damage, and falloff
        // applies only to children.
        int startTips = Math.max(1, values.getInt("initialTipCount", 4));
        float segDmg = values.getFloat("segmentDamage", 4.0f);
        RandomSource rand = level.f_46441_;
        List<Tip> starting = new ArrayList<>();
        for (int i = 0; i < startTips; i++) {
            // A uniform angle in [0, 2π) gives a unit vector on the XZ plane, e.g. π/2 yields (0,
            // 0, 1). Angles are drawn independently, so tips can overlap.
            double angle = rand.m_188500_() * Math.PI * 2.0;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            starting.add(new Tip(origin, dir, segDmg));
        }

        // Both are clamped to at least 1. gens includes the round run at once, so the default 5
        // gives rounds at ticks 0, 15, 30, 45 and 60.
        int gens = Math.max(1, values.getInt("reforkGenerations", 5));
        int delay = Math.max(1, values.getInt("reforkDelayTicks", 15));
        growRound(level, caster, values, starting, gens, delay);
    }

    private void growRound(ServerLevel level, LivingEntity caster, ParamValues values,
            List<Tip> active, int genLeft, int delay) {
        // Ends the chain when the caster dies, the rounds run out or the previous round produced
        // no children.
        if (!caster.m_6084_() || genLeft <= 0 || active.isEmpty()) return;

        float segLen = values.getFloat("segmentLength", 2.0f);
        float jitter = values.getFloat("verticalJitter", 0.3f);
        // A groundSnap of 0 or less turns snapping off. Thickness, fork count and tip cap are held
        // at their lower bounds, while spread and falloff are used as given.
        float groundSnap = Math.max(0f, values.getFloat("groundSnap", 2.0f));
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
        int forkCount = Math.max(1, values.getInt("branchesPerFork", 2));
        float spread = values.getFloat("forkSpreadDegrees", 60.0f);
        float falloff = values.getFloat("damageFalloff", 0.85f);
        int maxTips = Math.max(1, values.getInt("maxActiveTips", 40));
        String school = values.getString("school",
                "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:soul"));
        RandomSource rand = level.f_46441_;

        // A new hit set is made each round. So an entity is damaged at most once per round, but
        // later rounds can hit it again, and within a round the first tip to reach it sets the
        // damage.
        Set<LivingEntity> hitThisRound = new HashSet<>();
        List<Tip> next = new ArrayList<>();

        for (Tip tip : active) {
            Vec3 end = tip.position().m_82549_(tip.direction().m_82490_(segLen));
            // Adds a uniform vertical offset in [-jitter, +jitter] before any snapping.
            end = end.m_82520_(0, (rand.m_188501_() * 2f - 1f) * jitter, 0);
            if (groundSnap > 0f) end = snapToGround(level, caster, end, groundSnap);
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, tip.position(), end, 5);
            }
            // The segment from the tip to its jittered, snapped end is the contact line, widened
            // by thickness.
            for (LivingEntity entity : SpellMakerUtil.gatherAlongLine(level, tip.position(), end, caster, thickness)) {
                if (!hitThisRound.add(entity)) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, entity, tip.damage(), school, values);
            }

            // Children are added only while next holds fewer than maxTips. Once the cap is
            // reached, later tips still grow and deal damage this round but leave no children.
            // With the defaults, 4 tips become 8, 16, 32 and then 40 after the cap trims the rest.
            if (next.size() < maxTips) {
                // Damage drops geometrically by round, e.g. 4.0, 3.4, 2.89 with falloff 0.85.
                float childDamage = tip.damage() * falloff;
                for (int i = 0; i < forkCount && next.size() < maxTips; i++) {
                    Vec3 childDir = deviateHorizontal(tip.direction(), spread, rand);
                    next.add(new Tip(end, childDir, childDamage));
                }
            }
        }

        // The lambda captures next, which becomes the following round's active list after delay
        // ticks with one round fewer left.
        DelayedTaskScheduler.schedule(() -> growRound(
                level, caster, values, next, genLeft - 1, delay), delay);
    }

    /**
     * Casts a ray from 1 block above the point down to maxDrop below it. On a hit, x and z are
     * kept and y becomes 0.1 above the surface: pos y 65 over a surface at 64 with maxDrop 2 gives
     * y 64.1. A miss leaves the point where it is.
     */
    private static Vec3 snapToGround(ServerLevel level, LivingEntity caster, Vec3 pos, float maxDrop) {
        Vec3 top = pos.m_82520_(0, 1.0, 0);
        Vec3 bottom = new Vec3(pos.f_82479_, pos.f_82480_ - maxDrop, pos.f_82481_);
        HitResult hit = level.m_45547_(new ClipContext(top, bottom,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() == HitResult.Type.MISS) return pos;
        return new Vec3(pos.f_82479_, hit.m_82450_().f_82480_ + 0.1, pos.f_82481_);
    }

    /**
     * Turns dir about the vertical axis by a uniform angle in [-maxDeg, +maxDeg] with a 2D
     * rotation on x and z, then normalizes with y forced to 0. For example, (1, 0, 0) turned 90
     * degrees gives (0, 0, 1).
     */
    private Vec3 deviateHorizontal(Vec3 dir, float maxDeg, RandomSource rand) {
        double yaw = (rand.m_188501_() * 2f - 1f) * maxDeg;
        double rad = Math.toRadians(yaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        Vec3 rotated = new Vec3(
                dir.f_82479_ * cos - dir.f_82481_ * sin,
                0,
                dir.f_82479_ * sin + dir.f_82481_ * cos);
        return rotated.m_82541_();
    }
}
