/*
 * Each call to cast is one pulse: a beam from castOrigin, pushed spawnOffset ahead along the look
 * vector, damages every entity gathered along it and heals the caster by a fraction of the health
 * they lost. The template declares CastType.CONTINUOUS with a 200-tick hold limit. How often cast
 * runs while held is left to the caller.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Life Drain (Hold to Cast) — fires a beam along the caster's look direction (starting a small
 * forward offset ahead) and damages every target along it, returning a percentage of the total
 * damage dealt to the caster as healing.
 */
public class LifeDrainHoldSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "life_drain_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Life Drain (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    /**
     * Hold limit reported to the hold-to-cast caller.
     */
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:soul", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 12.0F, "Beam Range"),
                ParamDef.floatParam("thickness", 0.5F, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6F, "Blocks Ahead of the Caster's Eyes the Beam Starts"),
                ParamDef.floatParam("damagePerPulse", 2.5F, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("healPercent", 0.5F, "Percent of Damage Dealt Returned to the Caster as Healing")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        float spawnOffset = values.getFloat("spawnOffset", 0.6F);
        Vec3 start = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(spawnOffset));
        // end is measured from the offset start, so the total reach from castOrigin is spawnOffset
        // + range, 12.6 with defaults.
        Vec3 end = start.m_82549_(look.m_82490_(values.getFloat("range", 12.0F)));
        // Collision thickness is never allowed below 0.1, even if the parameter is set lower.
        float thickness = Math.max(0.1F, values.getFloat("thickness", 0.5F));
        String school = values.getString("school", "irons_spellbooks:eldritch");
        float damagePerPulse = values.getFloat("damagePerPulse", 2.5F);
        float healPercent = values.getFloat("healPercent", 0.5F);

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:soul"));
        if (beamParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, beamParticle, start, end, 8);
        }

        List<LivingEntity> targets = SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness);
        float totalDamageDealt = 0.0F;
        for (var target : targets) {
            // Counts the health actually lost rather than the nominal damage, clamped at zero. A
            // target on 1 health hit for 2.5 adds only 1. Two targets losing 2.5 and 1 give a
            // total of 3.5.
            float healthBefore = target.m_21223_();
            SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerPulse, school, values);
            totalDamageDealt += Math.max(0.0F, healthBefore - target.m_21223_());
        }

        if (totalDamageDealt > 0.0F) {
            // healPercent works as a fraction: the default 0.5 turns a total of 3.5 into 1.75
            // healing. A pulse that deals no damage gives no heal call.
            caster.m_5634_(totalDamageDealt * healPercent);
        }
    }
}
