/*
 * Rolls a ring of visual props forward along the caster's flattened facing direction like the
 * spokes of a wheel, and damages and flings enemies near the spoke tips. cast() spawns one prop
 * per spoke and starts tick(). tick() reschedules itself every tick with the next center and age
 * until age reaches total, then removes the props. The hub rides wheelRadius above the ground
 * under the center, and the spoke angle advances by distance rolled over radius, so the tips turn
 * like a wheel rolling without slipping. A map from each target to the age of its last hit, shared
 * across ticks, throttles repeat damage.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class CycloidWheelSpellTemplate implements SpellMakerTemplate {

	@Override public String id() { return "cycloid_wheel"; }

	@Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }

	@Override public String displayName() { return "Cycloid Wheel"; }

	@Override
	public List<ParamDef> params() {
		List<ParamDef> params = new ArrayList<>(List.of(
				ParamDef.itemParam("mainVisual", "minecraft:magma_block", "Spoke Visual"),
				ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
				ParamDef.intParam("spokes", 6, "Spokes"),
				ParamDef.floatParam("wheelRadius", 2.5f, "Wheel Radius"),
				ParamDef.floatParam("rollSpeed", 0.5f, "Roll Speed (blocks/tick)"),
				ParamDef.floatParam("rollDistance", 24.0f, "Roll Distance"),
				ParamDef.floatParam("damage", 6.0f, "Spoke Damage"),
				ParamDef.floatParam("flip", 0.8f, "Flip Strength")
		));
		params.addAll(SpellMakerUtil.dotParams(false));
		params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
		params.addAll(SpellMakerUtil.spellOnlyParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

		Vec3 dir = SpellFx.flatForward(caster);
		// Spokes are clamped to 1..12, and the rollSpeed floor of 0.1 keeps the division below
		// finite.
		int spokes = Math.max(1, Math.min(12, params.getInt("spokes", 6)));
		double speed = Math.max(0.1, params.getFloat("rollSpeed", 0.5f));
		// Lifetime is distance over speed, truncated: 24 / 0.5 gives 48 ticks. The props are given
		// 5 extra ticks beyond that.
		int totalTicks = (int) (params.getFloat("rollDistance", 24.0f) / speed);
		List<SpellVisualProp> props = new ArrayList<>();
		for (int i = 0; i < spokes; i++) {
			props.add(SpellVisualProp.spawn(level, caster.m_20182_(), params, "mainVisual", "minecraft:magma_block", totalTicks + 5));
		}
		// The wheel starts 1.5 blocks ahead of the caster along dir.
		Vec3 center = caster.m_20182_().m_82549_(dir.m_82490_(1.5));
		tick(level, caster, params, props, center, dir, new HashMap<>(), 0, totalTicks);
	}

	private void tick(ServerLevel level, LivingEntity caster, ParamValues params, List<SpellVisualProp> props,
	                  Vec3 center, Vec3 dir, Map<UUID, Integer> hitCooldown, int age, int total) {
		if (age >= total) {
			props.forEach(Entity::m_146870_);
			return;
		}
		double speed = Math.max(0.1, params.getFloat("rollSpeed", 0.5f));
		double radius = params.getFloat("wheelRadius", 2.5f);
		// Ground height is sampled again every tick from one block above the center, so the hub
		// follows the terrain.
		Vec3 ground = SpellMakerUtil.groundSnap(level, caster, center.m_82520_(0, 1.0, 0));
		Vec3 hub = new Vec3(center.f_82479_, ground.f_82480_ + radius, center.f_82481_);
		// Arc length over radius: at age 10 with speed 0.5 and radius 2.5, the wheel has turned 2
		// radians.
		double rollAngle = (age * speed) / radius;
		String school = params.getString("school", "irons_spellbooks:fire");
		float flip = params.getFloat("flip", 0.8f);
		for (int i = 0; i < props.size(); i++) {
			// Spokes are spaced evenly at 2π/n, so 6 spokes sit 60 degrees apart.
			double a = Math.PI * 2.0 * i / props.size() - rollAngle;
			// a = 0 puts the tip straight below the hub, and a = π/2 puts it radius blocks ahead
			// along dir.
			Vec3 tip = hub.m_82549_(dir.m_82490_(Math.sin(a) * radius)).m_82520_(0, -Math.cos(a) * radius, 0);
			// The second vector is the derivative of the tip position with respect to a, which is
			// the rim's tangent at that spoke.
			props.get(i).place(tip, dir.m_82490_(Math.cos(a)).m_82520_(0, Math.sin(a), 0));
			if (age % 2 == 0) {
				SpellParticles.send(level, ParticleTypes.f_123744_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 1, 0, 0, 0, 0);
			}
			for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, tip, 1.1)) {
				Integer last = hitCooldown.get(target.m_20148_());
				// A target can be hit again only 10 ticks after its last hit, whichever spoke
				// touches it.
				if (last != null && age - last < 10) continue;
				hitCooldown.put(target.m_20148_(), age);
				target.f_19802_ = 0;
				SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("damage", 6.0f), school, params);
				// Horizontal push is dir scaled by flip, and the vertical push is 0.7 times flip:
				// the default 0.8 gives 0.56 upward.
				target.m_5997_(dir.f_82479_ * flip, flip * 0.7, dir.f_82481_ * flip);
				target.f_19864_ = true;
			}
		}
		if (age % 10 == 0) {
			SpellMakerUtil.playSoundId(level, hub, "minecraft:block.stone.hit", 0.8f, 0.6f);
		}
		Vec3 nextCenter = center.m_82549_(dir.m_82490_(speed));
		DelayedTaskScheduler.schedule(() -> tick(level, caster, params, props, nextCenter, dir, hitCooldown, age + 1, total), 1);
	}
}
