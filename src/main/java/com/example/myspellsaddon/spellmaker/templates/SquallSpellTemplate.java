/*
 * Builds a lingering damage-zone projectile from the chosen params and launches it, unless an
 * entity or spell override takes over the cast first.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedZoneProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class SquallSpellTemplate implements SpellMakerTemplate {

	@Override public String id() { return "squall"; }
	@Override public String displayName() { return "Squall"; }

	@Override
	public List<ParamDef> params() {
		// Template-specific params come first. The shared entity and spell params are appended
		// after them.
		List<ParamDef> params = new ArrayList<>(List.of(
				ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
				ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
				ParamDef.floatParam("damagePerTick", 2.0f, "Damage Per Interval"),
				ParamDef.floatParam("radius", 3.0f, "Radius"),
				ParamDef.intParam("lingerTicks", 100, "Linger Duration (ticks)"),
				ParamDef.intParam("damageIntervalTicks", 20, "Damage Interval (ticks)"),
				ParamDef.intParam("particleCount", 6, "Particle Count Per Tick (1-300)"),
				ParamDef.floatParam("particleSpeed", 0.02f, "Particle Speed")
		));
		params.addAll(SpellMakerUtil.entityAndSpellParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		// The override receives the damage, radius, school and resolved particle. If it handles
		// the cast, no projectile is created.
		if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
				params.getFloat("damagePerTick", 2.0f),
				params.getFloat("radius", 3.0f),
				params.getString("school", "irons_spellbooks:fire"),
				SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:cloud")))) return;

		CraftedZoneProjectile proj = new CraftedZoneProjectile(level, caster);
		// Most settings are copied onto the projectile by configure. Only the model id is set
		// separately below.
		proj.configure(params);
		// The model id is read from "mainVisualModel" and defaults to an empty string.
		proj.setModelId(params.getString("mainVisualModel", ""));
		// Launching is delegated to ImpactSpellTemplate.launch, so this template spawns its
		// projectile the same way.
		ImpactSpellTemplate.launch(level, caster, proj);
	}
}
