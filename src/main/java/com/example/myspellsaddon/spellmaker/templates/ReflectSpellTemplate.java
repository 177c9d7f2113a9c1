/*
 * Casting passes the configured percent and duration to ReflectTracker.apply for the caster, then
 * sends one particle burst at the caster when the particle id resolves.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.ReflectTracker;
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

public class ReflectSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "reflect"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Reflect"; }

    @Override
    public List<ParamDef> params() {
        // By default the reflect percent is 0.5 for 100 ticks; one extra particle slot and the
        // shared spell-only entries follow.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchant", "Particle"),
                ParamDef.floatParam("reflectPercent", 0.5f, "Reflect Percent (0-1)"),
                ParamDef.intParam("durationTicks", 100, "Duration (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchant"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float percent = p.getFloat("reflectPercent", 0.5f);
        // Duration is floored at 1 tick, while percent is passed on exactly as read.
        int ticks = Math.max(1, p.getInt("durationTicks", 100));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:enchant"));
        // The status is applied even when the particle id does not resolve, because only the burst
        // depends on it.
        ReflectTracker.apply(caster, percent, ticks);
        if (particle != null) {
            // The burst's vertical coordinate is raised by one from m_20186_.
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(),
                    p, particle);
        }
    }
}
