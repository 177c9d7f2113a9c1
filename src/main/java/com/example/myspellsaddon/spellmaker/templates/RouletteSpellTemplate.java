/*
 * Handles the Roulette spell. It first offers the cast to the entity-or-spell override, passing it
 * the damage amount, radius, school and particle. If the override does not take the cast, it
 * builds a CraftedRouletteProjectile, gives it the whole ParamValues through configure, sets its
 * model id and launches it via ImpactSpellTemplate.launch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedRouletteProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Chance: launches a roulette projectile configured from the spell's parameters. */
public class RouletteSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "roulette";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANCE;
    }

    @Override
    public String displayName() {
        return "Roulette";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "Damage School"),
                ParamDef.floatParam("damageAmount", 20.0f, "Damage Outcome Amount"),
                ParamDef.floatParam("healAmount", 10.0f, "Heal Outcome Amount"),
                ParamDef.floatParam("radius", 3.5f, "Radius"),
                ParamDef.mobEffectParam("outcome1Effect", "minecraft:poison", "Outcome 1 Effect"),
                ParamDef.intParam("outcome1DurationTicks", 100, "Outcome 1 Duration (ticks)"),
                ParamDef.intParam("outcome1Amplifier", 0, "Outcome 1 Amplifier")
        ));
        // The shared entity and spell parameters are appended after the outcome settings.
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // The override receives values already read with their defaults, and the particle falls
        // back to minecraft:crit. When it reports true, no projectile is created.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values,
                values.getFloat("damageAmount", 20.0f), values.getFloat("radius", 3.5f),
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) return;

        CraftedRouletteProjectile projectile = new CraftedRouletteProjectile(level, caster);
        // Configured before launch so the projectile carries every outcome setting from the start.
        projectile.configure(values);
        // When no mainVisualModel is set, the model id is an empty string.
        projectile.setModelId(values.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, projectile);
    }
}
