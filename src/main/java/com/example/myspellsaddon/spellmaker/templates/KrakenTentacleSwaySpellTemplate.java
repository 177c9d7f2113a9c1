/*
 * Schedules a self-repeating animation in which evenly spaced tentacle lines around a fixed centre
 * point sway in and out, hurting whatever is near each tip on every step, then ends with one heavy
 * area strike at the centre. cast resolves the centre, the two particles and the total length in
 * ticks once, then starts sway at tick 0. Each sway call draws and damages for its tick, then
 * either schedules the next call stepDelayTicks later or, once the tick reaches the total,
 * delivers the strike and stops. Parameters other than those resolved in cast are read again on
 * every step.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.phys.Vec3;

/**
 * Kraken Tentacle Sway — multiple tentacles rise from the ground and sway side to side, then settle
 * with a heavy strike.
 *
 * Each tentacle is an independently animated line, so its base stays anchored on the ground point
 * while its tip radius and height oscillate on different phases — the tentacles visibly writhe out of
 * phase. After {@code swayCycles} full sway periods the strike damage lands at the centre.
 */
public class KrakenTentacleSwaySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on tentacleCount; each step draws and damages once per tentacle, so this caps
     * the work done per step.
     */
    private static final int MAX_TENTACLE_COUNT = 32;

    @Override
    public String id() {
        return "kraken_tentacle_sway";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Kraken Tentacle Sway";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("tentacleParticle", "minecraft:squid_ink", "Tentacle Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:bubble_pop", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("tentacleCount", 6, "Tentacle Count"),
                ParamDef.floatParam("baseRadius", 5.0F, "Tentacle Base Radius"),
                ParamDef.floatParam("swayAmplitude", 2.0F, "Sway Amplitude"),
                ParamDef.intParam("periodTicks", 16, "Sway Period Ticks"),
                ParamDef.intParam("swayCycles", 2, "Number Of Sway Cycles"),
                ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
                ParamDef.floatParam("swayDamage", 2.5F, "Per-Tick Sway Damage"),
                ParamDef.floatParam("strikeDamage", 22.0F, "Final Strike Damage"),
                ParamDef.floatParam("strikeRadius", 4.0F, "Final Strike Radius"),
                ParamDef.floatParam("collisionRadius", 1.0F, "Tentacle Tip Collision Thickness")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 centre = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0F);
        ParticleOptions tentacleParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("tentacleParticle", "minecraft:squid_ink"));
        ParticleOptions strikeParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("strikeParticle", "minecraft:bubble_pop"));
        // Both factors are floored at 1 before multiplying, so the total is at least 1; with the
        // defaults, 16 × 2 gives 32 ticks.
        int totalTicks = Math.max(1, params.getInt("periodTicks", 16))
                * Math.max(1, params.getInt("swayCycles", 2));
        sway(level, caster, params, centre, tentacleParticle, strikeParticle, 0, totalTicks);
    }

    private void sway(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 centre,
                      ParticleOptions tentacleParticle, ParticleOptions strikeParticle,
                      int tick, int totalTicks) {
        // When the caster check fails the chain ends here, so neither later steps nor the final
        // strike happen.
        if (!caster.m_6084_()) return;
        int count = Math.min(MAX_TENTACLE_COUNT, Math.max(1, params.getInt("tentacleCount", 6)));
        double baseRadius = params.getFloat("baseRadius", 5.0F);
        double amplitude = params.getFloat("swayAmplitude", 2.0F);
        int period = Math.max(1, params.getInt("periodTicks", 16));
        float collision = params.getFloat("collisionRadius", 1.0F);

        for (int i = 0; i < count; i++) {
            // Fixed spoke angle for tentacle i; with 6 tentacles the bases sit 60 degrees apart on
            // a circle of baseRadius around the centre.
            double angle = 2 * Math.PI * i / count;
            // The phase turns once every period ticks, and each tentacle is offset by i·π/count,
            // half its angular spacing, so neighbours peak at different times; with 6 tentacles,
            // tentacle 1 leads tentacle 0 by π/6.
            double phase = 2 * Math.PI * tick / period + i * (2 * Math.PI / count) * 0.5;
            // The tip radius swings between baseRadius − amplitude and baseRadius + amplitude, 3
            // to 7 blocks with the defaults, while the base stays on the baseRadius circle.
            double tipRadius = baseRadius + amplitude * Math.sin(phase);
            Vec3 base = centre.m_82520_(Math.cos(angle) * baseRadius, 0, Math.sin(angle) * baseRadius);
            // Tip height runs from 1.5 to 1.5 + 0.3·|amplitude|, so 1.5 to 2.1 with the defaults,
            // and peaks whenever the radial swing is at either extreme.
            Vec3 tip = centre.m_82520_(Math.cos(angle) * tipRadius, 1.5 + Math.abs(amplitude * Math.sin(phase)) * 0.3,
                    Math.sin(angle) * tipRadius);
            if (tentacleParticle != null) BranchingParticleUtil.drawPath(level, tentacleParticle,
                    t -> base.m_165921_(tip, t), 10);
            // Damage lands at every tip on every step with no record of who was already hit, so a
            // mob that stays near a tip can take swayDamage many times over the sway.
            BranchingParticleUtil.damageArea(level, caster, tip, collision,
                    params.getFloat("swayDamage", 2.5F),
                    params.getString("school", "irons_spellbooks:ice"));
        }

        // Ticks between steps, floored at 1; the tick counter jumps by the same amount, so with
        // the defaults the steps fall at ticks 0, 2 … 32, seventeen steps in all.
        int stepDelay = Math.max(1, params.getInt("stepDelayTicks", 2));
        // Uses >= because the counter can jump past the total: with stepDelay 3 and a total of 32,
        // the last step is at tick 33. The tentacles are still drawn and still deal damage on that
        // last step, before the strike.
        if (tick >= totalTicks) {
            if (strikeParticle != null) SpellParticles.send(level, strikeParticle,
                    centre.f_82479_, centre.f_82480_ + 1.0, centre.f_82481_, 150,
                    baseRadius * 0.4, 1.2, baseRadius * 0.4, 0.1);
            BranchingParticleUtil.damageArea(level, caster, centre,
                    params.getFloat("strikeRadius", 4.0F), params.getFloat("strikeDamage", 22.0F),
                    params.getString("school", "irons_spellbooks:ice"));
            return;
        }
        // Captures the same params, centre and particles, so every step shares the values fixed in
        // cast.
        DelayedTaskScheduler.schedule(() -> sway(level, caster, params, centre, tentacleParticle,
                strikeParticle, tick + stepDelay, totalTicks), stepDelay);
    }
}
