/*
 * Fires a single wisp trail bolt. Once the bound-spell override declines, cast builds one
 * CraftedWispTrailBoltProjectile, configures it from the parameters, sets its model id and hands
 * it to ImpactSpellTemplate.launch. The node, link and hit-cooldown values declared in params()
 * are not read in this class; they reach the bolt only through its configure call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedWispTrailBoltProjectile;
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
 * Wisp Trail (SUMMON): launches a wisp trail bolt configured from the spell's
 * parameters. A bound spell override replaces the whole cast.
 */
public class WispTrailSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "wisp_trail"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Wisp Trail"; }

    @Override
    public List<ParamDef> params() {
        // The list is a mutable copy so the shared spell-only parameters can be appended after the
        // template-specific ones.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glowstone_dust", "Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("dropIntervalTicks", 4, "Ticks Between Dropped Nodes"),
                ParamDef.intParam("nodeLifetimeTicks", 60, "How Long a Node Lasts After Being Dropped"),
                ParamDef.intParam("boltLifetimeTicks", 60, "How Long the Bolt Flies Before Stopping"),
                ParamDef.floatParam("linkThickness", 0.4F, "Link Line Collision Thickness"),
                ParamDef.floatParam("linkDamage", 3.0F, "Damage Per Link Contact"),
                ParamDef.intParam("damageIntervalTicks", 6, "Link Damage Interval"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Entity Hit Cooldown"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A true result means a bound spell was cast instead, and no bolt is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        CraftedWispTrailBoltProjectile projectile = new CraftedWispTrailBoltProjectile(level, caster);
        // Configuration and the model id are set before the bolt is passed to launch, so it is
        // already configured when launched.
        projectile.configure(params);
        projectile.setModelId(params.getString("mainVisualModel", ""));
        // Launching goes through ImpactSpellTemplate, so how the bolt leaves the caster follows
        // that shared helper rather than anything set here.
        ImpactSpellTemplate.launch(level, caster, projectile);
    }
}
