/*
 * Runs a pulsing ring attack around a fixed point over several scheduled periods and ends it with
 * one large burst. cast picks a point at an enemy's feet, resolves both particles once and calls
 * pulse for period 0. Each pulse draws a 36-point wavy ring, damages the area out to the ring's
 * outer edge, then schedules itself for the next period through DelayedTaskScheduler. The
 * amplitude grows linearly with the period index, so both the ring and its damage radius widen
 * each time. On the last period pulse also emits the shatter burst and deals shatterDamage over
 * shatterRadius, and it schedules nothing further.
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
 * Resonance Overload — a wave ring that pulses around a point at an enemy's feet over several
 * periods, each with a larger amplitude than the last, then shatters in a big finishing burst.
 */
public class ResonanceOverloadSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "resonance_overload"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Resonance Overload"; }

    @Override
    public List<ParamDef> params() {
        var params = new ArrayList<>(List.of(
                ParamDef.particleParam("ringParticle", "minecraft:electric_spark", "Ring Particle"),
                ParamDef.particleParam("shatterParticle", "minecraft:end_rod", "Shatter Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("baseRadius", 3f, "Base Ring Radius"),
                ParamDef.floatParam("startAmplitude", 0.5f, "Starting Amplitude"),
                ParamDef.floatParam("growthPerPeriod", 0.6f, "Amplitude Growth Per Period"),
                ParamDef.intParam("periodTicks", 10, "Ticks Per Period"),
                ParamDef.intParam("periodCount", 5, "Number Of Periods Before Overload"),
                ParamDef.floatParam("ringDamage", 3f, "Per-Period Ring Damage"),
                ParamDef.floatParam("shatterRadius", 7f, "Shatter Radius"),
                ParamDef.floatParam("shatterDamage", 28f, "Shatter Damage")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The centre is fixed once, with a hard-coded 18-block range rather than a parameter, and
        // every period reuses it.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);
        // Either resolved particle may be null. pulse then skips drawing that particle but still
        // applies the damage.
        pulse(level, caster, values, center,
                SpellMakerUtil.resolveParticle(values.getResourceLocation("ringParticle", "minecraft:electric_spark")),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("shatterParticle", "minecraft:end_rod")), 0);
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                       ParticleOptions ring, ParticleOptions shatter, int period) {
        // This check runs at the start of every period. When caster.m_6084_() is false, the chain
        // ends with no damage, no later periods and no shatter.
        if (!caster.m_6084_()) return;
        double base = values.getFloat("baseRadius", 3f);
        // The amplitude grows by the growth value each period: with the defaults, period 0 gives
        // 0.5 and period 4 gives 0.5 + 4 × 0.6 = 2.9.
        double amplitude = values.getFloat("startAmplitude", 0.5f) + period * values.getFloat("growthPerPeriod", 0.6f);
        // Ring ripples — the wave visibly grows each period.
        int points = 36;
        for (int i = 0; i < points; i++) {
            double angle = i * Math.PI * 2 / points;
            // The ring has four lobes, and the period shifts their phase, so the wave turns
            // between pulses. At period 4 the radius swings between 3 − 2.9 and 3 + 2.9.
            double r = base + amplitude * Math.sin(angle * 4 + period);
            if (ring != null) {
                // One particle is sent per point with zero spread and speed, 1.2 above the centre.
                SpellParticles.send(level, ring, center.f_82479_ + Math.cos(angle) * r, center.f_82480_ + 1.2,
                        center.f_82481_ + Math.sin(angle) * r, 1, 0, 0, 0, 0);
            }
        }
        // Damage reaches the wave's outer peak, base + amplitude: 3.5 at period 0 and 5.9 at
        // period 4 with the defaults.
        BranchingParticleUtil.damageArea(level, caster, center, base + amplitude,
                values.getFloat("ringDamage", 3f), values.getString("school", "irons_spellbooks:evocation"));

        // Periods run from 0 to periodCount − 1, so the default 5 gives five ring hits, and the
        // last one also shatters. A count of 1 or less shatters on the first pulse, during the
        // cast itself.
        if (period >= Math.max(1, values.getInt("periodCount", 5)) - 1) {
            // Shatter — the biggest impact.
            if (shatter != null) {
                // The horizontal spread is 0.4 × shatterRadius, which is 2.8 with the default of
                // 7, and the vertical spread is a fixed 1.5.
                SpellParticles.send(level, shatter, center.f_82479_, center.f_82480_ + 1.2, center.f_82481_, 200,
                        values.getFloat("shatterRadius", 7f) * 0.4f, 1.5, values.getFloat("shatterRadius", 7f) * 0.4f, 0.12);
            }
            // This hit comes on top of the final period's ring damage, which was already applied
            // above.
            BranchingParticleUtil.damageArea(level, caster, center, values.getFloat("shatterRadius", 7f),
                    values.getFloat("shatterDamage", 28f), values.getString("school", "irons_spellbooks:evocation"));
            return;
        }
        // Each delay is at least one tick. With the defaults, 10 ticks times four gaps puts the
        // shatter 40 ticks after the first ring.
        DelayedTaskScheduler.schedule(() -> pulse(level, caster, values, center, ring, shatter, period + 1),
                Math.max(1, values.getInt("periodTicks", 10)));
    }
}
