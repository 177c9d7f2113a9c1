/*
 * Builds an ice projectile template whose parameters cover pre- and post-transform damage and
 * radius, the transform delay and optional damage over time. On cast it first offers the
 * pre-transform damage, radius, school and resolved particle to the entity-or-spell override, and
 * stops there if that handles the cast. Otherwise it launches one or more spear projectiles, each
 * built fresh and configured from the full parameter set.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedIceSpearProjectile;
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
 * Ice Spear: an ice projectile that transforms after a set flight time, switching to its
 * transformed damage and radius. Supports damage over time, multiple projectiles and an
 * entity or bound-spell override.
 */
public class IceSpearSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "ice_spear"; }
    @Override public String displayName() { return "Ice Spear"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override public List<ParamDef> params() {
        // A mutable copy is needed so the shared projectile-count and entity/spell groups can be
        // appended to the fixed list.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Particle"),
                ParamDef.particleParam("transformParticle", "minecraft:end_rod", "Transform Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("damage", 8f, "Damage (before transform)"),
                ParamDef.floatParam("radius", 1.5f, "Radius (before transform)"),
                ParamDef.floatParam("transformedDamage", 16f, "Damage (after transform)"),
                ParamDef.floatParam("transformedRadius", 2.5f, "Radius (after transform)"),
                ParamDef.intParam("transformTicks", 15, "Flight Time Before Transform (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.projectileCountParams());
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // These four values are read only for the override call, while each projectile receives
        // the whole parameter set through configure(v) below.
        float copyDamage = v.getFloat("damage", 8f);
        float copyRadius = v.getFloat("radius", 1.5f);
        String copySchool = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions copyParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:snowflake"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, copyDamage, copyRadius, copySchool, copyParticle)) return;
        // launchMultiple receives a factory rather than a single projectile, so every launched
        // spear is a separate entity created by this lambda.
        SpellMakerUtil.launchMultiple(level, caster, v, () -> {
            CraftedIceSpearProjectile projectile = new CraftedIceSpearProjectile(level, caster);
            projectile.configure(v);
            projectile.setModelId(v.getString("mainVisualModel", ""));
            return projectile;
        });
    }
}
