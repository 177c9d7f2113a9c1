/*
 * Defends the caster by applying two mob effects for the same duration and showing a particle
 * burst at the caster. The duration and amplifiers come from ParamValues and are clamped before
 * use. Nothing here deals damage or targets another entity.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class PhaseSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "phase";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DEFENSE;
    }

    @Override
    public String displayName() {
        return "Phase";
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.intParam("durationTicks", 40, "Duration (ticks)"),
                ParamDef.intParam("speedAmplifier", 1, "Speed Amplifier (potion level)"),
                ParamDef.intParam("resistanceAmplifier", 4, "Resistance Amplifier (4 = ~immune to normal damage)")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound-spell override replaces the effects entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // Duration is at least one tick and the amplifiers are never negative; amplifier 0 is the
        // first potion level, so the default speed amplifier of 1 gives level two.
        int ticks = Math.max(1, values.getInt("durationTicks", 40));
        int speed = Math.max(0, values.getInt("speedAmplifier", 1));
        int res = Math.max(0, values.getInt("resistanceAmplifier", 4));
        ResourceLocation particleId = values.getResourceLocation("particle", "minecraft:portal");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(particleId);
        // Both effects are built as non-ambient and visible, with the clamped duration and
        // amplifier.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, res, false, true));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, speed, false, true));
        // An unresolvable particle id yields null and skips only the burst; the effects are
        // already applied.
        if (particle != null) {
            // The burst is centred one block above caster.m_20186_().
            double y = caster.m_20186_() + 1.0d;
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), y, caster.m_20189_(), values, particle);
        }
    }
}
