/*
 * Casts by building a CraftedMoltenCoreBoltProjectile, giving it the full ParamValues through
 * configure and a model id, and firing it with ImpactSpellTemplate.launch. The parameters declared
 * here are not read in cast itself; they reach the projectile only through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedMoltenCoreBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MoltenCoreSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "molten_core";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Molten Core";
    }

    @Override
    public List<ParamDef> params() {
        // Declares the eruption, patch and damage-over-time settings, which cast forwards unread
        // through configure.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_cream", "Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("eruptIntervalTicks", 15, "Ticks Between Eruptions"),
                ParamDef.intParam("durationTicks", 120, "How Long It Erupts"),
                ParamDef.intParam("gobsPerErupt", 2, "Gobs Lobbed Per Eruption (1-8)"),
                ParamDef.floatParam("eruptRadius", 6.0f, "How Far Gobs Land From the Core"),
                ParamDef.floatParam("patchRadius", 2.0f, "Burning Patch Radius"),
                ParamDef.intParam("patchLingerTicks", 40, "How Long a Patch Burns"),
                ParamDef.floatParam("patchDamage", 2.0f, "Patch Damage Per Tick"),
                ParamDef.intParam("patchTickInterval", 10, "Patch Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, no projectile is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        CraftedMoltenCoreBoltProjectile projectile = new CraftedMoltenCoreBoltProjectile(level, caster);
        // configure and setModelId run before launch, so the projectile already holds its settings
        // when it is fired.
        projectile.configure(params);
        // The model id is read under the key "mainVisualModel", which this list does not declare,
        // with "" as the default.
        projectile.setModelId(params.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, projectile);
    }
}
