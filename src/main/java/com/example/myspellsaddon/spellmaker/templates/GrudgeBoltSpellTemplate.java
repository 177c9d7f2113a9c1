/*
 * Casts a bolt at either a grudge target or a fallback target. The grudge target is the entity
 * from caster.m_21188_() when it passes the m_6084_, grudgeRange and non-ally checks, and its
 * damage is scaled by how recently the caster's m_21213_ time was set. Otherwise the bolt takes
 * the enemy within 6 blocks of the aim point that lies closest to it. The bolt is a
 * SpellVisualProp that chase moves one step per tick through DelayedTaskScheduler, carrying its
 * position and the damage, which is fixed at cast time.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A bolt that homes in on whoever last hurt the caster, dealing more damage the fresher that
 * grudge is. Without a grudge target it picks the enemy nearest the caster's aim point.
 */
public class GrudgeBoltSpellTemplate implements SpellMakerTemplate {

	@Override
	public String id() { return "grudge_bolt"; }

	@Override
	public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

	@Override
	public String displayName() { return "Grudge Bolt"; }

	@Override
	public List<ParamDef> params() {
		List<ParamDef> params = new ArrayList<>(List.of(
				ParamDef.itemParam("mainVisual", "minecraft:fermented_spider_eye", "Bolt Visual"),
				ParamDef.particleParam("particle", "minecraft:angry_villager", "Trail Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
				ParamDef.floatParam("grudgeRange", 48.0F, "Max Grudge Distance"),
				ParamDef.floatParam("fallbackRange", 24.0F, "Range When There's No Grudge"),
				ParamDef.floatParam("damage", 6.0F, "Base Damage"),
				ParamDef.floatParam("freshMultiplier", 2.5F, "Multiplier for a Fresh Grudge"),
				ParamDef.intParam("freshTicks", 100, "How Long a Grudge Stays Fresh (ticks)"),
				ParamDef.floatParam("speed", 1.0F, "Bolt Speed (blocks/tick)")
		));
		params.addAll(SpellMakerUtil.dotParams(false));
		params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:angry_villager"));
		params.addAll(SpellMakerUtil.spellOnlyParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
			return;
		}
		LivingEntity target = caster.m_21188_();
		double multiplier = 1.0;
		if (target != null && target.m_6084_() && target.m_20270_(caster) <= v.getFloat("grudgeRange", 48.0F) && !DrawnSpellUtil.isAlly(caster, target)) {
			// Worked example with freshTicks 100 and freshMultiplier 2.5: an age of 40 gives
			// freshness 0.6 and a multiplier of 1 + 1.5 * 0.6 = 1.9, so 6 base damage becomes
			// 11.4. An age of 0 gives 2.5, and any age of 100 or more gives 1.0.
			double age = caster.f_19797_ - caster.m_21213_();
			// Math.max(1, ...) keeps the division defined, and the outer clamp keeps freshness
			// from going negative, so a stale grudge never drops the multiplier below 1.
			double freshness = Math.max(0.0, 1.0 - age / Math.max(1, v.getInt("freshTicks", 100)));
			multiplier = 1.0 + (v.getFloat("freshMultiplier", 2.5F) - 1.0) * freshness;
		} else {
			// Failing any one of the grudge checks discards that entity entirely; the fallback
			// search may still pick it again if it is near the aim point.
			Vec3 aimPoint = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("fallbackRange", 24.0F));
			// The 6-block search radius is fixed and not configurable. Among the enemies found,
			// the one with the smallest m_20238_ value to aimPoint wins.
			target = DrawnSpellUtil.enemiesNear(level, caster, aimPoint, 6.0).stream()
					.min(Comparator.comparingDouble(e -> e.m_20238_(aimPoint)))
					.orElse(null);
		}
		// With no target, no prop, sound or chase is started.
		if (target == null) {
			return;
		}
		Vec3 origin = SpellMakerUtil.castOrigin(caster);
		SpellVisualProp prop = SpellVisualProp.spawn(level, origin, v, "mainVisual", "minecraft:fermented_spider_eye", 400);
		SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.vex.charge", 1.0F, 0.7F);
		// Damage is computed once here, so a target hit late in the chase still takes the
		// multiplier from cast time.
		chase(level, caster, v, prop, target, origin, (float) (v.getFloat("damage", 6.0F) * multiplier), 0);
	}

	/**
	 * Moves the bolt one step per tick toward the target's mid-body without collision; it hits
	 * once it is within {@code speed + 0.5} blocks, and gives up after 300 ticks or if the target dies.
	 */
	private void chase(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp prop,
					   LivingEntity target, Vec3 pos, float damage, int tick) {
		// Both exits, here and on a hit, remove the prop. The tick > 300 bound allows up to 301
		// steps before the bolt gives up.
		if (!target.m_6084_() || tick > 300) {
			prop.m_146870_();
			return;
		}
		// The aim point is recomputed every step from the target's current position, which is what
		// makes the bolt home in.
		Vec3 targetPoint = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
		Vec3 toTarget = targetPoint.m_82546_(pos);
		// The 0.2 floor stops a zero or negative speed setting from stalling the bolt forever.
		double speed = Math.max(0.2, v.getFloat("speed", 1.0F));
		// The threshold is larger than one step, so the bolt cannot overshoot and oscillate. If
		// the distance exceeds speed + 0.5, a full step still leaves more than 0.5 blocks to go.
		// With speed 1, a hit lands within 1.5 blocks.
		if (toTarget.m_82553_() <= speed + 0.5) {
			prop.m_146870_();
			target.f_19802_ = 0;
			SpellMakerUtil.applyDamage(level, caster, caster, target, damage, v.getString("school", "irons_spellbooks:blood"), v);
			SpellParticles.send(level, ParticleTypes.f_123792_, targetPoint.f_82479_, targetPoint.f_82480_ + 0.5, targetPoint.f_82481_, 4, 0.3, 0.3, 0.3, 0.0);
			SpellMakerUtil.playSoundId(level, targetPoint, "minecraft:entity.vex.hurt", 1.2F, 0.6F);
			return;
		}
		// Each step moves exactly speed blocks along the normalized direction, ignoring blocks in
		// the way.
		Vec3 next = pos.m_82549_(toTarget.m_82541_().m_82490_(speed));
		prop.place(next, toTarget);
		ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:angry_villager", ParticleTypes.f_123792_);
		// A trail particle is sent only every third step.
		if (tick % 3 == 0) {
			SpellParticles.send(level, particle, next.f_82479_, next.f_82480_, next.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
		}
		DelayedTaskScheduler.schedule(() -> chase(level, caster, v, prop, target, next, damage, tick + 1), 1);
	}
}
