/*
 * Defines the basic homing spell: cast either defers to an entity-or-spell override or launches
 * CraftedHomingProjectile instances through SpellMakerUtil.launchMultiple. params() adds the
 * shared particle-slot, projectile-count and entity-and-spell groups to its own values.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedHomingProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class HomingSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "homing"; }
    @Override public String displayName() { return "Homing"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 20f, "Damage"),
                ParamDef.floatParam("radius", 3f, "Radius"),
                ParamDef.floatParam("turnStrength", 0.3f, "Turn Strength (0-1)"),
                ParamDef.intParam("homingLifetimeTicks", 100, "Lifetime Ticks"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    /**
     * Allows up to eight extra particle slots for this template.
     */
    @Override public int maxExtraParticleSlots() { return 8; }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // The override receives damage, radius, school and the resolved particle, each read with
        // this template's defaults. A true result ends the cast.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values,
                values.getFloat("damage", 20f), values.getFloat("radius", 3f),
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }
        // The supplier builds and configures a new projectile every time launchMultiple asks for
        // one, so no entity instance is shared between shots. The model id comes from the
        // mainVisualModel key with an empty default.
        SpellMakerUtil.launchMultiple(level, caster, values, () -> {
            CraftedHomingProjectile p = new CraftedHomingProjectile(level, caster);
            p.configure(values);
            p.setModelId(values.getString("mainVisualModel", ""));
            return p;
        });
    }
}
