/*
 * Fires vortex projectiles unless an entity or bound-spell override handles the cast first. The
 * override receives the damage, radius, school and resolved particle so it can act on them.
 * Otherwise launchMultiple produces the projectiles from a factory. Each projectile is configured
 * from the same parameter values and given a model id.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedVortexProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class VortexSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "vortex"; }

    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

    @Override public String displayName() { return "Vortex"; }

    @Override
    public List<ParamDef> params() {
        // Built as a mutable ArrayList so the shared particle-slot, projectile-count and
        // entity/spell params can be appended after the template's own.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10f, "Final Damage"),
                ParamDef.floatParam("radius", 4f, "Pull Radius"),
                ParamDef.floatParam("pullStrength", 0.15f, "Pull Strength"),
                ParamDef.intParam("durationTicks", 60, "Duration (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Final Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Adds one extra particle slot defaulting to the template's particle.
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        p.addAll(SpellMakerUtil.projectileCountParams());
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    /**
     * Allows up to 8 extra particle slots for this template.
     */
    @Override public int maxExtraParticleSlots() { return 8; }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The same damage, radius and school defaults as the params list are passed here, so an
        // override acts on the values the player configured.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v,
                v.getFloat("damage", 10f), v.getFloat("radius", 4f),
                v.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:portal")))) return;

        // The factory builds a fresh, fully configured projectile on each call. launchMultiple
        // decides how many are made and how they are fired.
        SpellMakerUtil.launchMultiple(level, caster, v, () -> {
            CraftedVortexProjectile p = new CraftedVortexProjectile(level, caster);
            p.configure(v);
            // The model id is read with an empty-string default.
            p.setModelId(v.getString("mainVisualModel", ""));
            return p;
        });
    }
}
