/*
 * Casts a staged area attack on a point near an enemy: a series of widening damage pulses, each
 * drawn as a ring of particles, then one large final burst. cast resolves the center and both
 * particle options once and calls pulse with index 0. Each pulse deals damage at its own radius.
 * It then schedules the next index through DelayedTaskScheduler, or, on the last index, schedules
 * the final burst instead. Every stage reuses the same center, particles and ParamValues captured
 * in the lambdas, and the chain ends early at any pulse that starts while caster.m_6084_() is
 * false.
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

public class WyrmlingHatchRageSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "wyrmling_hatch_rage"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MYTHIC; }

    @Override
    public String displayName() { return "Wyrmling Hatch Rage"; }

    @Override
    public List<ParamDef> params() {
        // The List.of result is copied into an ArrayList because List.of is immutable and the
        // shared spell-only parameters still have to be appended.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("crackParticle", "minecraft:crit", "Shell Crack Particle"),
                ParamDef.particleParam("hatchParticle", "minecraft:flame", "Hatch Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("crackPulses", 3, "Crack Pulses"),
                ParamDef.floatParam("pulseRadius", 3f, "Pulse Radius"),
                ParamDef.floatParam("pulseRadiusGrowth", 1.5f, "Pulse Radius Growth"),
                ParamDef.floatParam("pulseDamage", 5f, "Pulse Damage"),
                ParamDef.intParam("pulseDelayTicks", 8, "Pulse Delay"),
                ParamDef.floatParam("hatchRadius", 7f, "Hatch Burst Radius"),
                ParamDef.floatParam("hatchDamage", 26f, "Hatch Burst Damage")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override takes the cast, no pulse is scheduled at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The center is fixed here with a 16-block reach that no parameter controls, and every
        // later pulse and the final burst reuse it.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 16f);
        pulse(level, caster, values, center,
                SpellMakerUtil.resolveParticle(values.getResourceLocation("crackParticle", "minecraft:crit")),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("hatchParticle", "minecraft:flame")),
                0);
    }

    /**
     * Takes pulse as a zero-based index. Particles are passed through so each particle ID is
     * resolved once per cast rather than once per stage.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                       ParticleOptions crackParticle,
                       ParticleOptions hatchParticle,
                       int pulse) {
        if (!caster.m_6084_()) {
            return;
        }
        // Clamped to at least 1, so a zero or negative crackPulses still gives one pulse followed
        // by the burst.
        int pulses = Math.max(1, values.getInt("crackPulses", 3));
        // The radius grows linearly with the index: with the defaults, pulses 0, 1 and 2 reach 3,
        // 4.5 and 6 blocks.
        double radius = values.getFloat("pulseRadius", 3f) + pulse * values.getFloat("pulseRadiusGrowth", 1.5f);
        if (crackParticle != null) {
            // Draws 24 points spaced 2π/24 (15 degrees) apart on a circle of the current radius,
            // raised 0.5 above the center on its second coordinate.
            for (int point = 0; point < 24; point++) {
                double angle = point * Math.PI * 2.0 / 24.0;
                double px = Math.cos(angle) * radius;
                double pz = Math.sin(angle) * radius;
                SpellParticles.send(level, crackParticle,
                        center.f_82479_ + px, center.f_82480_ + 0.5, center.f_82481_ + pz, 3, 0.1, 0.3, 0.1, 0.02);
            }
        }
        // Damage goes through damageArea with the same growing radius, so later pulses reach
        // farther than earlier ones.
        BranchingParticleUtil.damageArea(level, caster, center, radius, values.getFloat("pulseDamage", 5f),
                values.getString("school", "irons_spellbooks:fire"));

        // With 3 pulses, indices 0 and 1 schedule the next pulse, and index 2 schedules the burst
        // one pulse delay later.
        if (pulse >= pulses - 1) {
            // The burst uses its own radius and damage rather than the pulse values, with 260
            // particles spread widely around a point 1.0 above the center.
            DelayedTaskScheduler.schedule(() -> {
                if (hatchParticle != null) {
                    SpellParticles.send(level, hatchParticle,
                            center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 260, 3.5, 2.5, 3.5, 0.15);
                }
                BranchingParticleUtil.damageArea(level, caster, center, values.getFloat("hatchRadius", 7f),
                        values.getFloat("hatchDamage", 26f),
                        values.getString("school", "irons_spellbooks:fire"));
            }, Math.max(1, values.getInt("pulseDelayTicks", 8)));
        } else {
            // The delay is re-read and clamped to at least 1 tick, so a zero or negative
            // pulseDelayTicks cannot make the next pulse run in the same tick.
            DelayedTaskScheduler.schedule(() -> pulse(level, caster, values, center,
                    crackParticle, hatchParticle, pulse + 1), Math.max(1, values.getInt("pulseDelayTicks", 8)));
        }
    }
}
