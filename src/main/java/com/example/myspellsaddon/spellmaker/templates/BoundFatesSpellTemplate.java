/*
 * Provides a curse template that, when cast, links the enemies nearest an aim point and then, once
 * per scheduled tick, passes a fraction of each linked entity's drop in its m_21223_ reading to
 * every other linked entity within break distance. cast gathers and trims the group, snapshots
 * readings into lastHealth and starts tick. tick re-schedules itself one tick later, sharing the
 * same list and array across every pass. It stops when the duration ends or fewer than two
 * entities pass m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Links nearby enemies with a thread; while linked, each shares a percentage of the damage the others take.
 */
public class BoundFatesSpellTemplate implements SpellMakerTemplate {

	@Override
	public String id() {
		return "bound_fates";
	}

	@Override
	public TemplateCategory category() {
		return TemplateCategory.CURSES;
	}

	@Override
	public String displayName() {
		return "Bound Fates";
	}

	@Override
	public List<ParamDef> params() {
		List<ParamDef> list = new ArrayList<>(List.of(
				ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Thread Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
				ParamDef.floatParam("range", 28f, "Cast Range"),
				ParamDef.floatParam("searchRadius", 8f, "Link Search Radius"),
				ParamDef.intParam("linkCount", 3, "Enemies Linked"),
				ParamDef.intParam("linkTicks", 200, "Link Duration (ticks)"),
				ParamDef.floatParam("sharePercent", 60f, "Damage Shared (%)"),
				ParamDef.floatParam("breakDistance", 16f, "Thread Break Distance")));
		list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchanted_hit"));
		list.addAll(SpellMakerUtil.spellOnlyParams());
		return list;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity wielder, ParamValues v) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, wielder, v))
			return;
		Vec3 point = DrawnSpellUtil.enemyAimPoint(level, wielder, v.getFloat("range", 28f));
		List<LivingEntity> nearby = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, wielder, point,
				v.getFloat("searchRadius", 8f)));
		// Sorting by m_20238_ to the aim point makes the subList trim below keep the closest
		// enemies.
		nearby.sort(Comparator.comparingDouble(e -> e.m_20238_(point)));
		// The link count is floored at 2 because sharing needs a pair, so a setting of 1 still
		// links two enemies.
		int linkCount = Math.max(2, v.getInt("linkCount", 3));
		if (nearby.size() > linkCount)
			nearby = new ArrayList<>(nearby.subList(0, linkCount));
		// With fewer than two enemies there is nothing to share, so no sound plays and no ticking
		// starts.
		if (nearby.size() < 2)
			return;
		float[] lastHealth = new float[nearby.size()];
		for (int i = 0; i < nearby.size(); i++)
			lastHealth[i] = nearby.get(i).m_21223_();
		SpellMakerUtil.playSoundId(level, point, "minecraft:block.chain.place", 1.2f, 0.7f);
		// The duration is floored at 1 so at least one pass runs, and ticks starts at 0.
		tick(level, wielder, v, nearby, lastHealth, 0, Math.max(1, v.getInt("linkTicks", 200)));
	}

	private void tick(ServerLevel level, LivingEntity wielder, ParamValues v, List<LivingEntity> nearby,
			float[] lastHealth, int ticks, int linkTicks) {
		long alive = nearby.stream().filter(LivingEntity::m_6084_).count();
		if (ticks >= linkTicks || alive < 2)
			return;
		float share = v.getFloat("sharePercent", 60f) / 100f;
		float breakDistance = v.getFloat("breakDistance", 16f);
		String school = v.getString("school", "irons_spellbooks:blood");
		// taken[i] is the drop since the previous pass, clamped at zero so that gains never spread
		// as negative damage. For example, lastHealth 20 and a reading of 14 give 6. Entities
		// failing m_6084_ contribute 0.
		float[] taken = new float[nearby.size()];
		for (int i = 0; i < nearby.size(); i++) {
			LivingEntity e = nearby.get(i);
			taken[i] = e.m_6084_() ? Math.max(0f, lastHealth[i] - e.m_21223_()) : 0f;
		}
		for (int src = 0; src < nearby.size(); src++) {
			if (taken[src] <= 0)
				continue;
			for (int dst = 0; dst < nearby.size(); dst++) {
				LivingEntity de = nearby.get(dst);
				if (dst == src || !de.m_6084_())
					continue;
				// A pair farther apart than breakDistance skips sharing for this pass but stays in
				// the group, so it can share again once the two are back in range.
				if (de.m_20270_(nearby.get(src)) > breakDistance)
					continue;
				// f_19802_ is zeroed before each shared hit. With a share of 0.6 and taken 6, each
				// other in-range link receives 3.6.
				de.f_19802_ = 0;
				SpellMakerUtil.applyDamage(level, wielder, wielder, de, taken[src] * share, school, false, 0, 0);
			}
		}
		// Refreshing after sharing folds the shared hits into the new baseline, so they are not
		// shared again on the next pass.
		for (int i = 0; i < nearby.size(); i++)
			lastHealth[i] = nearby.get(i).m_21223_();
		ParticleOptions particle = SpellMakerUtil
				.resolveParticle(v.getResourceLocation("particle", "minecraft:enchanted_hit"));
		// Threads are drawn every third tick and only between consecutive list entries, forming a
		// chain rather than joining all pairs. Each thread needs both ends to pass m_6084_ and to
		// be within breakDistance.
		if (ticks % 3 == 0)
			for (int i = 0; i + 1 < nearby.size(); i++) {
				LivingEntity a = nearby.get(i);
				LivingEntity b = nearby.get(i + 1);
				if (a.m_6084_() && b.m_6084_() && a.m_20270_(b) <= breakDistance)
					SpellMakerUtil.spawnParticleLine(level, particle,
							a.m_20182_().m_82520_(0, a.m_20206_() * 0.6, 0),
							b.m_20182_().m_82520_(0, b.m_20206_() * 0.6, 0), 8);
			}
		DelayedTaskScheduler.schedule(
				() -> tick(level, wielder, v, nearby, lastHealth, ticks + 1, linkTicks), 1);
	}
}
