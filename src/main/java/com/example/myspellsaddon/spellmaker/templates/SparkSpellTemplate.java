/*
 * Defines a spell template whose cast either hands off to an entity or spell override or launches
 * CraftedSparkProjectile instances configured from the cast params. The damage and school values
 * are read once for the override and otherwise travel to each projectile through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSparkProjectile;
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
 * TEMPLATE — Spark. Launches CraftedSparkProjectile, a projectile that bounces off walls
 * and damages entities it hits.
 */
public class SparkSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "spark";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Spark";
    }

    @Override
    public List<ParamDef> params() {
        // The damage, school and particle defaults below are repeated in cast, so a changed
        // default must be edited in both places.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("damage", 6.0F, "Damage Per Entity Hit"),
                ParamDef.intParam("maxBounces", 6, "Max Wall Bounces"),
                ParamDef.intParam("lifetimeTicks", 100, "Lifetime (ticks)"),
                ParamDef.floatParam("jitter", 0.15F, "Bounce Jitter"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override receives the damage, a fixed 1.0F, the school and the resolved particle;
        // when it reports true, no spark is launched.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 6.0F), 1.0F,
                params.getString("school", "irons_spellbooks:lightning"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:electric_spark")))) return;

        // The supplier builds a fresh projectile on each call, so every launched spark gets its
        // own configure and model id from the same params.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            CraftedSparkProjectile projectile = new CraftedSparkProjectile(level, caster);
            projectile.configure(params);
            // The model id is read under mainVisualModel, a key not listed in params above, and
            // falls back to an empty string.
            projectile.setModelId(params.getString("mainVisualModel", ""));
            return projectile;
        });
    }
}
