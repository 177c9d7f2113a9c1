/*
 * Runs one pulse of a held, continuous spell: each call to cast damages and slows the entities
 * gathered in the radius around the caster. The template declares CONTINUOUS as its cast type and
 * a 200-tick hold limit. Repeating the pulse while the cast is held is left to the caller, not
 * done here.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Channelled aura: each pulse damages everything within the radius around the
 * caster and applies the configured slow effect.
 */
public class FrostPulseHoldSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "frost_pulse_hold";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Frost Pulse (Hold to Cast)";
    }

    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    /**
     * At the roughly 10-tick cadence the damage label describes, a full 200-tick hold gives about
     * 20 pulses, or about 30 damage at the default 1.5 per pulse.
     */
    @Override
    public int maxHoldTicks() {
        return 200;
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:snowflake", "Pulse Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("radius", 4.0f, "Pulse Radius"),
            ParamDef.floatParam("damagePerPulse", 1.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
            ParamDef.mobEffectParam("slowEffect", "minecraft:slowness", "Slow Effect"),
            ParamDef.intParam("slowAmplifier", 1, "Slow Effect Amplifier"),
            ParamDef.intParam("slowDurationTicks", 40, "Slow Effect Duration (ticks)")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound spell override takes over the whole pulse, so nothing below runs for that call.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float radius = params.getFloat("radius", 4.0f);
        float damage = params.getFloat("damagePerPulse", 1.5f);
        String school = params.getString("school", "irons_spellbooks:ice");
        int amplifier = params.getInt("slowAmplifier", 1);
        int duration = params.getInt("slowDurationTicks", 40);
        MobEffect slowEffect = SpellMakerUtil.resolveMobEffect(
            params.getResourceLocation("slowEffect", "minecraft:slowness"));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:snowflake"));

        // A particle id that resolves to null skips only the burst; damage and the effect still
        // apply.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 0.1, caster.m_20189_(),
                params, particle);
        }

        // Each gathered entity takes the damage first and then the effect, and every target in one
        // pulse gets the same amount and school.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            // An effect id that resolves to null skips only the effect. The instance is built as
            // not ambient and visible, with the configured duration and amplifier; the default
            // amplifier 1 is one level above the base.
            if (slowEffect != null) {
                target.m_7292_(new MobEffectInstance(slowEffect, duration, amplifier, false, true));
            }
        }
    }
}
