/*
 * Fires an instant straight beam from the caster's cast origin along its look vector and damages
 * each living entity gathered along it. cast first gives a bound spell the chance to replace the
 * beam, then picks one of two damage multipliers, draws particles along the line and applies
 * damage through SpellMakerUtil.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Straight beam whose damage is scaled up in daytime under open sky and
 * scaled down indoors or at night.
 */
public class SunbeamSpellTemplate implements SpellMakerTemplate
{
	@Override
	public String id()
	{
		return "sunbeam";
	}

	@Override
	public com.example.myspellsaddon.spellmaker.TemplateCategory category()
	{
		return com.example.myspellsaddon.spellmaker.TemplateCategory.LASER;
	}

	@Override
	public String displayName()
	{
		return "Sunbeam";
	}

	@Override
	public List<ParamDef> params()
	{
		List<ParamDef> params = new ArrayList<>(List.of(
			ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
			ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
			ParamDef.floatParam("range", 24.0f, "Beam Range"),
			ParamDef.floatParam("beamThickness", 0.5f, "Beam Collision Thickness"),
			ParamDef.floatParam("damage", 8.0f, "Base Damage"),
			ParamDef.floatParam("daylightMultiplier", 2.5f, "Multiplier With Open Sky in Daytime"),
			ParamDef.floatParam("shadeMultiplier", 0.35f, "Multiplier Indoors / at Night"),
			ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
			ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
			ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
		));
		// The generic spell-only parameters come after the beam's own entries.
		params.addAll(SpellMakerUtil.spellOnlyParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
	{
		// A true result means a bound spell took over the cast, so none of the beam logic runs.
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params))
		{
			return;
		}
		// Both checks must pass, using the block at the caster's m_146892_ position; failing
		// either picks shadeMultiplier. With defaults this gives 8 × 2.5 = 20 or 8 × 0.35 = 2.8
		// damage.
		boolean exposed = level.m_46461_() && level.m_45527_(BlockPos.m_274446_(caster.m_146892_()));
		float multiplier = exposed ? params.getFloat("daylightMultiplier", 2.5f) : params.getFloat("shadeMultiplier", 0.35f);
		float damage = params.getFloat("damage", 8.0f) * multiplier;
		float beamThickness = params.getFloat("beamThickness", 0.5f);
		String school = params.getString("school", "irons_spellbooks:holy");
		ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:end_rod"));

		Vec3 start = SpellMakerUtil.castOrigin(caster);
		Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(params.getFloat("range", 24.0f)));
		if (particle != null)
		{
			// Three particles per unit of beam length, at least 10: range 24 gives 72, while range
			// 2 gives 6 and is raised to 10.
			SpellMakerUtil.spawnParticleLine(level, particle, start, end, Math.max(10, (int) (start.m_82554_(end) * 3)));
		}
		// The HashSet drops repeated entries, so each entity takes damage at most once per cast
		// even if gatherAlongLine lists it twice.
		for (LivingEntity target : new HashSet<>(SpellMakerUtil.gatherAlongLine(level, start, end, caster, beamThickness)))
		{
			SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
		}
	}
}
