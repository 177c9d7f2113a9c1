/*
 * Exposes a SUMMON template for the spell maker. params() declares each tunable key with its
 * default and label, and cast() turns one set of those values into a single rod projectile built
 * for the caster and sent off through a shared launch helper.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTeslaRodProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>Tesla Rod</b> — SUMMON. Launches a {@link CraftedTeslaRodProjectile} configured
 * from these params; the rod zaps targets in range on an interval, each zap chaining
 * between nearby targets with damage falling off per jump.
 */
public class TeslaRodSpellTemplate implements SpellMakerTemplate {
    @Override public String id()              { return "tesla_rod"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName()     { return "Tesla Rod"; }

    /**
     * List.of is immutable, so the template's own params are copied into an ArrayList before the
     * shared spell-only params are appended to the end.
     */
    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual",    "minecraft:lightning_rod",   "Visual"),
                ParamDef.particleParam("particle",  "minecraft:electric_spark",  "Particle"),
                ParamDef.schoolParam("school",      "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("damage",       6.0f, "First-Zap Damage"),
                ParamDef.floatParam("zapRange",    10.0f, "Range to Acquire a Zap Target"),
                ParamDef.intParam   ("zapIntervalTicks", 15, "Ticks Between Zaps"),
                ParamDef.intParam   ("durationTicks",    120, "How Long the Rod Stays Active"),
                ParamDef.intParam   ("chainJumps",       2, "Chain Jumps Per Zap (0-8)"),
                ParamDef.floatParam ("chainRange",       6.0f, "Chain Jump Range"),
                ParamDef.floatParam ("chainFalloff",     0.75f, "Damage Multiplier Per Jump"),
                ParamDef.boolParam  ("damageOverTime",   false, "Damage Over Time"),
                ParamDef.intParam   ("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam   ("dotTickInterval",  10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override reports true it has handled the cast, so no rod is created
        // or launched.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        CraftedTeslaRodProjectile proj = new CraftedTeslaRodProjectile(level, caster);
        // configure receives the whole parameter set, so whatever the projectile reads happens
        // there rather than in this template.
        proj.configure(v);
        // The model id is read from mainVisualModel, a key not declared in params(), and falls
        // back to an empty string rather than null.
        proj.setModelId(v.getString("mainVisualModel", ""));
        // Launch is delegated to ImpactSpellTemplate's static helper, so the rod leaves the caster
        // the same way that template's projectiles do.
        ImpactSpellTemplate.launch(level, caster, proj);
    }
}
