/*
 * Two-step melee combo on the nearest living target within range of the caster. cast deals small
 * stagger damage and applies two timed mob effects at once. It then schedules riposte after a
 * delay. riposte re-checks that both entities are alive and still within riposteRange before
 * dealing the heavier hit. If no target is found, nothing happens.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Strikes the nearest living target for a little damage, applies Weakness and Slowness to stagger them, then a
 * beat later deals a heavier riposte — as long as the target is still close enough to connect.
 */
public class StaggerRiposteComboSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "stagger_riposte_combo"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.COMBO; }

    @Override
    public String displayName() { return "Stagger & Riposte"; }

    @Override
    public List<ParamDef> params() {
        // Template-specific params come first. The shared spell-only params are appended after
        // them.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("staggerParticle", "minecraft:crit", "Stagger Particle"),
                ParamDef.particleParam("riposteParticle", "minecraft:sweep_attack", "Riposte Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 4f, "Target Search Range"),
                ParamDef.floatParam("staggerDamage", 2f, "Initial Stagger Damage"),
                ParamDef.intParam("staggerDurationTicks", 40, "Weakness/Slowness Duration (ticks)"),
                ParamDef.intParam("staggerAmplifier", 1, "Weakness/Slowness Amplifier"),
                ParamDef.intParam("riposteDelayTicks", 15, "Ticks Before the Riposte Lands"),
                ParamDef.floatParam("riposteRange", 5f, "Max Range for the Riposte to Still Connect"),
                ParamDef.floatParam("riposteDamage", 14f, "Riposte Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound-spell override replaces the whole combo, including the target search.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(),
                params.getFloat("range", 4f), caster);
        // With no target in range, neither hit happens and nothing is scheduled.
        if (target == null) return;

        final String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions staggerFx = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("staggerParticle", "minecraft:crit"));
        if (staggerFx != null) {
            // Particles appear at the target's mid-height, which is its feet Y plus half its
            // height.
            SpellParticles.send(level, staggerFx, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 8, 0.3, 0.3, 0.3, 0.03);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("staggerDamage", 2f), school, params);

        // Duration is clamped to at least 1 tick and amplifier to at least 0. Amplifier 1 gives
        // level II of each effect.
        int staggerDuration = Math.max(1, params.getInt("staggerDurationTicks", 40));
        int staggerAmp = Math.max(0, params.getInt("staggerAmplifier", 1));
        // Both effects share one duration and amplifier. They are marked non-ambient and visible.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, staggerDuration, staggerAmp, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerDuration, staggerAmp, false, true));

        // The delay is at least 1 tick. The lambda keeps this exact target, so the riposte never
        // re-targets.
        DelayedTaskScheduler.schedule(() -> riposte(level, caster, params, target),
                Math.max(1, params.getInt("riposteDelayTicks", 15)));
    }

    private void riposte(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target) {
        // If either side has died during the delay, the riposte is cancelled.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        float range = params.getFloat("riposteRange", 5f);
        // Distance is measured from position to position. With riposteRange 5, a target 6 blocks
        // from the caster escapes the riposte.
        if (target.m_20182_().m_82554_(caster.m_20182_()) > range) return;

        // The school is read again here because riposte runs later as a separate scheduled call.
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions riposteFx = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("riposteParticle", "minecraft:sweep_attack"));
        if (riposteFx != null) {
            SpellParticles.send(level, riposteFx, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 14, 0.4, 0.4, 0.4, 0.05);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("riposteDamage", 14f), school, params);
    }
}
