/*
 * Swings a fan of horizontal beams from a point fixed above the caster at cast time. Each strand
 * is phase-shifted, so the fan ripples like a wave. cast resolves the particles, the base heading
 * and the total step count, then starts oscillate. oscillate draws every strand, damages anything
 * in a box around each beam tip, and reschedules itself with the step advanced by the step delay.
 * At the final step it fires a one-time collapse burst. There is no hit memory, so one entity can
 * be damaged by several strands and on every step.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A fan of beams swings back and forth from the caster, each strand slightly
 * out of phase, damaging whatever the beam tips touch; when the swinging ends
 * the fan collapses into a damaging burst around the origin.
 */
public class PendulumWaveLashSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on strands drawn and checked per step, whatever strandCount is set to.
     */
    private static final int MAX_STRAND_COUNT = 32;

    @Override
    public String id() {
        return "pendulum_wave_lash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Pendulum Wave Lash";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("strandParticle", "minecraft:electric_spark", "Strand Particle"),
                ParamDef.particleParam("collapseParticle", "minecraft:end_rod", "Collapse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("strandCount", 5, "Strand Count"),
                ParamDef.floatParam("beamLength", 9.0f, "Beam Length"),
                ParamDef.floatParam("amplitudeDegrees", 40.0f, "Swing Amplitude"),
                ParamDef.intParam("periodTicks", 20, "Ticks Per Full Swing"),
                ParamDef.intParam("periodCount", 3, "Number Of Full Periods"),
                ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
                ParamDef.floatParam("tipDamage", 3.0f, "Beam Tip Damage"),
                ParamDef.floatParam("collapseRadius", 4.5f, "Collapse Radius"),
                ParamDef.floatParam("collapseDamage", 22.0f, "Collapse Damage"),
                ParamDef.floatParam("collisionRadius", 1.2f, "Beam Tip Collision Thickness")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The center is fixed for the whole spell and does not follow the caster afterwards.
        Vec3 center = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
        Vec3 look = caster.m_20154_();
        // atan2 of the z and x parts gives the heading that the cos/sin pair in oscillate maps
        // back onto x and z.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        ParticleOptions strandParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("strandParticle", "minecraft:electric_spark"));
        ParticleOptions collapseParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("collapseParticle", "minecraft:end_rod"));
        // 20 ticks × 3 periods gives 60. With step delay 2, steps 0 through 60 run 31 calls; with
        // delay 7, the collapse comes at step 63, the first step not below 60.
        int totalSteps = Math.max(1, params.getInt("periodTicks", 20))
                * Math.max(1, params.getInt("periodCount", 3));
        oscillate(level, caster, params, center, baseAngle, strandParticle, collapseParticle, 0, totalSteps);
    }

    private void oscillate(ServerLevel level, LivingEntity caster, ParamValues params,
                           Vec3 center, double baseAngle,
                           ParticleOptions strandParticle, ParticleOptions collapseParticle,
                           int step, int totalSteps) {
        // Failing this check ends the chain with no collapse burst.
        if (!caster.m_6084_()) return;
        // Clamped to the range 1 to 32.
        int strands = Math.min(MAX_STRAND_COUNT, Math.max(1, params.getInt("strandCount", 5)));
        double amplitude = Math.toRadians(params.getFloat("amplitudeDegrees", 40.0f));
        int periodTicks = Math.max(1, params.getInt("periodTicks", 20));
        double beamLength = params.getFloat("beamLength", 9.0f);
        float collisionRadius = params.getFloat("collisionRadius", 1.2f);

        for (int i = 0; i < strands; i++) {
            // Each strand lags the previous one by π/(2 × strands). With 5 strands that is π/10,
            // so the last strand trails by 2π/5.
            double angle = baseAngle + amplitude * Math.sin(2 * Math.PI * step / periodTicks
                    + i * (Math.PI / (strands * 2.0)));
            // Tips are beamLength away on the horizontal plane, at the center's height.
            Vec3 endPoint = center.m_82520_(Math.cos(angle) * beamLength, 0, Math.sin(angle) * beamLength);
            if (strandParticle != null) {
                // Samples the center-to-tip path 16 times.
                BranchingParticleUtil.drawPath(level, strandParticle, t -> center.m_165921_(endPoint, t), 16);
            }
            // Only the tip is tested, using a box of collisionRadius horizontally and ±1.5
            // vertically. Entities along the beam's length are not hit.
            for (LivingEntity hit : level.m_6443_(LivingEntity.class, new AABB(
                    endPoint.f_82479_ - collisionRadius,
                    endPoint.f_82480_ - 1.5,
                    endPoint.f_82481_ - collisionRadius,
                    endPoint.f_82479_ + collisionRadius,
                    endPoint.f_82480_ + 1.5,
                    endPoint.f_82481_ + collisionRadius
            ), candidate -> candidate != caster && candidate.m_6084_())) {
                // Flat tip damage with no scaling. Overlapping tips can each deal it on the same
                // step.
                SpellMakerUtil.applyDamage(level, caster, caster, hit, params.getFloat("tipDamage", 3.0f),
                        params.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
            }
        }

        // The final step has already drawn and hit with its beams before the collapse fires.
        if (step >= totalSteps) {
            if (collapseParticle != null) {
                // 120 particles, spread 0.3 × beamLength sideways (2.7 for length 9) and 1.0
                // vertically.
                SpellParticles.send(level, collapseParticle, center.f_82479_, center.f_82480_, center.f_82481_,
                        120, beamLength * 0.3, 1.0, beamLength * 0.3, 0.08);
            }
            BranchingParticleUtil.damageArea(level, caster, center,
                    params.getFloat("collapseRadius", 4.5f),
                    params.getFloat("collapseDamage", 22.0f),
                    params.getString("school", "irons_spellbooks:evocation"));
            return;
        }

        // The step advances by the same amount as the delay, so it counts elapsed ticks and the
        // sine keeps real-time pacing whatever delay is chosen.
        DelayedTaskScheduler.schedule(() -> oscillate(level, caster, params, center, baseAngle,
                strandParticle, collapseParticle, step + Math.max(1, params.getInt("stepDelayTicks", 2)), totalSteps),
                Math.max(1, params.getInt("stepDelayTicks", 2)));
    }
}
