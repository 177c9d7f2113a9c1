/*
 * Places an eclipse at the targeted enemy's feet that pulses a rotating corona and damages its
 * area at fixed intervals, then collapses in a larger final blast. `cast` resolves both particle
 * types once and starts the pulse chain. Each pulse damages the area, and the final pulse also
 * adds the collapse damage. The chain reschedules `eclipsePulse` with the pulse index incremented,
 * carrying the center and the resolved particles through every step.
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

public class SolarEclipseSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "solar_eclipse";
    }

    @Override
    public String displayName() {
        return "Solar Eclipse";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("sunParticle", "minecraft:flame", "Solar Particle"),
                ParamDef.particleParam("coronaParticle", "minecraft:end_rod", "Corona Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("radius", 6f, "Eclipse Radius"),
                ParamDef.floatParam("damagePerPulse", 3f, "Corona Damage"),
                ParamDef.floatParam("collapseDamage", 18f, "Collapse Damage"),
                ParamDef.intParam("pulseCount", 6, "Corona Pulses"),
                ParamDef.intParam("pulseDelayTicks", 8, "Pulse Delay"),
                ParamDef.floatParam("collapseRadius", 7f, "Collapse Radius")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The placement range is fixed at 18; there is no range parameter for this template.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18f);
        ParticleOptions sun = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("sunParticle", "minecraft:flame"));
        ParticleOptions corona = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("coronaParticle", "minecraft:end_rod"));

        if (sun != null) {
            SpellParticles.send(level, sun, center.f_82479_, center.f_82480_ + 2, center.f_82481_, 80, 2.0, 0.2,
                    2.0, 0.02);
        }
        // The pulse count is floored at 1, so a single pulse both damages the corona area and
        // collapses at once.
        eclipsePulse(level, caster, params, center, sun, corona, 0,
                Math.max(1, params.getInt("pulseCount", 6)));
    }

    private void eclipsePulse(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
            ParticleOptions sun, ParticleOptions corona, int pulse, int total) {
        // Checked before each pulse: once `caster.m_6084_()` is false, that pulse and every later
        // pulse, including the collapse, are skipped.
        if (!caster.m_6084_()) {
            return;
        }
        float radius = params.getFloat("radius", 6f);
        String school = params.getString("school", "irons_spellbooks:fire");
        if (corona != null) {
            // Forty-eight evenly spaced corona points. The starting angle advances by 0.18 radians
            // per pulse, so the ring appears to rotate.
            for (int i = 0; i < 48; i++) {
                double angle = Math.PI * 2.0 * i / 48.0 + pulse * 0.18;
                // The corona radius swings between 0.3 and 1.0 times `radius` as the sine of
                // `pulse × 0.6` moves. With a radius of 6, pulse 0 draws at 3.9 and pulse 1 at
                // about 5.1.
                double coronaRadius = radius * (0.65 + 0.35 * Math.sin(pulse * 0.6));
                SpellParticles.send(level, corona,
                        center.f_82479_ + Math.cos(angle) * coronaRadius,
                        center.f_82480_ + 1.5,
                        center.f_82481_ + Math.sin(angle) * coronaRadius,
                        1, 0, 0, 0, 0);
            }
        }
        // Corona damage is dealt on every pulse, including the last, whether or not the corona
        // particle resolved.
        BranchingParticleUtil.damageArea(level, caster, center, radius,
                params.getFloat("damagePerPulse", 3f), school);
        // The last index is `total - 1`. With the defaults of 6 pulses and 8 ticks between them,
        // pulses 0–5 run and the collapse lands 40 ticks after the cast, on top of that pulse's
        // corona damage.
        if (pulse >= total - 1) {
            if (sun != null) {
                SpellParticles.send(level, sun, center.f_82479_, center.f_82480_ + 1, center.f_82481_, 140, 3.0,
                        1.5, 3.0, 0.08);
            }
            BranchingParticleUtil.damageArea(level, caster, center,
                    params.getFloat("collapseRadius", 7f),
                    params.getFloat("collapseDamage", 18f), school);
            return;
        }
        // Read for each pulse and floored at 1, so at least one tick passes between pulses.
        int delay = Math.max(1, params.getInt("pulseDelayTicks", 8));
        DelayedTaskScheduler.schedule(
                () -> eclipsePulse(level, caster, params, center, sun, corona, pulse + 1, total),
                delay);
    }
}
