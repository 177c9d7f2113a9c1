/*
 * Parses the ward settings from the parameter values, clamps the duration, resolves the ward
 * particle, and hands everything to NovaWardTracker.apply for the caster. How damage is stored and
 * released as a nova over time is decided by that tracker, not here.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.NovaWardTracker;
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

public class NovaWardSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "nova_ward";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DEFENSE;
    }

    @Override
    public String displayName() {
        return "Nova Ward";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Ward Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "Nova School"),
                ParamDef.intParam("durationTicks", 200, "Ward Duration (ticks)"),
                ParamDef.floatParam("radius", 4.0F, "Nova Radius"),
                ParamDef.floatParam("damageMultiplier", 1.0F, "Stored Damage -> Nova Damage Multiplier"),
                ParamDef.floatParam("minNovaDamage", 0.0F,
                        "Minimum Nova Damage (even if untouched)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A successful bound spell override skips creating the ward entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        // Guarantees at least one tick, so a configured 0 or a negative duration becomes 1.
        int duration = Math.max(1, p.getInt("durationTicks", 200));
        float radius = p.getFloat("radius", 4.0F);
        String school = p.getString("school", "irons_spellbooks:fire");
        // The multiplier and the minimum nova damage are passed through unclamped, so the tracker
        // receives them exactly as configured.
        float multiplier = p.getFloat("damageMultiplier", 1.0F);
        float minNovaDamage = p.getFloat("minNovaDamage", 0.0F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:end_rod"));
        // The full ParamValues object is passed along as well, so the tracker can read further
        // parameters itself.
        NovaWardTracker.apply(caster, duration, radius, school, multiplier, minNovaDamage, particle, p);
    }
}
