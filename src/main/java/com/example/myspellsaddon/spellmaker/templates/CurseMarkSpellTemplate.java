/*
 * Marks the nearest living entity within maxRange of the caster by calling CurseMarkTracker.apply
 * with the damage multiplier and duration, then shows a particle burst. Every value is read from
 * params when the spell is cast, and nothing is scheduled here; how the mark expires and changes
 * damage is left to CurseMarkTracker.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.CurseMarkTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Target Required: marks the nearest living target with a curse that multiplies the damage it takes
 * for the configured duration, with a particle burst above its head.
 */
public class CurseMarkSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "curse_mark";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TARGET_REQUIRED;
    }

    @Override
    public String displayName() {
        return "Curse Mark";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>();
        p.add(ParamDef.particleParam("particle", "minecraft:witch", "Particle"));
        p.add(ParamDef.floatParam("maxRange", 16.0f, "Max Target Range"));
        p.add(ParamDef.floatParam("damageMultiplier", 1.5f, "Damage Multiplier"));
        p.add(ParamDef.intParam("durationTicks", 200, "Duration (ticks)"));
        // Adds one particle slot with a default of minecraft:witch alongside the single "particle"
        // param; sendParticleBurst receives both params and the resolved particle.
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, params)) return;
        float maxRange = params.getFloat("maxRange", 16.0f);
        float multiplier = params.getFloat("damageMultiplier", 1.5f);
        // The duration is clamped to at least 1 tick, so a zero or negative value still applies a
        // mark.
        int duration = Math.max(1, params.getInt("durationTicks", 200));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:witch"));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, entity.m_20182_(), maxRange, entity);
        // With no target in range, no mark is applied and no particles are drawn.
        if (target == null) return;
        CurseMarkTracker.apply(target, multiplier, duration);
        // The burst appears only when the particle id resolves; the mark has already been applied
        // either way.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3, target.m_20189_(), params, particle);
        }
    }
}
