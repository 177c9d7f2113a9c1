/*
 * Fires a chain of horizontal blade sweeps around the caster, each swing scheduled from the one
 * before. cast starts the chain, and spin re-reads the parameters on every step. Each step turns
 * the sweep by angleStepDegrees and shortens the wait before the next swing. The chain ends with
 * one longer, stronger finishing swing.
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

/**
 * A blade that spins up faster with each consecutive swing — it starts slow and ramps its swing
 * interval down toward a minimum, then ends with a single, much more damaging burst swing.
 */
public class SpinUpBladeSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on the maxSteps parameter, whatever value is configured.
     */
    private static final int MAX_STEPS = 60;

    @Override
    public String id() {
        return "spin_up_blade";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Spin-Up Blade";
    }

    @Override
    public List<ParamDef> params() {
        // A mutable list, so the shared spell-only params can be appended; these keys must match
        // the ones spin reads.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Blade Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("bladeLength", 3.5f, "Blade Reach"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Blade Collision Thickness"),
                ParamDef.floatParam("bladeDamage", 3.0f, "Damage Per Sweep"),
                ParamDef.floatParam("angleStepDegrees", 30.0f, "Degrees the Blade Rotates Per Step"),
                ParamDef.intParam("maxSteps", 20, "Total Sweep Steps Before the Finisher (capped at 60)"),
                ParamDef.intParam("startIntervalTicks", 6, "Starting Ticks Between Sweeps"),
                ParamDef.intParam("minIntervalTicks", 1, "Fastest the Spin Ramps Down To"),
                ParamDef.intParam("intervalDecay", 1, "Ticks Shaved Off the Interval Per Step"),
                ParamDef.floatParam("finalBurstMultiplier", 2.5f, "Damage Multiplier on the Finishing Sweep")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override handles the cast, no sweep chain starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The first swing fires at once at angle 0; the interval floor of 1 keeps a zero or
        // negative start from giving a zero-tick delay.
        spin(level, caster, p, 0.0, 0, Math.max(1, p.getInt("startIntervalTicks", 6)));
    }

    private void spin(ServerLevel level, LivingEntity caster, ParamValues p, double angleDeg, int step, int interval) {
        if (!caster.m_6084_()) return;
        // Steps 0 to maxSteps-1 are normal swings and step maxSteps is the finisher, so the
        // default of 20 gives 21 swings.
        int maxSteps = Math.min(MAX_STEPS, Math.max(1, p.getInt("maxSteps", 20)));
        float reach = p.getFloat("bladeLength", 3.5f);
        // The floor of 0.1 keeps a zero or negative thickness from shrinking the hit sweep away.
        float thickness = Math.max(0.1f, p.getFloat("collisionThickness", 0.6f));
        float baseDamage = p.getFloat("bladeDamage", 3.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:sweep_attack"));

        boolean isFinal = step >= maxSteps;
        double rad = Math.toRadians(angleDeg);
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves x and z near zero, so a fixed +Z heading is used to
        // keep the rotation defined.
        flatLook = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // Rotate the flat facing direction within the horizontal plane as the spin advances.
        Vec3 swingDir = new Vec3(
                flatLook.f_82479_ * Math.cos(rad) - flatLook.f_82481_ * Math.sin(rad),
                0,
                flatLook.f_82479_ * Math.sin(rad) + flatLook.f_82481_ * Math.cos(rad));

        // The sweep starts at the caster's position, raised by half of m_20206_().
        Vec3 start = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // The finisher reaches 1.3 times as far: the default 3.5 becomes 4.55.
        Vec3 end = start.m_82549_(swingDir.m_82490_(isFinal ? reach * 1.3 : reach));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, start, end, 6);
        // With the defaults, the finisher deals 3.0 × 2.5 = 7.5.
        float damage = isFinal ? baseDamage * p.getFloat("finalBurstMultiplier", 2.5f) : baseDamage;
        // No hit set is kept across swings, so a target standing in the arc can be struck again by
        // later swings.
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
        }
        // The finisher schedules nothing, which ends the chain.
        if (isFinal) return;

        // Ramp up: each consecutive swing comes faster (interval shrinks toward the floor).
        int nextInterval = Math.max(Math.max(1, p.getInt("minIntervalTicks", 1)),
                interval - Math.max(0, p.getInt("intervalDecay", 1)));
        // With 30 degrees per step, the blade passes facing direction 90° at step 3 (flatLook
        // (0,0,1) gives swingDir (-1,0,0)).
        double stepDeg = p.getFloat("angleStepDegrees", 30.0f);
        // The current interval is the delay before the next swing. With defaults 6/1/1 the gaps
        // run 6,5,4,3,2,1,1…; a negative decay is clamped to 0, which keeps the speed constant.
        DelayedTaskScheduler.schedule(() -> spin(level, caster, p, angleDeg + stepDeg, step + 1, nextInterval), interval);
    }
}
