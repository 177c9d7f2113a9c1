/*
 * Declares a projectile spell's parameters and, on cast, either hands off to the entity-or-spell
 * override or launches projectiles through SpellMakerUtil.launchMultiple. Each projectile is a
 * CraftedTrajectoryProjectile built by a supplier and configured from the same params object, so
 * the flight pattern, amplitude, frequency and damage-over-time entries defined here reach it
 * through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTrajectoryProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TrajectorySpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "trajectory";
    }

    @Override
    public String displayName() {
        return "Trajectory";
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 18.0f, "Damage"),
                ParamDef.floatParam("radius", 3.0f, "Radius"),
                new ParamDef("pattern", ParamType.FLIGHT_PATTERN, "straight", "Flight Pattern"),
                ParamDef.floatParam("amplitude", 0.6f, "Amplitude"),
                ParamDef.floatParam("frequency", 0.3f, "Frequency"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared particle-slot, projectile-count and entity-and-spell definitions are appended
        // after the template's own entries.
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
        // The override receives the damage, radius, school and resolved particle with the same
        // defaults as params(). A true result means the cast was handled there, and no projectile
        // is launched.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 18.0f), params.getFloat("radius", 3.0f),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }
        // The supplier builds a fresh projectile on each call, so every projectile that
        // launchMultiple creates gets its own configure pass and model id. An empty
        // mainVisualModel is passed through unchanged.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            CraftedTrajectoryProjectile projectile = new CraftedTrajectoryProjectile(level, caster);
            projectile.configure(params);
            projectile.setModelId(params.getString("mainVisualModel", ""));
            return projectile;
        });
    }
}
