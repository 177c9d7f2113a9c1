/*
 * Launches a bolt that advances one step per server tick while its heading turns by a fixed angle
 * about the vertical axis, so it traces a horizontal arc. cast() starts the recursion at the
 * caster with an empty hit set. travel() rotates the heading, moves, draws particles between the
 * old and new point, and damages entities along that segment. It then schedules itself one tick
 * later with the new position, heading and distance and the same set, which limits each entity to
 * one hit per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class CurveballSpellTemplate implements SpellMakerTemplate {

	@Override public String id() { return "curveball"; }

	@Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

	@Override public String displayName() { return "Curveball"; }

	@Override
	public List<ParamDef> params() {
		List<ParamDef> params = new ArrayList<>(List.of(
				ParamDef.particleParam("particle", "minecraft:crit", "Bolt Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
				ParamDef.floatParam("damage", 8.0f, "Damage"),
				ParamDef.floatParam("range", 26.0f, "Total Path Length"),
				ParamDef.floatParam("speed", 1.1f, "Speed (blocks/tick)"),
				ParamDef.floatParam("curveRate", 6.0f, "Degrees the Heading Turns Per Tick"),
				ParamDef.boolParam("curveLeft", true, "Curve Left (false = right)"),
				ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
				ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
				ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
				ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
		));
		params.addAll(SpellMakerUtil.spellOnlyParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
		travel(level, caster, params, caster.m_146892_(), caster.m_20154_().m_82541_(), 0.0, new HashSet<>());
	}

	private void travel(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 position, Vec3 heading, double traveled, Set<UUID> alreadyHit) {
		// Stops when the caster fails the check or the total distance reaches range. This gives
		// about range / speed steps: with 26 and 1.1 the bolt takes 24 steps.
		if (!caster.m_6084_() || traveled >= params.getFloat("range", 26.0f)) return;
		// A floor of 0.05 keeps a zero or negative speed from leaving the bolt in place until the
		// caster fails the check.
		float speed = Math.max(0.05f, params.getFloat("speed", 1.1f));
		// curveLeft flips the sign of the turn, and the default 6 degrees per tick is about 0.105
		// radians.
		double radPerTick = Math.toRadians(params.getFloat("curveRate", 6.0f)) * (params.getBoolean("curveLeft", true) ? -1 : 1);
		float thickness = params.getFloat("boltThickness", 0.4f);
		String school = params.getString("school", "irons_spellbooks:evocation");
		ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));
		double cos = Math.cos(radPerTick);
		double sin = Math.sin(radPerTick);
		// A standard 2D rotation of the first and third components, with the vertical component
		// kept. Renormalizing stops length drift from compounding over many steps.
		Vec3 nextHeading = new Vec3(heading.f_82479_ * cos - heading.f_82481_ * sin, heading.f_82480_, heading.f_82479_ * sin + heading.f_82481_ * cos).m_82541_();
		Vec3 nextPos = position.m_82549_(nextHeading.m_82490_(speed));
		if (particle != null) {
			SpellMakerUtil.spawnParticleLine(level, particle, position, nextPos, 3);
		}
		for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, position, nextPos, caster, thickness)) {
			// Set.add returns false for a UUID already present, so each target is damaged only on
			// its first contact.
			if (alreadyHit.add(target.m_20148_())) {
				SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("damage", 8.0f), school, params);
			}
		}
		DelayedTaskScheduler.schedule(() -> travel(level, caster, params, nextPos, nextHeading, traveled + speed, alreadyHit), 1);
	}
}
