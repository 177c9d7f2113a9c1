/*
 * Casts a chain pulse, either through an entity or spell override or by launching
 * CraftedChainPulseProjectile instances. The override receives the pulse damage, pulse radius,
 * school and resolved particle. Otherwise launchMultiple builds each projectile from the same
 * params. The pulse behaviour itself belongs to the projectile; this template only declares its
 * params and starts the launch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedChainPulseProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class ChainPulseSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "chain_pulse";
    }

    @Override
    public String displayName() {
        return "Chain Pulse";
    }

    @Override
    public List<ParamDef> params() {
        // The pulse and damage-over-time keys listed here are read by the projectile's configure,
        // not by this template.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("pulseDamage", 15.0F, "Pulse Damage"),
                ParamDef.floatParam("pulseRadius", 3.0F, "Pulse Radius"),
                ParamDef.intParam("pulseCount", 3, "Pulse Count"),
                ParamDef.intParam("pulseDelayTicks", 20, "Pulse Delay Ticks"),
                ParamDef.boolParam("damageOverTime", false, "Each Pulse Is Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 40, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Adds params for one extra particle slot with a crit default; maxExtraParticleSlots below
        // reports 8.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        // Projectile count params appear to feed launchMultiple, which decides how many
        // projectiles the supplier below must build.
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public int maxExtraParticleSlots() {
        return 8;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override is given pulseDamage and pulseRadius as its damage and radius; when it
        // returns true, no projectile is launched.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("pulseDamage", 15.0F),
                params.getFloat("pulseRadius", 3.0F),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) return;

        // Each call of the supplier builds a new projectile with its own configuration, so
        // projectiles share no state.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            CraftedChainPulseProjectile projectile = new CraftedChainPulseProjectile(level, caster);
            projectile.configure(params);
            // The model id is read from the mainVisualModel key, which is separate from the
            // mainVisual item param declared above; the empty string is the fallback.
            projectile.setModelId(params.getString("mainVisualModel", ""));
            return projectile;
        });
    }
}
