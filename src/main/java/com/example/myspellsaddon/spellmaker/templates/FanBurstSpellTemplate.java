/*
 * Defines a fan-burst spell template that lists its editable parameters and, when cast, launches
 * crafted fan-burst projectiles. Casting first offers the entity-or-spell override the base
 * damage, radius, school and resolved particle. Only when that override declines does the cast
 * fall through to launchMultiple. launchMultiple receives a factory that builds each projectile
 * from the same parameter values.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedFanBurstProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class FanBurstSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "fan_burst";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Fan Burst";
    }

    @Override
    public List<ParamDef> params() {
        // The burst and child parameters are not read in this class; the whole ParamValues object
        // is handed to the projectile's configure call, and to the override.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10.0F, "Damage"),
                ParamDef.floatParam("radius", 2.0F, "Radius"),
                ParamDef.intParam("burstDelayTicks", 4, "Burst Delay (ticks)"),
                ParamDef.intParam("burstCount", 6, "Burst Bullet Count"),
                ParamDef.floatParam("burstSpreadAngle", 60.0F, "Burst Spread Angle (degrees)"),
                ParamDef.floatParam("childDamage", 6.0F, "Burst Bullet Damage"),
                ParamDef.floatParam("childRadius", 1.5F, "Burst Bullet Radius"),
                ParamDef.floatParam("childSpeed", 1.0F, "Burst Bullet Speed"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.projectileCountParams());
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // The particle id is resolved to particle options before the override sees it. A true
        // result means the override has fully handled the cast and nothing is launched.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values,
                values.getFloat("damage", 10.0F),
                values.getFloat("radius", 2.0F),
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }

        // The supplier builds a new projectile on every call, so each launch gets its own instance
        // built from the same values.
        SpellMakerUtil.launchMultiple(level, caster, values, () -> {
            CraftedFanBurstProjectile projectile = new CraftedFanBurstProjectile(level, caster);
            projectile.configure(values);
            // mainVisualModel is read with an empty-string default and applied after configure, so
            // this model id is set last for each projectile.
            projectile.setModelId(values.getString("mainVisualModel", ""));
            return projectile;
        });
    }
}
