/*
 * Defines a projectile spell. params joins its own keys with shared particle-slot,
 * projectile-count and entity/spell sets. cast first offers the cast to an override helper, then
 * builds shockwave projectiles through launchMultiple.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedShockwaveProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shockwave — launches shockwave projectiles that deal damage and knockback.
 */
public class ShockwaveSpellTemplate implements SpellMakerTemplate {

    @Override public String id()          { return "shockwave"; }
    @Override public String displayName() { return "Shockwave"; }

    @Override
    public List<ParamDef> params() {
        // Each default matches the fallback cast passes to the override helper, so both paths
        // agree when a key is unset.
        List<ParamDef> ps = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 8.0f, "Damage (0 = none)"),
                ParamDef.floatParam("radius", 4.0f, "Radius"),
                ParamDef.floatParam("knockbackStrength", 1.2f, "Knockback Strength"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        ps.addAll(SpellMakerUtil.projectileCountParams());
        ps.addAll(SpellMakerUtil.entityAndSpellParams());
        return ps;
    }

    /**
     * Caps this template's extra particle slots at 8.
     */
    @Override public int maxExtraParticleSlots() { return 8; }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The override helper gets the damage, radius, school and resolved particle read here; if
        // it handles the cast, no projectile is launched.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v,
                v.getFloat("damage", 8.0f), v.getFloat("radius", 4.0f),
                v.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:cloud")))) return;
        // The supplier builds a new projectile on each call, configured from the same parameter
        // values; how many times it is called is left to launchMultiple.
        SpellMakerUtil.launchMultiple(level, caster, v, () -> {
            var p = new CraftedShockwaveProjectile(level, caster);
            p.configure(v);
            // The model id falls back to an empty string when mainVisualModel is unset.
            p.setModelId(v.getString("mainVisualModel", ""));
            return p;
        });
    }
}
