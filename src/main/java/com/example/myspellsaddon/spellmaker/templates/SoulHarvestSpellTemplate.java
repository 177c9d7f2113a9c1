/*
 * Runs a timed harvest: a lantern prop follows above the caster while enemies that came within
 * radius and then die are counted as souls, and at the end each soul arcs to and damages a nearby
 * enemy. cast spawns the prop and starts tick, which reschedules itself one tick later and carries
 * the tracked and harvested sets and a one-element soul counter through every call. When the
 * window ends tick hands the count to release; if the caster fails the m_6084_ check first, the
 * prop is removed and nothing is released.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Soul Harvest: gather the souls of slain foes, then release them at nearby enemies. */
public class SoulHarvestSpellTemplate implements SpellMakerTemplate {
	@Override public String id() { return "soul_harvest"; }
	@Override public TemplateCategory category() { return TemplateCategory.CURSES; }
	@Override public String displayName() { return "Soul Harvest"; }

	@Override
	public List<ParamDef> params() {
		List<ParamDef> p = new ArrayList<>(List.of(
				ParamDef.itemParam("mainVisual", "minecraft:soul_lantern", "Lantern Visual"),
				ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
				ParamDef.floatParam("radius", 14f, "Harvest Radius"),
				ParamDef.intParam("harvestTicks", 200, "Harvest Window (ticks)"),
				ParamDef.intParam("maxSouls", 20, "Max Souls"),
				ParamDef.floatParam("damagePerSoul", 6f, "Damage per Soul"),
				ParamDef.floatParam("releaseRadius", 20f, "Release Target Radius")
		));
		p.addAll(SpellMakerUtil.dotParams(false));
		p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul"));
		p.addAll(SpellMakerUtil.spellOnlyParams());
		return p;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
		// Lantern hovers above the caster for the whole harvest window.
		int ticks = Math.max(1, params.getInt("harvestTicks", 200));
		// The prop lives 20 ticks past the window; tick discards it itself when the window ends or
		// the caster goes.
		SpellVisualProp tracker = SpellVisualProp.spawn(level, caster.m_20182_().m_82520_(0, 2.8, 0), params, "mainVisual", "minecraft:soul_lantern", ticks + 20);
		SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:particle.soul_escape", 1.5f, 0.6f);
		// souls is an int[1] so the count can change inside the scheduled lambdas; i counts ticks
		// from 0 up to ticks.
		tick(level, caster, params, tracker, new HashSet<>(), new HashSet<>(), new int[]{0}, 0, ticks);
	}

	private void tick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp tracker, Set<LivingEntity> tracked, Set<LivingEntity> harvested, int[] souls, int i, int maxTicks) {
		if (!caster.m_6084_()) { tracker.m_146870_(); return; }
		// Keep the lantern above the caster, slowly turning.
		Vec3 anchor = caster.m_20182_().m_82520_(0, 2.8, 0);
		// The facing turns 0.05 radians per tick, one full turn about every 126 ticks.
		tracker.place(anchor, new Vec3(Math.cos(i * 0.05), 0, Math.sin(i * 0.05)));
		if (i >= maxTicks) { tracker.m_146870_(); release(level, caster, params, anchor, souls[0]); return; }

		// Enemies are only added here, so one that leaves radius stays tracked until it fails
		// m_6084_ and is still counted if it dies outside.
		tracked.addAll(DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), params.getFloat("radius", 14f)));
		int maxSouls = Math.max(1, params.getInt("maxSouls", 20));
		// Iterates a copy because dead enemies are removed from tracked inside the loop.
		for (LivingEntity enemy : new ArrayList<>(tracked)) {
			// harvested.add runs before the cap check, so each enemy is counted at most once, and
			// a foe dying after maxSouls is reached is marked harvested without adding a soul.
			if ((enemy.m_21224_() || !enemy.m_6084_()) && harvested.add(enemy) && souls[0] < maxSouls) {
				souls[0]++;
				Vec3 from = enemy.m_20182_().m_82520_(0, enemy.m_20206_() * 0.5, 0);
				SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123746_, from, anchor, 12);
				SpellMakerUtil.playSoundId(level, from, "minecraft:particle.soul_escape", 1.2f, 1.0f);
				if (caster instanceof Player player) player.m_5661_(Component.m_237113_("Souls: " + souls[0]), true);
			}
			if (!enemy.m_6084_()) tracked.remove(enemy);
		}
		// Every sixth tick the lantern emits 1 + souls/3 particles, for example 3 at 7 souls.
		if (i % 6 == 0) SpellParticles.send(level, ParticleTypes.f_123745_, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 1 + souls[0] / 3, 0.2, 0.2, 0.2, 0.01);
		DelayedTaskScheduler.schedule(() -> tick(level, caster, params, tracker, tracked, harvested, souls, i + 1, maxTicks), 1);
	}

	private void release(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 anchor, int souls) {
		List<LivingEntity> candidates = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), params.getFloat("releaseRadius", 20f)));
		// Nothing happens with zero souls or no enemies within releaseRadius.
		if (souls <= 0 || candidates.isEmpty()) return;
		candidates.sort(Comparator.comparingDouble(enemy -> enemy.m_20280_(caster)));
		SpellMakerUtil.playSoundId(level, anchor, "minecraft:entity.vex.charge", 1.5f, 0.6f);
		for (int i = 0; i < souls; i++) {
			// Souls are dealt round-robin from the nearest enemy: 5 souls over 2 candidates hit
			// indices 0, 1, 0, 1, 0.
			LivingEntity target = candidates.get(i % candidates.size());
			Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
			// Each arc starts 2 ticks after the previous one, so 5 souls launch over ticks 0 to 8,
			// all aimed at the point fixed when scheduled.
			DelayedTaskScheduler.schedule(() -> SpellFx.arc(level, null, anchor, to, 10, 2.0, (point, t) -> {
				SpellParticles.send(level, ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
			}, ignored -> {
				// Damage lands only if the target still passes m_6084_ when the arc's end callback
				// runs.
				if (target.m_6084_()) {
					target.f_19802_ = 0;
					SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("damagePerSoul", 6f), params.getString("school", "irons_spellbooks:eldritch"), params);
				}
			}), i * 2);
		}
	}
}
