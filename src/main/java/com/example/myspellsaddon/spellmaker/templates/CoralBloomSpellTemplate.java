/*
 * Defines a summon spell that grows a branching particle tree upward from an aimed ground point,
 * then pulses area damage around it. cast draws a vertical trunk and passes a list of tips to
 * grow. Each tip is a [position, direction] pair. grow fans every tip into two or three children,
 * damages entities along each new segment and reschedules itself through DelayedTaskScheduler
 * until the capped generation count is reached. The last generation calls pulse directly, which
 * repeats on its own interval, and every scheduled step rereads its settings from the same
 * ParamValues and stops once the caster is not alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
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
 * Coral Bloom: grows a branching particle tree at the aimed point, one
 * generation at a time via {@link DelayedTaskScheduler}. Each new branch
 * damages entities along it; once fully grown the tree emits AoE pulses.
 */
public class CoralBloomSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the generations parameter; cast clamps the requested value into 1..6.
     */
    private static final int MAX_GENERATIONS = 6;
    /**
     * Cap on tips created in one generation: with three splits and six generations the counts
     * would be 3, 9, 27, 81, so the fourth generation stops at 64 and the remaining parents add no
     * children.
     */
    private static final int MAX_TIPS = 64;

    @Override
    public String id() {
        return "coral_bloom";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Coral Bloom";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only
        // parameters are appended next.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("branchParticle", "minecraft:end_rod", "Branch Particle"),
                ParamDef.particleParam("pulseParticle", "minecraft:glow", "Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("branchLength", 1.6f, "Length of Each Branch Segment"),
                ParamDef.floatParam("branchAngle", 32f, "Angle New Branches Fan Out (degrees)"),
                ParamDef.intParam("splitPerTip", 2, "Branches Per Tip Each Generation (2-3)"),
                ParamDef.intParam("generations", 4, "Growth Generations (capped at 6)"),
                ParamDef.intParam("growIntervalTicks", 7, "Ticks Between Generations"),
                ParamDef.floatParam("branchThickness", 0.4f, "Branch Collision Thickness"),
                ParamDef.floatParam("branchDamage", 4f, "Damage as a Branch Forms"),
                ParamDef.intParam("pulseCount", 4, "AoE Pulses After Full Growth"),
                ParamDef.intParam("pulseIntervalTicks", 12, "Pulse Interval"),
                ParamDef.floatParam("pulseDamage", 4f, "AoE Pulse Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When tryBoundSpellOverride reports that it handled the cast, none of this template's
        // growth runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The root sits 0.1 above the point enemyFeetPoint returns within aimRange.
        Vec3 rootPos = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 16f))
                .m_82520_(0.0, 0.1, 0.0);
        float segLength = values.getFloat("branchLength", 1.6f);
        List<Vec3[]> tips = new ArrayList<>();
        // The trunk is one segment straight up, stored with an upward unit direction in the same
        // [position, direction] layout grow expects for every tip.
        Vec3 firstTip = rootPos.m_82520_(0.0, segLength, 0.0);
        tips.add(new Vec3[]{firstTip, new Vec3(0.0, 1.0, 0.0)});

        ParticleOptions branchParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("branchParticle", "minecraft:end_rod"));
        // resolveParticle may return null, in which case the trunk is just not drawn; the trunk
        // never deals damage.
        if (branchParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, branchParticle, rootPos, firstTip, 6);
        }

        // Clamped to 1..6, so 0 still grows one generation and 10 grows six; counting starts at 1
        // with the first fan-out, so the trunk is not a generation.
        int generations = Math.min(MAX_GENERATIONS, Math.max(1, values.getInt("generations", 4)));
        grow(level, caster, values, rootPos, tips, 1, generations);
    }

    /**
     * Grows one generation: each tip fans out into new tips, damaging
     * entities along each new branch, then schedules the next generation
     * or, after the last one, the pulses.
     */
    private void grow(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 rootPos, List<Vec3[]> tips, int generation, int maxGenerations) {
        // A dead caster ends growth here, and no pulses follow because pulse is only reached from
        // the last generation.
        if (!caster.m_6084_()) return;
        float segLength = values.getFloat("branchLength", 1.6f);
        double coneRad = Math.toRadians(values.getFloat("branchAngle", 32f));
        // splitPerTip is forced into 2..3.
        int splitCount = Math.max(2, Math.min(3, values.getInt("splitPerTip", 2)));
        float branchThickness = values.getFloat("branchThickness", 0.4f);
        float branchDamage = values.getFloat("branchDamage", 4f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions branchParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("branchParticle", "minecraft:end_rod"));

        List<Vec3[]> nextTips = new ArrayList<>();
        // Fresh each generation: an entity crossed by several new branches in one generation takes
        // branchDamage once, but the next generation can hit it again.
        Set<LivingEntity> hitThisGen = new HashSet<>();

        for (Vec3[] tip : tips) {
            Vec3 tipPos = tip[0];
            Vec3 tipDir = tip[1];
            // Side axis for the fan; for a nearly vertical direction, such as the trunk's
            // straight-up one, the cross product with up would be near zero, so the x axis is used
            // instead.
            Vec3 perpendicular = Math.abs(tipDir.f_82480_) < 0.99 ? tipDir.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_() : new Vec3(1.0, 0.0, 0.0);
            for (int i = 0; i < splitCount && nextTips.size() < MAX_TIPS; i++) {
                // Children are spaced evenly around the parent and turned 0.6 rad further each
                // generation so layers twist; with two splits in generation 1 the angles are 0.6
                // and π+0.6.
                double yaw = (Math.PI * 2.0 * i) / splitCount + generation * 0.6;
                // Unit vector around the parent axis, mixing the side axis and dir × side by cos
                // and sin of yaw.
                Vec3 spread = perpendicular.m_82490_(Math.cos(yaw)).m_82549_(tipDir.m_82537_(perpendicular).m_82490_(Math.sin(yaw)));
                // Tilts the parent direction by branchAngle toward spread; at 32 degrees that is
                // about 0.848 of the parent plus 0.530 of spread, then normalized.
                Vec3 childDir = tipDir.m_82490_(Math.cos(coneRad)).m_82549_(spread.m_82490_(Math.sin(coneRad))).m_82541_();
                Vec3 childEnd = tipPos.m_82549_(childDir.m_82490_(segLength));

                if (branchParticle != null) {
                    SpellMakerUtil.spawnParticleLine(level, branchParticle, tipPos, childEnd, 5);
                }
                for (LivingEntity victim : SpellMakerUtil.gatherAlongLine(level, tipPos, childEnd, caster, branchThickness)) {
                    if (hitThisGen.add(victim)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, victim, branchDamage, school, values);
                    }
                }
                // Every child becomes a tip for the next generation whether or not it hit
                // anything.
                nextTips.add(new Vec3[]{childEnd, childDir});
            }
        }

        // Pulses start in the same tick the final generation is drawn; that generation's nextTips
        // are never grown.
        if (generation >= maxGenerations) {
            // Full growth: start the AoE pulses.
            pulse(level, caster, values, rootPos, 0);
            return;
        }
        // At least one tick apart; the scheduled call gets nextTips and the same root, so each
        // generation grows from the previous one's ends.
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 7));
        DelayedTaskScheduler.schedule(() -> {
            grow(level, caster, values, rootPos, nextTips, generation + 1, maxGenerations);
        }, growInterval);
    }

    /**
     * Fires pulse number pulse, counting from 0, then schedules the next; the call after the last
     * returns at the count check, and a pulseCount of 0 or less fires none.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 rootPos, int pulse) {
        int pulseCount = Math.max(0, values.getInt("pulseCount", 4));
        if (!caster.m_6084_() || pulse >= pulseCount) return;
        // The radius is the segment length times the stored generations value plus one: defaults
        // give 1.6 × 5 = 8 blocks.
        float radius = values.getFloat("branchLength", 1.6f) * (values.getInt("generations", 4) + 1);
        ParticleOptions pulseParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("pulseParticle", "minecraft:glow"));
        if (pulseParticle != null) {
            // Burst centred half the radius above the root, 4 blocks by default, with a spread of
            // 0.4 of the radius, 3.2 on each axis.
            SpellParticles.send(level, pulseParticle, rootPos.f_82479_, rootPos.f_82480_ + radius * 0.5, rootPos.f_82481_, 14,
                    radius * 0.4, radius * 0.4, radius * 0.4, 0.02);
        }
        // Same raised centre as the particles; no hit set is kept between pulses, so a target that
        // stays inside takes pulseDamage every pulse.
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level,
                rootPos.m_82520_(0.0, radius * 0.5, 0.0), radius, caster);
        for (LivingEntity victim : targets) {
            SpellMakerUtil.applyDamage(level, caster, caster, victim, values.getFloat("pulseDamage", 4f),
                    values.getString("school", "irons_spellbooks:ice"), values);
        }
        int pulseInterval = Math.max(1, values.getInt("pulseIntervalTicks", 12));
        DelayedTaskScheduler.schedule(() -> {
            pulse(level, caster, values, rootPos, pulse + 1);
        }, pulseInterval);
    }
}
