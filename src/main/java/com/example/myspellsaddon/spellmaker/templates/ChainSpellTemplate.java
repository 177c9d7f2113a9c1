/*
 * Casts a chain spell, either through an entity or spell override or by launching
 * CraftedChainProjectile instances through launchMultiple. Each projectile is configured from the
 * same params. The jumping, falloff and arc particles are handled by the projectile after
 * configure; this template only declares the params, picks override or launch, and builds each
 * projectile.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedChainProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class ChainSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "chain";
    }

    @Override
    public String displayName() {
        return "Chain";
    }

    @Override
    public List<ParamDef> params() {
        // The arc particle count label says 1-300, but nothing here clamps the value; any range
        // check is left to the projectile's configure.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Arc Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("damage", 15.0F, "Damage"),
                ParamDef.intParam("jumpCount", 4, "Jump Count"),
                ParamDef.floatParam("jumpRange", 6.0F, "Jump Range"),
                ParamDef.floatParam("falloff", 0.75F, "Damage Falloff Per Jump"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"),
                ParamDef.intParam("particleCount", 1, "Arc Particles Per Step (1-300)"),
                ParamDef.floatParam("particleSpeed", 0.0F, "Arc Particle Speed"),
                ParamDef.floatParam("particleDeltaX", 0.05F, "Arc Particle Jitter")
        ));
        // Projectile count params and entity or spell override params follow this template's own
        // entries.
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override gets the damage, school and arc particle from params, but its radius is
        // fixed at 2.0 because this template has no radius setting.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 15.0F),
                2.0F,
                params.getString("school", "irons_spellbooks:lightning"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:electric_spark")))) return;

        // The supplier makes a fresh projectile per call, so several launched projectiles keep
        // separate state.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            CraftedChainProjectile projectile = new CraftedChainProjectile(level, caster);
            projectile.configure(params);
            // Falls back to the empty string when no mainVisualModel value is set.
            projectile.setModelId(params.getString("mainVisualModel", ""));
            return projectile;
        });
    }
}
