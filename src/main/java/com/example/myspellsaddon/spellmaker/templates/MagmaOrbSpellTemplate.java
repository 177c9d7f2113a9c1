/*
 * Declares the magma orb's parameters and launches CraftedMagmaOrbProjectile instances. cast first
 * offers the cast to SpellMakerUtil.tryEntityOrSpellOverride, passing the orb's own damage,
 * radius, school and resolved particle. Only when that call declines does launchMultiple run a
 * supplier that builds, configures and returns an orb. The bounce, split, shard and
 * damage-over-time keys are not read in this class; the projectile's configure receives the whole
 * ParamValues instead.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedMagmaOrbProjectile;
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
 * The crafted Magma Orb — UNIQUE category: it bounces, then splits into
 * shards, so it uses its own projectile class.
 */
public class MagmaOrbSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "magma_orb";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Magma Orb";
    }

    @Override
    public List<ParamDef> params() {
        // The defaults for damage 12, radius 2, school and particle match the fallbacks used in
        // cast. The split and damage-over-time entries are never read here.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_cream", "Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 12.0f, "Damage (on entity contact)"),
                ParamDef.floatParam("radius", 2.0f, "Split-Point Splash Radius"),
                ParamDef.intParam("splitBounceCount", 3, "Bounces Before Split"),
                ParamDef.intParam("splitCount", 4, "Shard Count"),
                ParamDef.floatParam("splitDamage", 6.0f, "Shard Damage"),
                ParamDef.floatParam("splitRadius", 1.5f, "Shard Explosion Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared parameter groups are appended after the orb's own entries, so orb settings
        // come first in the list.
        out.addAll(SpellMakerUtil.projectileCountParams());
        out.addAll(SpellMakerUtil.entityAndSpellParams());
        return out;
    }

    /**
     * The override receives the resolved particle, which is null when the id does not resolve. On
     * the orb path these four values are not used directly; they reach the orb only through p.
     */
    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A bound entity or spell replaces the orb entirely
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p,
                p.getFloat("damage", 12f), p.getFloat("radius", 2f),
                p.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:flame")))) return;
        // The supplier creates a new projectile on every call rather than reusing one, and each
        // projectile is bound to this level and caster.
        SpellMakerUtil.launchMultiple(level, caster, p, () -> {
            CraftedMagmaOrbProjectile orb = new CraftedMagmaOrbProjectile(level, caster);
            // configure runs before setModelId. The model id is read from mainVisualModel, a key
            // that params() does not declare; params() declares mainVisual instead.
            orb.configure(p);
            orb.setModelId(p.getString("mainVisualModel", ""));
            return orb;
        });
    }
}
