/*
 * Locks down an area in one pass, with no scheduled follow-up. Each entity returned by
 * gatherInRadius around the caster gets two timed effects: the first uses the configured amplifier
 * and duration, and the second uses a fixed amplifier of 1 for the same duration. Damage is added
 * per target only when the damage param is above zero.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Mass Root — instant AoE lockdown. Applies strong slowness (default amplifier 6) plus
 * mining fatigue to everything in the radius, with optional upfront damage.
 */
public class MassRootSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "mass_root"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Mass Root"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:spore_blossom_air", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("radius", 6.0f, "Radius"),
                ParamDef.floatParam("damage", 0.0f, "Damage (optional, 0 = pure lockdown)"),
                ParamDef.intParam("rootAmplifier", 6, "Slowness Amplifier (high = functionally immobilized)"),
                ParamDef.intParam("rootDurationTicks", 60, "Root Duration (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:spore_blossom_air"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float radius = params.getFloat("radius", 6.0f);
        float damage = params.getFloat("damage", 0.0f);
        String school = params.getString("school", "irons_spellbooks:nature");
        // Negative amplifiers become 0, and durations of zero or less become 1 tick, so bad params
        // still give usable effect instances.
        int amp = Math.max(0, params.getInt("rootAmplifier", 6));
        int duration = Math.max(1, params.getInt("rootDurationTicks", 60));

        // If the particle id does not resolve, the burst is skipped but the effects and damage
        // still apply.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:spore_blossom_air"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 0.1, caster.m_20189_(), params, particle);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            // The MobEffectInstance flags ask for a non-ambient effect with visible particles. For
            // each target, both effects are applied before any damage.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, amp, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, duration, 1, false, true));
            // The default of 0, or any negative value, makes the spell a pure lockdown with no
            // damage call.
            if (damage > 0) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            }
        }
    }
}
