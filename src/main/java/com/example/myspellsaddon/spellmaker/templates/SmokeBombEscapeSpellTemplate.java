/*
 * Gives the caster an escape: a smoke burst at their feet, then invisibility and a speed buff for
 * a set number of ticks. Only the bound-spell override can replace the effect.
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

/** Smoke + Invisibility and Speed buff — the universal "I'm leaving". */
public class SmokeBombEscapeSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "smoke_bomb_escape"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Smoke Bomb Escape"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:large_smoke", "Smoke Particle"),
                ParamDef.intParam("effectDurationTicks", 100, "Invisibility/Speed Duration (ticks)"),
                ParamDef.intParam("speedAmplifier", 1, "Speed Amplifier")));
        // One extra particle slot defaults to the same smoke particle.
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:large_smoke"));
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound spell override takes over the cast entirely, and no smoke or effects are
        // applied.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The duration is held to at least one tick and the amplifier to at least zero, so
        // negative or zero settings still give a working buff.
        int duration = Math.max(1, params.getInt("effectDurationTicks", 100));
        int speedAmp = Math.max(0, params.getInt("speedAmplifier", 1));
        ParticleOptions smoke = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:large_smoke"));
        // If the particle id does not resolve, the burst is skipped, but both effects are still
        // applied.
        if (smoke != null) {
            // The burst is placed 0.2 above the caster's feet.
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 0.2, caster.m_20189_(), params, smoke);
        }
        // The effects are applied with no ambient flag and no visible particles; this one also
        // takes the constructor form without a separate icon flag.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19609_, duration, 0, false, false));
        // The speed effect passes its last flag as true, unlike the first effect, and uses the
        // clamped amplifier.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, speedAmp, false, false, true));
    }
}
