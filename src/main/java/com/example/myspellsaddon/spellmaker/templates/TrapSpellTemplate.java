/*
 * Declares a trap spell in the summon category. On cast it first offers the entity-or-spell
 * override, and otherwise lets SpellMakerUtil.launchMultiple create CraftedTrapProjectile
 * instances through a supplier. The trigger range, lifetime, damage and damage-over-time entries
 * defined here reach each trap through configure, which receives the whole params object.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTrapProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TrapSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "trap";
    }

    @Override
    public TemplateCategory category() {
        // SUMMON is the category reported for this template, even though it launches projectile
        // entities like the trajectory template.
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Trap";
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 18.0f, "Damage"),
                ParamDef.floatParam("radius", 3.0f, "Radius"),
                ParamDef.floatParam("triggerRange", 2.5f, "Trigger Range"),
                ParamDef.intParam("maxLifetimeTicks", 2400, "Max Lifetime (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared particle-slot, projectile-count and entity-and-spell definitions follow the
        // template's own list.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public int maxExtraParticleSlots() {
        // Returns 8 as this template's limit on extra particle slots.
        return 8;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override gets the same damage, radius, school and particle defaults that params()
        // declares. When it returns true, the override has handled the cast and no trap is placed.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 18.0f), params.getFloat("radius", 3.0f),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }
        // Each supplier call constructs, configures and models a separate trap, so launchMultiple
        // may place several traps that share only the params object.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            CraftedTrapProjectile projectile = new CraftedTrapProjectile(level, caster);
            projectile.configure(params);
            projectile.setModelId(params.getString("mainVisualModel", ""));
            return projectile;
        });
    }
}
