/*
 * Defines a support spell that links the nearest living entity within linkRange to the caster
 * through GuardianLinkTracker, passing a redirect fraction and a duration, and then draws a
 * particle line between the two. params() and cast() share key names and defaults, so the two must
 * be kept in step.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.GuardianLinkTracker;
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

public class GuardianLinkSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "guardian_link"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    @Override public String displayName() { return "Guardian Link"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(java.util.List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Link Particle"),
                ParamDef.floatParam("linkRange", 12f, "Range to Find an Ally to Link"),
                ParamDef.floatParam("redirectPercent", 0.4f, "Fraction of Their Damage You Take (0-1)"),
                ParamDef.intParam("durationTicks", 200, "Link Duration (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The caster is passed as the last argument of findNearestLiving, and the search is
        // centered on the caster's m_20182_.
        LivingEntity ally = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(),
                params.getFloat("linkRange", 12f), caster);
        // With no entity found, the cast ends with no link and no particles.
        if (ally == null) return;
        // Clamped to 0 through 1, so 1.5 becomes 1 and -0.2 becomes 0; durationTicks is floored at
        // 1.
        float percent = Math.max(0f, Math.min(1f, params.getFloat("redirectPercent", 0.4f)));
        GuardianLinkTracker.link(ally, caster, percent, Math.max(1, params.getInt("durationTicks", 200)));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:end_rod"));
        // The link is already made at this point, so a null particle skips only the visual; the
        // line joins points raised by half of each entity's m_20206_.
        if (particle != null)
            SpellMakerUtil.spawnParticleLine(level, particle,
                    caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0),
                    ally.m_20182_().m_82520_(0, ally.m_20206_() * 0.5, 0), 12);
    }
}
