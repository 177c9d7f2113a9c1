/*
 * Builds a cloud-projectile spell from a parameter list and casts it. params() declares the
 * editable settings and appends the shared entity-and-spell settings. cast() reads damage, radius,
 * school and particle only to hand them to the override check. Only when no override handles the
 * cast does it build a cloud projectile, configure it from the full parameter set and launch it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedCloudProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lingering cloud projectile with an area effect. A bound entity or imported
 * spell takes over the cast when one is configured.
 */
public class CloudSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "cloud"; }

    @Override public String displayName() { return "Cloud"; }

    @Override public List<ParamDef> params() {
        // A mutable copy is needed because the List.of result cannot accept the shared settings
        // appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.floatParam("radius", 3f, "Radius"),
                ParamDef.mobEffectParam("effect", "minecraft:blindness", "Effect"),
                ParamDef.intParam("effectDurationTicks", 100, "Effect Duration (ticks)"),
                ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "Damage School"),
                ParamDef.floatParam("damage", 0f, "Damage (0 = none)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"),
                ParamDef.intParam("particleCount", 24, "Particle Count (1-300)"),
                ParamDef.floatParam("particleSpeed", 0.01f, "Particle Speed")));
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // These four values feed only the override check; the cloud projectile itself is handed
        // the whole p in configure.
        float damage = p.getFloat("damage", 0f);
        float radius = p.getFloat("radius", 3f);
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle",
                "minecraft:cloud"));

        // A true result ends the cast here, so no cloud is spawned alongside the bound entity or
        // imported spell.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p, damage, radius, school, particle)) return;

        CraftedCloudProjectile cloud = new CraftedCloudProjectile(level, caster);
        cloud.configure(p);
        // An absent mainVisualModel value yields an empty model id.
        cloud.setModelId(p.getString("mainVisualModel", ""));
        // Positioning, aiming and adding the cloud to the world are left to the launch helper
        // shared with the impact template.
        ImpactSpellTemplate.launch(level, caster, cloud);
    }
}
