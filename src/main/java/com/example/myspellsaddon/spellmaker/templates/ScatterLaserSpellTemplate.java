/*
 * Casts a spell that raises up to MAX_SEEDS seed trails around the caster, gives each seed a
 * different nearby living target, then moves each seed toward its target one tick at a time
 * through DelayedTaskScheduler. cast claims targets through a shared set so no two seeds chase the
 * same entity. descend reschedules itself each tick until HomingStepUtil reports arrival, the seed
 * is within hitRadius, or a stop condition holds. pattern then redraws a ring and an X at the
 * target every tick for patternHoldTicks ticks. pierce deals damage only on ticks that are
 * multiples of patternDamageInterval.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Scatter Laser - up to 16 seed particles rise from the caster, each picks its own nearby target and
 * homes in on it, then on arrival paints a ground ring plus an X around the target; anything along the
 * ring/X paths is hit. Key parameters: seedCount, riseHeight, patternDamage, dotDurationTicks,
 * damageOverTime. A bound spell override, if present, replaces the whole cast.
 */
public class ScatterLaserSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper clamp for seedCount in cast, matching the cap named in the parameter label.
     */
    private static final int MAX_SEEDS = 16;
    /**
     * Step budget for descend: a seed that has not arrived after 80 scheduled steps just stops,
     * and no pattern is drawn for it.
     */
    private static final int MAX_DESCENT_TICKS = 80;

    @Override public String id() { return "scatter_laser"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Scatter Laser"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only
        // parameters are appended after it.
        List<ParamDef> shared = new ArrayList<>(List.of(
            ParamDef.particleParam("seedParticle", "minecraft:end_rod", "Seed / Homing Particle"),
            ParamDef.particleParam("patternParticle", "minecraft:electric_spark", "Ring & X Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("seedCount", 6, "Number of Seeds (capped at 16)"),
            ParamDef.floatParam("riseHeight", 6.0f, "How High Seeds Climb Before Homing"),
            ParamDef.intParam("hoverTicks", 8, "Hover Time Before Homing Begins"),
            ParamDef.floatParam("acquireRange", 18.0f, "Range to Find a Seed's Target"),
            ParamDef.floatParam("descentSpeed", 1.1f, "Homing Descent Speed (blocks/tick)"),
            ParamDef.floatParam("turnStrength", 0.4f, "Homing Turn Strength (0-1)"),
            ParamDef.floatParam("hitRadius", 1.2f, "Distance Counted as a Seed Hit"),
            ParamDef.floatParam("ringRadius", 2.2f, "Ground Ring Radius Around the Target"),
            ParamDef.floatParam("xLength", 3.0f, "Length of Each X Beam"),
            ParamDef.floatParam("patternThickness", 0.5f, "Ring / X Collision Thickness"),
            ParamDef.intParam("patternHoldTicks", 20, "How Long the Ring & X Persist"),
            ParamDef.intParam("patternDamageInterval", 5, "Damage Interval for the Ring & X"),
            ParamDef.floatParam("patternDamage", 3.0f, "Damage Per Ring/X Contact"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        shared.addAll(SpellMakerUtil.spellOnlyParams());
        return shared;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // An override consumes the whole cast, so no seeds are created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamped to 1..16: a configured 0 still fires one seed, and 40 fires 16.
        int seedCount = Math.min(MAX_SEEDS, Math.max(1, values.getInt("seedCount", 6)));
        float riseHeight = values.getFloat("riseHeight", 6.0f);
        int hoverTicks = Math.max(1, values.getInt("hoverTicks", 8));
        float acquireRange = values.getFloat("acquireRange", 18.0f);
        // Resolved once here for the rise trails, and again on every descend step; a null result
        // only skips drawing.
        ParticleOptions seed = SpellMakerUtil.resolveParticle(values.getResourceLocation("seedParticle", "minecraft:end_rod"));

        Vec3 origin = caster.m_146892_();
        // Shared across the loop so each seed claims a different target; with 3 entities in range
        // and 6 seeds, seeds 4 to 6 find nothing and only show their rise trail.
        Set<LivingEntity> taken = new HashSet<>();
        for (int i = 0; i < seedCount; i++) {
            // Seeds are spaced evenly on a 0.6-block circle; with 6 seeds the angle steps by 60
            // degrees.
            double ang = i * Math.PI * 2 / seedCount;
            Vec3 risePoint = origin.m_82520_(Math.cos(ang) * 0.6, riseHeight, Math.sin(ang) * 0.6);
            if (seed != null) SpellMakerUtil.spawnParticleLine(level, seed, origin, risePoint, 10);
            LivingEntity target = nearestUnclaimed(level, caster, origin, acquireRange, taken);
            if (target == null) continue;
            taken.add(target);
            // Initial heading is aimed at the target's eyes once the hover ends.
            DelayedTaskScheduler.schedule(() -> descend(level, caster, values, target, risePoint,
                    target.m_146892_().m_82546_(risePoint).m_82541_(), 0), hoverTicks);
        }
    }

    /**
     * Linear scan for the gathered entity closest to origin by m_82557_ that is not in claimed;
     * returns null when nothing is gathered or every candidate is already claimed, and ties keep
     * the first entity found.
     */
    private LivingEntity nearestUnclaimed(ServerLevel level, LivingEntity caster, Vec3 origin,
                                          double range, Set<LivingEntity> claimed) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, origin, range, caster)) {
            if (claimed.contains(e)) continue;
            double d = e.m_20182_().m_82557_(origin);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /**
     * One homing step per call: reads the tuning values fresh, advances the seed with
     * HomingStepUtil.step, draws the moved segment, then either starts the pattern or schedules
     * itself one tick later with the new position and heading.
     */
    private void descend(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target,
                         Vec3 position, Vec3 heading, int tick) {
        // Ends the chain silently when caster or target fails m_6084_, or when the step budget is
        // used up.
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_DESCENT_TICKS) return;
        // The floor stops a zero or negative speed from leaving the seed stuck until the step
        // limit.
        double speed = Math.max(0.05f, values.getFloat("descentSpeed", 1.1f));
        float turn = values.getFloat("turnStrength", 0.4f);
        float hitRadius = values.getFloat("hitRadius", 1.2f);
        ParticleOptions seedParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("seedParticle", "minecraft:end_rod"));

        HomingStepUtil.Step s = HomingStepUtil.step(position, heading, target.m_146892_(), speed, turn);
        if (seedParticle != null) SpellMakerUtil.spawnParticleLine(level, seedParticle, position, s.position, 5);

        // The distance test uses the position before this step, so a seed already within hitRadius
        // when the step begins also counts as arrived.
        if (s.arrived || position.m_82554_(target.m_146892_()) <= hitRadius) {
            // The pattern starts at tick 0, which is always a damage tick because 0 mod any
            // interval is 0.
            pattern(level, caster, values, target, 0);
            return;
        }
        DelayedTaskScheduler.schedule(() -> descend(level, caster, values, target, s.position, s.heading, tick + 1), 1);
    }

    /**
     * Each call draws one frame of the ring and X around the target's current position, so the
     * pattern follows a moving target, and reschedules itself until holdTicks frames have run.
     * Unlike descend, it stops only when the caster fails m_6084_, not the target.
     */
    private void pattern(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target, int tick) {
        int holdTicks = Math.max(1, values.getInt("patternHoldTicks", 20));
        if (!caster.m_6084_() || tick >= holdTicks) return;

        float radius = values.getFloat("ringRadius", 2.2f);
        float xLen = values.getFloat("xLength", 3.0f);
        float thickness = values.getFloat("patternThickness", 0.5f);
        float damage = values.getFloat("patternDamage", 3.0f);
        int dmgInterval = Math.max(1, values.getInt("patternDamageInterval", 5));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("patternParticle", "minecraft:electric_spark"));

        Vec3 center = target.m_20182_().m_82520_(0, 0.15, 0);
        // With interval 5 and hold 20, the damage ticks are 0, 5, 10 and 15, giving four hits in
        // total.
        boolean applyDamage = (tick % dmgInterval) == 0;
        // Fresh for each frame and shared by the ring and both X lines, so an entity touching
        // several segments is damaged once per damage tick.
        Set<LivingEntity> hit = new HashSet<>();

        // The segment count grows with the radius but never drops below 12; a radius of 2.2 gives
        // (int) 17.6 = 17 segments.
        int segs = Math.max(12, (int) (radius * 8));
        Vec3 prev = null;
        // Visits segs + 1 points so the last one lands at angle 2π and closes the ring; prev is
        // null at the first point, so exactly segs segments are drawn.
        for (int i = 0; i <= segs; i++) {
            double a = i * Math.PI * 2 / segs;
            Vec3 p = center.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            if (prev != null) {
                if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, prev, p, 3);
                if (applyDamage) pierce(level, caster, values, prev, p, damage, school, thickness, hit);
            }
            prev = p;
        }

        // Each X arm runs between offsets (-h,-h) and (h,h), so its span is xLen times the square
        // root of 2; xLen 3 gives about 4.24 blocks.
        double h = xLen * 0.5;
        Vec3[][] xLines = {
            {center.m_82520_(-h, 0, -h), center.m_82520_(h, 0, h)},
            {center.m_82520_(-h, 0, h), center.m_82520_(h, 0, -h)}
        };
        for (Vec3[] line : xLines) {
            // The particle count scales with length and is at least 6; xLen 3 gives 12.
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, line[0], line[1], Math.max(6, (int) (xLen * 4)));
            if (applyDamage) pierce(level, caster, values, line[0], line[1], damage, school, thickness, hit);
        }

        DelayedTaskScheduler.schedule(() -> pattern(level, caster, values, target, tick + 1), 1);
    }

    /**
     * Damages the entities SpellMakerUtil.gatherAlongLine returns for segment a to b, skipping any
     * already in hit; the caller's set carries across all ring and X segments of one frame, and
     * the caster is passed as both damage sources.
     */
    private void pierce(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 a, Vec3 b,
                        float damage, String school, float thickness, Set<LivingEntity> hit) {
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // Set.add returns false for an entity already hit this tick, which skips duplicate
            // damage. The hurt cooldown is cleared, so hits on later damage ticks still land.
            if (hit.add(e)) {
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
            }
        }
    }
}
