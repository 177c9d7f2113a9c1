/*
 * Casts one other spell template, picked at random, with that template's default parameter values.
 * The candidates come from HybridSpellTemplate.availableComponents(), minus this template, the
 * template with id "hybrid", and, unless allowMovement is set, any template in the MOVEMENT or
 * RIDES categories. A particle burst at the caster marks the roll before the chosen template runs.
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
import net.minecraft.world.entity.LivingEntity;

public class WildMagicSpellTemplate implements SpellMakerTemplate
{
    @Override
    public String id() { return "wild_magic"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANCE; }

    @Override
    public String displayName() { return "Wild Magic"; }

    @Override
    public List<ParamDef> params() {
        var p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:witch", "Roll Particle"),
            ParamDef.boolParam("allowMovement", false, "Allow Rolling Movement / Teleport Effects")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        boolean allowMovement = values.getBoolean("allowMovement", false);

        // the pool of templates that make sense to roll at random
        List<SpellMakerTemplate> pool = new ArrayList<>();
        for (SpellMakerTemplate t : HybridSpellTemplate.availableComponents()) {
            // Skipping this template's own id means a roll can never land on another wild roll.
            if (t.id().equals(id()) || t.id().equals("hybrid")) continue;
            if (!allowMovement && (t.category() == TemplateCategory.MOVEMENT
                || t.category() == TemplateCategory.RIDES)) continue;
            pool.add(t);
        }
        // When the filters remove every candidate, the cast ends without particles or any effect.
        if (pool.isEmpty()) return;

        // The index is drawn from 0 up to size - 1, so each candidate has an equal chance.
        SpellMakerTemplate rolled = pool.get(level.f_46441_.m_188503_(pool.size()));

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:witch"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(),
                values, particle);
        }

        try {
            // The rolled template gets its own defaults, not this spell's values, so no settings
            // made here carry over. Any exception thrown by the rolled cast is swallowed, so a
            // failing template ends the cast quietly instead of propagating.
            rolled.cast(level, caster, ParamValues.defaultsFor(rolled));
        } catch (Exception ignored) { }
    }
}
