/*
 * Defines the parameters and cast step for a pellet spell whose flight and arc behaviour belong to
 * CraftedPelletProjectile. cast first gives SpellMakerUtil.tryEntityOrSpellOverride the base
 * damage, radius, school and resolved particle, and launches pellets only when that call returns
 * false. launchMultiple receives a factory that builds and configures a new projectile from the
 * full parameter set on each call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedPelletProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Pellet Arc — pellet that spawns arc pellets after travelling a set distance. */
public class PelletArcSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "pellet_arc"; }

    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override public String displayName() { return "Pellet Arc"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 10.0f, "Damage"),
            ParamDef.floatParam("radius", 2.0f, "Radius"),
            ParamDef.floatParam("spawnDistance", 5.0f, "Distance Before Arc Pellets Spawn"),
            ParamDef.floatParam("arcAmplitude", 1.5f, "Arc Width"),
            ParamDef.intParam("arcDurationTicks", 20, "Arc Duration (ticks)"),
            ParamDef.floatParam("childDamage", 6.0f, "Arc Pellet Damage"),
            ParamDef.floatParam("childRadius", 1.5f, "Arc Pellet Radius"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.projectileCountParams());
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p, p.getFloat("damage", 10.0f), p.getFloat("radius", 2.0f),
                p.getString("school", "irons_spellbooks:fire"), SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit")))) return;
        // Each call of the factory creates a separate projectile, so multiple launches never share
        // one entity.
        SpellMakerUtil.launchMultiple(level, caster, p, () -> {
            CraftedPelletProjectile e = new CraftedPelletProjectile(level, caster);
            // configure receives the whole ParamValues; none of the arc parameters declared above
            // is read directly in this class.
            e.configure(p);
            // The model id is read under mainVisualModel, a name not declared in params(), so when
            // it is absent the getter's default is passed through.
            e.setModelId(p.getString("mainVisualModel", ""));
            return e;
        });
    }
}
