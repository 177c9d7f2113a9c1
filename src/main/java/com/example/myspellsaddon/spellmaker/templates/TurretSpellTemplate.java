/*
 * The cast either hands off to an entity or spell override, or launches turret projectiles through
 * SpellMakerUtil.launchMultiple. The template holds no state. Each projectile the supplier builds
 * gets the full parameter set through configure, then a model id, before it is returned to the
 * launcher.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTurretProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Turret — throws a turret that freezes where it lands and shoots bolts at the nearest enemy until
 * its duration runs out. The flight, landing and firing live in {@link CraftedTurretProjectile}.
 */
public class TurretSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "turret";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Turret";
    }

    /**
     * The list is built mutable so the shared particle-slot, projectile-count and entity-or-spell
     * groups can be appended after the turret's own entries.
     */
    @Override
    public List<ParamDef> params() {
        // Defaults match the ones CraftedTurretProjectile.configure falls back to.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Turret Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.boolParam("boltUseEntity", true, "Bolts Are Entities (false = item visual)"),
                new ParamDef("boltEntity", ParamType.ENTITY, "minecraft:pig", "Bolt Entity"),
                ParamDef.itemParam("boltVisual", "minecraft:arrow", "Bolt Visual"),
                ParamDef.floatParam("boltDamage", 4f, "Bolt Damage"),
                ParamDef.floatParam("boltSpeed", 1.3f, "Bolt Speed"),
                ParamDef.floatParam("fireRange", 12f, "Fire Range"),
                ParamDef.intParam("fireCooldownTicks", 30, "Ticks Between Shots"),
                ParamDef.intParam("durationTicks", 200, "Turret Lifetime After Landing (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // One particle slot, with the same default as the main particle.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public int maxExtraParticleSlots() {
        // Sets this template's limit on extra particle slots to 8.
        return 8;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // An entity or spell override replaces the turret; these values only feed that override.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("boltDamage", 4f), 1.0f,
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) {
            // Returning here skips building any turret.
            return;
        }
        // One freshly configured turret per launch.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            // The supplier builds a new projectile on each call, so launched turrets never share
            // one configured instance.
            CraftedTurretProjectile turret = new CraftedTurretProjectile(level, caster);
            turret.configure(params);
            // An empty string is passed when no model id value is present.
            turret.setModelId(params.getString("mainVisualModel", ""));
            return turret;
        });
    }
}
