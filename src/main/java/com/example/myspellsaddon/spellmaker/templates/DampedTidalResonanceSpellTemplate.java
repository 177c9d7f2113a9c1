/*
 * Sweeps a level beam back and forth around the caster's aim heading with a swing that shrinks
 * over time, then ends with a punch at the beam's resting end. cast works out the heading and both
 * particles once, then starts sway at tick 0. sway draws the beam, damages entities at its tip and
 * reschedules itself through DelayedTaskScheduler every stepDelayTicks. It carries origin and
 * baseAngle unchanged, so the sweep stays anchored where the cast began. Params are read again on
 * every step. The step that reaches totalTicks fires the settle punch and schedules nothing more.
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

public class DampedTidalResonanceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "damped_tidal_resonance"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Damped Tidal Resonance"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("waveParticle", "minecraft:splash", "Wave Beam Particle"),
                ParamDef.particleParam("settleParticle", "minecraft:bubble_pop", "Settle Punch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("beamLength", 10f, "Beam Length"),
                ParamDef.floatParam("startAmplitudeDegrees", 55f, "Starting Swing Amplitude"),
                ParamDef.floatParam("decayRate", 0.15f, "Amplitude Decay Rate"),
                ParamDef.intParam("periodTicks", 14, "Ticks Per Swing"),
                ParamDef.intParam("totalTicks", 60, "Total Simulation Ticks"),
                ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
                ParamDef.floatParam("tipDamage", 3.5f, "Beam Tip Damage"),
                ParamDef.floatParam("punchRadius", 4f, "Settle Punch Radius"),
                ParamDef.floatParam("punchDamage", 20f, "Settle Punch Damage"),
                ParamDef.floatParam("collisionRadius", 1.4f, "Beam Tip Collision Thickness")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override returns true it has handled the cast, so none of the beam
        // logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The pivot is captured once, 1.2 above the point m_20182_ returns, so the beam keeps
        // swinging from the cast spot even if the caster walks away.
        Vec3 origin = caster.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 look = caster.m_20154_();
        // Only the f_82481_ and f_82479_ components set the heading, and the tip offsets add 0 on
        // the middle axis, so the beam stays level whatever the look vector's f_82480_.
        double initialAngle = Math.atan2(look.f_82481_, look.f_82479_);
        ParticleOptions wave = SpellMakerUtil.resolveParticle(params.getResourceLocation("waveParticle", "minecraft:splash"));
        ParticleOptions settle = SpellMakerUtil.resolveParticle(params.getResourceLocation("settleParticle", "minecraft:bubble_pop"));
        sway(level, caster, params, origin, initialAngle, wave, settle, 0);
    }

    private void sway(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin,
                      double baseAngle, ParticleOptions wave, ParticleOptions settle, int tick) {
        // A false m_6084_ on the caster ends the chain, because this is the only place the next
        // step would be scheduled.
        if (!caster.m_6084_()) return;

        // Both values are clamped to at least 1, which keeps the divisions by period below from
        // dividing by zero.
        int total = Math.max(1, params.getInt("totalTicks", 60));
        int period = Math.max(1, params.getInt("periodTicks", 14));
        double startAmp = Math.toRadians(params.getFloat("startAmplitudeDegrees", 55f));
        double decay = params.getFloat("decayRate", 0.15f);
        double beamLen = params.getFloat("beamLength", 10f);
        float colRadius = params.getFloat("collisionRadius", 1.4f);

        // Sinusoidal swing around the aim direction whose amplitude decays exponentially over time.
        double amplitude = startAmp * Math.exp(-decay * ((double) tick / period));
        // The sine is zero at tick 0 and every half period, so the beam starts on the aim heading
        // and crosses it twice per swing; with a 2-tick step and a 14-tick period the
        // quarter-period peak at tick 3.5 is never sampled exactly.
        double angle = baseAngle + amplitude * Math.sin(2 * Math.PI * tick / period);
        Vec3 tip = origin.m_82520_(Math.cos(angle) * beamLen, 0, Math.sin(angle) * beamLen);

        if (wave != null) {
            BranchingParticleUtil.drawPath(level, wave, t -> origin.m_165921_(tip, t), 18);
        }

        // The box surrounds only the tip, colRadius out sideways and a fixed 1.5 up and down, so
        // entities along the rest of the beam are not hit.
        AABB box = new AABB(tip.f_82479_ - colRadius, tip.f_82480_ - 1.5, tip.f_82481_ - colRadius,
                tip.f_82479_ + colRadius, tip.f_82480_ + 1.5, tip.f_82481_ + colRadius);
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class, box, e -> e != caster && e.m_6084_());
        // applyDamage is called again on every step a target stays in the box, so slow swings near
        // the end can hit the same entity repeatedly.
        for (LivingEntity target : hit) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    params.getFloat("tipDamage", 3.5f), params.getString("school", "irons_spellbooks:ice"), false, 0, 0);
        }

        int step = Math.max(1, params.getInt("stepDelayTicks", 2));
        // The end check comes after drawing and damage, so the final step still hits; with
        // defaults the steps run at ticks 0, 2, … 60, which is 31 steps.
        if (tick >= total) {
            // The punch lands at the unswung heading baseAngle, not wherever the last swing left
            // the tip.
            Vec3 settlePos = origin.m_82520_(Math.cos(baseAngle) * beamLen, 0, Math.sin(baseAngle) * beamLen);
            if (settle != null) {
                SpellParticles.send(level, settle, settlePos.f_82479_, settlePos.f_82480_, settlePos.f_82481_, 130, 1.5, 1.0, 1.5, 0.1);
            }
            BranchingParticleUtil.damageArea(level, caster, settlePos, params.getFloat("punchRadius", 4f),
                    params.getFloat("punchDamage", 20f), params.getString("school", "irons_spellbooks:ice"));
            return;
        }

        // tick advances by step, and the task is delayed by the same number of ticks, so tick
        // tracks real elapsed ticks.
        DelayedTaskScheduler.schedule(() -> sway(level, caster, params, origin, baseAngle, wave, settle, tick + step), step);
    }
}
