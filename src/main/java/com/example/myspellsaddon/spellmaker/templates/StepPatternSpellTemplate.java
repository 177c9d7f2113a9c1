/*
 * Moves the caster through a series of steps, teleporting or dashing to each point. Each step is
 * an angle and a distance, measured from the position and flat facing captured at cast time. cast
 * reads the parameters, builds the step list and the horizontal forward vector, then hands off to
 * stepTick. stepTick performs one step and reschedules itself through DelayedTaskScheduler for the
 * next index after the configured delay. Origin and facing are fixed once, so every step is placed
 * relative to the starting spot rather than chained from the previous step.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class StepPatternSpellTemplate implements SpellMakerTemplate {
    public String id() {
        return "step_pattern";
    }

    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    public String displayName() {
        return "Step Pattern";
    }

    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.floatParam("step1Angle", 0.0F, "Step 1 Angle (degrees)"),
                ParamDef.floatParam("step1Distance", 3.0F, "Step 1 Distance"),
                ParamDef.intParam("stepDelayTicks", 4, "Delay Between Steps (ticks)"),
                ParamDef.boolParam("teleport", true, "Teleport (OFF = Dash)"),
                ParamDef.floatParam("dashSpeed", 1.2F, "Dash Speed (if not teleporting)")
        ));
        // The shared spell parameters are appended after this template's own, so they appear last
        // in the list.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        // When the override handles the cast, no steps run at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;

        // Clamped to at least 1, so a zero or negative setting still waits one tick between steps.
        int delayTicks = Math.max(1, values.getInt("stepDelayTicks", 4));
        boolean teleport = values.getBoolean("teleport", true);
        float dashSpeed = values.getFloat("dashSpeed", 1.2F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:portal"));

        List<double[]> steps = new ArrayList<>();
        steps.add(new double[]{values.getFloat("step1Angle", 0.0F), values.getFloat("step1Distance", 3.0F)});
        // With extraStepCount 2 the loop reads the step2 and step3 keys, giving three steps in
        // all; a count of 0 or below leaves only step 1. Missing keys fall back to 0 degrees and
        // 3.0 distance.
        int extraSteps = values.getInt("extraStepCount", 0);
        for (int i = 2; i <= 1 + extraSteps; i++) {
            String idx = String.valueOf(i);
            steps.add(new double[]{
                    values.getFloat("step" + idx + "Angle", 0.0F),
                    values.getFloat("step" + idx + "Distance", 3.0F)
            });
        }

        Vec3 origin = entity.m_20182_();
        Vec3 forward = entity.m_20154_();
        // The vertical component is dropped so looking up or down does not tilt the pattern; a
        // near-vertical look leaves an almost zero vector, so it falls back to +Z.
        Vec3 fwd = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        if (fwd.m_82556_() < 0.0001D) fwd = new Vec3(0.0D, 0.0D, 1.0D);
        else fwd = fwd.m_82541_();

        stepTick(level, entity, origin, fwd, steps, 0, delayTicks, teleport, dashSpeed, particle);
    }

    private void stepTick(
            ServerLevel level, LivingEntity entity, Vec3 origin, Vec3 fwd,
            List<double[]> steps, int idx, int delayTicks,
            boolean teleport, float dashSpeed,
            ParticleOptions particle
    ) {
        // This guard is the only thing that ends the chain: it stops once the caster dies or every
        // step has been used.
        if (!entity.m_6084_() || idx >= steps.size()) return;

        double[] step = steps.get(idx);
        double angleRad = Math.toRadians(step[0]);
        double distance = step[1];

        // Rotates the flat forward vector about the vertical axis; with forward (0,0,1) and 90
        // degrees, dx = -1 and dz = 0, so a distance of 3 lands 3 blocks along -X.
        double dx = fwd.f_82479_ * Math.cos(angleRad) - fwd.f_82481_ * Math.sin(angleRad);
        double dz = fwd.f_82479_ * Math.sin(angleRad) + fwd.f_82481_ * Math.cos(angleRad);
        // The target keeps the origin's height, so steps do not follow terrain.
        Vec3 target = new Vec3(origin.f_82479_ + dx * distance, origin.f_82480_, origin.f_82481_ + dz * distance);

        if (particle != null) {
            // The trail runs from where the caster is now, which after earlier dashes may differ
            // from the previous target.
            SpellMakerUtil.spawnParticleLine(level, particle, entity.m_20182_(), target, 6);
        }
        if (teleport) {
            entity.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
        } else {
            // A dash only sets velocity toward the target at dashSpeed and does not guarantee
            // arrival; it is skipped when within 0.01 blocks, where normalizing would be unstable.
            Vec3 delta = target.m_82546_(entity.m_20182_());
            if (delta.m_82556_() > 0.0001D) {
                entity.m_20256_(delta.m_82541_().m_82490_(dashSpeed));
                // Flags the new velocity to be sent to the client and clears built-up fall
                // distance so the dash does not cause fall damage.
                entity.f_19864_ = true;
                entity.f_19789_ = 0.0F;
            }
        }

        // Scheduled even after the last step; that call returns at the guard above.
        DelayedTaskScheduler.schedule(
                () -> stepTick(level, entity, origin, fwd, steps, idx + 1, delayTicks, teleport, dashSpeed, particle),
                delayTicks
        );
    }
}
