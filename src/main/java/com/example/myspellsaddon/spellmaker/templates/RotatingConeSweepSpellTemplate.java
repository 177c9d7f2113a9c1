/*
 * Sweeps a flat damage cone around the caster over time. cast records the caster's yaw, then
 * starts a chain of tick calls that reschedules itself one tick later, for sweepDurationTicks
 * ticks. Each tick turns the cone's axis a proportional step through sweepArcDegrees, centred on
 * that starting yaw, and draws a particle line along the axis. On every damageIntervalTicks-th
 * tick it hands the axis to checkCone, which damages living entities inside the cone. Parameters
 * are re-read from the same ParamValues on every tick.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Unique: a damage cone that sweeps through an arc centred on the caster's facing. */
public class RotatingConeSweepSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "rotating_cone_sweep";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Rotating Cone Sweep";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:flame", "Sweep Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 10.0f, "Sweep Range"),
                ParamDef.floatParam("coneHalfAngleDegrees", 20.0f, "Cone Half-Angle (degrees)"),
                ParamDef.floatParam("sweepArcDegrees", 360.0f, "Total Arc Swept Over the Duration"),
                ParamDef.intParam("sweepDurationTicks", 60, "Sweep Duration (ticks)"),
                ParamDef.floatParam("damagePerTick", 2.0f, "Damage Per Contact Tick"),
                ParamDef.intParam("damageIntervalTicks", 4, "How Often Contact Damage Applies"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only parameters go after this template's own, so the list is copied
        // into an ArrayList because List.of cannot be appended to.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Clamped to at least 1 so the progress division in tick never divides by zero; a zero or
        // negative setting runs a single tick.
        int duration = Math.max(1, values.getInt("sweepDurationTicks", 60));
        // Captured once, so the sweep stays centred on the facing at cast time even if the caster
        // turns afterwards.
        float startYaw = caster.m_146908_();
        tick(level, caster, values, startYaw, duration, 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      float startYaw, int durationTicks, int tick) {
        // Ends the chain; with the default of 60, ticks 0 to 59 run.
        if (!caster.m_6084_() || tick >= durationTicks) {
            return;
        }

        float arcDegrees = values.getFloat("sweepArcDegrees", 360.0f);
        float progress = Mth.m_14036_((float) tick / durationTicks, 0.0f, 1.0f);
        // Example with arc 360 and start yaw 90: tick 0 gives -90, tick 30 of 60 gives 90, and
        // tick 59 gives about 264, so the sweep runs from start minus half the arc toward start
        // plus half.
        float currentYaw = startYaw - arcDegrees * 0.5f + arcDegrees * progress;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // Only yaw is used, so the cone's axis is always horizontal.
        Vec3 forward = yawToVector(currentYaw);
        float range = values.getFloat("range", 10.0f);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:flame"));
        // When the particle id resolves to null, the visual line is skipped but damage checks
        // still run.
        if (particle != null) {
            Vec3 end = origin.m_82549_(forward.m_82490_(range));
            SpellMakerUtil.spawnParticleLine(level, particle, origin, end, 10);
        }

        int damageInterval = Math.max(1, values.getInt("damageIntervalTicks", 4));
        // Example with interval 4 over 60 ticks: checks run on ticks 0, 4, 8 and so on, 15 in all.
        if (tick % damageInterval == 0) {
            checkCone(level, caster, values, origin, forward, range);
        }

        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, startYaw, durationTicks, tick + 1), 1);
    }

    private void checkCone(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 origin, Vec3 forward, float range) {
        float maxAngle = values.getFloat("coneHalfAngleDegrees", 20.0f);
        float damage = values.getFloat("damagePerTick", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");

        // A cube of side 2 × range is only a coarse search; the distance test below trims it to a
        // sphere.
        AABB area = new AABB(origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
                origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                e -> e != caster && e.m_6084_())) {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin);
            double distance = toTarget.m_82553_();
            // Skips targets in the cube's corners beyond range, and targets whose centre sits on
            // the origin, where normalising the offset would be meaningless.
            if (distance > range || distance < 0.0001) {
                continue;
            }
            // The dot product of two unit vectors is the cosine of the angle between them, so acos
            // yields 0 to π radians. Because forward is flat, a target's height difference also
            // widens this angle.
            double angle = Math.acos(forward.m_82541_().m_82526_(toTarget.m_82541_()));
            // The half-angle is measured from the axis, so the default of 20 gives a cone 40
            // degrees wide.
            if (Math.toDegrees(angle) <= maxAngle) {
                // The hurt cooldown is cleared, so contact checks closer together than it all land.
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
    }

    /**
     * Yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
     */
    private Vec3 yawToVector(float yawDegrees) {
        double rads = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(rads), 0.0, Math.cos(rads));
    }
}
