/*
 * Provides a target-required template that surrounds one aimed enemy with ten visual props and
 * pins it at its cast position for holdTicks ticks. While pinned, the enemy takes prick damage
 * every 20 ticks, and the spell ends in a burst and a ring of thorn props. cast spawns the props
 * and starts tick, which re-schedules itself every tick and arranges the props on a rotating
 * spiral. When time runs out or the target fails m_6084_, tick removes the props and calls burst.
 * burst hits the host and sends each thorn to the nearest other entity along its spoke.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Wraps an enemy in a cocoon of bramble props for a few seconds, pricking for damage, then bursts
 * and fires thorns outward.
 */
public class BrambleCocoonSpellTemplate implements SpellMakerTemplate {

	@Override
	public String id() {
		return "bramble_cocoon";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.TARGET_REQUIRED;
	}

	@Override
	public String displayName() {
		return "Bramble Cocoon";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
				ParamDef.itemParam("mainVisual", "minecraft:sweet_berries", "Bramble Visual"),
				ParamDef.itemParam("thornVisual", "minecraft:arrow", "Thorn Visual"),
				ParamDef.particleParam("particle", "minecraft:composter", "Bramble Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
				ParamDef.floatParam("range", 20f, "Range"),
				ParamDef.intParam("holdTicks", 60, "Hold Time (ticks)"),
				ParamDef.floatParam("prickDamage", 1.5f, "Damage per Second While Held"),
				ParamDef.floatParam("burstDamage", 8f, "Burst Damage to the Host"),
				ParamDef.intParam("thorns", 10, "Thorns"),
				ParamDef.floatParam("thornRange", 9f, "Thorn Range"),
				ParamDef.floatParam("thornDamage", 5f, "Thorn Damage")));
		list.addAll(SpellMakerUtil.dotParams(false));
		list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:composter"));
		list.addAll(SpellMakerUtil.spellOnlyParams());
		return list;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity wielder, ParamValues v) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, wielder, v))
			return;
		LivingEntity target = DrawnSpellUtil.aimedEnemy(level, wielder, v.getFloat("range", 20f));
		if (target == null)
			return;
		// holdTicks is floored at 10, and each prop's lifetime is set 10 ticks longer than the
		// hold.
		int holdTicks = Math.max(10, v.getInt("holdTicks", 60));
		List<SpellVisualProp> cocoon = new ArrayList<>();
		// The prop count is fixed at 10, and tick spaces the props by cocoon.size().
		for (int i = 0; i < 10; i++)
			cocoon.add(SpellVisualProp.spawn(level, target.m_20182_(), v, "mainVisual",
					"minecraft:sweet_berries", holdTicks + 10));
		SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.sweet_berry_bush.place", 1.5f,
				0.6f);
		tick(level, wielder, v, target, cocoon, target.m_20182_(), 0, holdTicks);
	}

	private void tick(ServerLevel level, LivingEntity wielder, ParamValues v, LivingEntity target,
			List<SpellVisualProp> cocoon, Vec3 anchor0, int ticks, int holdTicks) {
		// If the wielder fails m_6084_, the props are removed and no burst happens.
		if (!wielder.m_6084_()) {
			cocoon.forEach(SpellVisualProp::m_146870_);
			return;
		}
		// The anchor follows the target's mid-height while it passes m_6084_. Otherwise it sits
		// one block above the cast position, which is also where burst fires from.
		Vec3 anchor = target.m_6084_() ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0) : anchor0.m_82520_(
				0, 1, 0);
		if (target.m_6084_() && ticks < holdTicks) {
			// m_6021_ receives the cast x and z with the target's own m_20186_ value. m_20334_
			// then receives zero for x and z and the lesser of 0 and the current y of m_20184_.
			target.m_6021_(anchor0.f_82479_, target.m_20186_(), anchor0.f_82481_);
			target.m_20334_(0, Math.min(0, target.m_20184_().f_82480_), 0);
			target.f_19864_ = true;
			// Each radius is half the target's m_20205_ or m_20206_ value plus a margin of 0.35 or
			// 0.3.
			double radX = target.m_20205_() * 0.5 + 0.35;
			double radY = target.m_20206_() * 0.5 + 0.3;
			// spread props evenly over a rotating sphere (golden-angle spiral)
			for (int i = 0; i < cocoon.size(); i++) {
				// y steps evenly downward across the props, and ring is the matching circle
				// radius. phi advances 2.39996 radians per prop plus 0.05 per tick, which turns
				// the spiral. With 10 props, prop 0 sits at y 0.9 and prop 9 at y -0.9.
				double y = 1 - 2 * (i + 0.5) / cocoon.size();
				double ring = Math.sqrt(1 - y * y);
				double phi = i * 2.39996 + ticks * 0.05;
				Vec3 dir = new Vec3(Math.cos(phi) * ring, y, Math.sin(phi) * ring);
				cocoon.get(i).place(anchor.m_82520_(dir.f_82479_ * radX, dir.f_82480_ * radY, dir.f_82481_ * radX), dir);
			}
			// Pricks land on every 20th tick, skipping tick 0. f_19802_ is zeroed before each
			// prick, the same way it is before the burst and thorn hits.
			if (ticks > 0 && ticks % 20 == 0) {
				target.f_19802_ = 0;
				SpellMakerUtil.applyDamage(level, wielder, wielder, target,
						v.getFloat("prickDamage", 1.5f),
						v.getString("school", "irons_spellbooks:nature"), v);
				SpellParticles.send(level, SpellFx.particle(v, "particle", "minecraft:composter",
						ParticleTypes.f_123749_), anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 5, radX, radY, radX,
						0.01);
			}
			DelayedTaskScheduler.schedule(
					() -> tick(level, wielder, v, target, cocoon, anchor0, ticks + 1, holdTicks), 1);
			return;
		}
		// Reached when the hold ends or the target fails m_6084_, and in either case the burst
		// still fires at the current anchor.
		cocoon.forEach(SpellVisualProp::m_146870_);
		burst(level, wielder, v, target, anchor);
	}

	private void burst(ServerLevel level, LivingEntity wielder, ParamValues v, LivingEntity target, Vec3 at) {
		String school = v.getString("school", "irons_spellbooks:nature");
		if (target.m_6084_()) {
			target.f_19802_ = 0;
			SpellMakerUtil.applyDamage(level, wielder, wielder, target, v.getFloat("burstDamage", 8f),
					school, v);
		}
		SpellMakerUtil.playSoundId(level, at, "minecraft:block.sweet_berry_bush.break", 2.0f, 0.5f);
		SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, v,
				SpellFx.particle(v, "particle", "minecraft:composter", ParticleTypes.f_123749_));
		// The thorn count is clamped to the range 1 to 32, and the thorn range is floored at 2.
		int thorns = Math.max(1, Math.min(32, v.getInt("thorns", 10)));
		double thornRange = Math.max(2f, v.getFloat("thornRange", 9f));
		for (int i = 0; i < thorns; i++) {
			// Thorns fan out at equal angles with a slight upward tilt before normalising, so 10
			// thorns are 36 degrees apart.
			double angle = i * Math.PI * 2 / thorns;
			Vec3 dir = new Vec3(Math.cos(angle), 0.1, Math.sin(angle)).m_82541_();
			Vec3 end = at.m_82549_(dir.m_82490_(thornRange));
			// Each spoke picks the entity nearest the burst point along its line, excluding the
			// host. One thorn hits at most one entity, but several spokes may pick the same one.
			LivingEntity hit = SpellFx.line(level, wielder, at, end, 0.8).stream()
					.filter(e -> e != target)
					.min(Comparator.comparingDouble(e -> e.m_20238_(at)))
					.orElse(null);
			Vec3 endPoint = hit != null ? hit.m_20182_().m_82520_(0, hit.m_20206_() * 0.5, 0) : end;
			SpellVisualProp thornProp = SpellVisualProp.spawn(level, at, v, "thornVisual", "minecraft:arrow",
					20);
			// The travel uses about one step per 1.5 blocks, at least 2, so a 9-block flight takes
			// 6 steps. Damage comes in the end callback, and only if the picked entity still
			// passes m_6084_ on arrival.
			SpellFx.travel(level, thornProp, at, endPoint, Math.max(2, (int) (at.m_82554_(endPoint) / 1.5)),
					(pos, i2) -> thornProp.place(pos, dir),
					end2 -> {
						if (hit != null && hit.m_6084_()) {
							hit.f_19802_ = 0;
							SpellMakerUtil.applyDamage(level, wielder, wielder, hit,
									v.getFloat("thornDamage", 5f), school, v);
						}
					});
		}
	}
}
