/*
 * Spawns up to ten props that arc from the caster onto enemies near an aim point, circle each
 * target and drain it every 20 ticks, healing the caster by a percentage of the health lost. cast
 * picks and orders the targets, leap flies a prop along an arc and hands it to feed, and feed
 * reschedules itself one tick at a time through DelayedTaskScheduler until one of its stop checks
 * ends the chain. When a target fails its m_6084_ check, feed calls leap again toward the closest
 * enemy within jumpRange. It passes the same tick counter, so the lifetime keeps counting across
 * jumps.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Spawns bloodleeches that leap onto targets, drain life every second, and jump to the nearest enemy when the host dies. */
public class LeechLatchSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "leech_latch"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Leech Latch"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:slime_ball", "Leech Visual"),
                ParamDef.particleParam("particle", "minecraft:damage_indicator", "Drain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.intParam("leeches", 3, "Leeches"),
                ParamDef.floatParam("range", 16.0F, "Range"),
                ParamDef.floatParam("drainDamage", 2.0F, "Drain Damage per Second"),
                ParamDef.floatParam("healPercent", 50.0F, "Heal (% of drain)"),
                ParamDef.floatParam("jumpRange", 8.0F, "Jump Range When the Host Dies"),
                ParamDef.intParam("lifetimeTicks", 300, "Leech Lifetime (ticks)")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:damage_indicator"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 point = DrawnSpellUtil.enemyAimPoint(level, caster, p.getFloat("range", 16.0F));
        List<LivingEntity> enemies = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, point, p.getFloat("range", 16.0F)));
        // Enemies are ordered by m_20238_ against the aim point, so the first leeches go to the
        // front of that order.
        enemies.sort(Comparator.comparingDouble(e -> e.m_20238_(point)));
        // With no enemies there is no sound, no prop and no scheduled task.
        if (enemies.isEmpty()) return;
        // Leech count is clamped to 1..10 and lifetime to at least 20 ticks, so out-of-range
        // parameters still give a bounded spell.
        int count = Math.max(1, Math.min(10, p.getInt("leeches", 3)));
        int maxTicks = Math.max(20, p.getInt("lifetimeTicks", 300));
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.slime.jump_small", 1.2F, 0.6F);
        for (int i = 0; i < count; i++) {
            // Targets are assigned round-robin: with 3 leeches and 2 enemies, the leeches go to
            // enemies 0, 1, 0.
            LivingEntity target = enemies.get(i % enemies.size());
            SpellVisualProp leech = SpellVisualProp.spawn(level, origin, p, "mainVisual", "minecraft:slime_ball", maxTicks + 40);
            leap(level, caster, p, leech, origin, target, 0, maxTicks);
        }
    }

    private void leap(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp leech, Vec3 from, LivingEntity target,
                      int startTick, int maxTicks) {
        // The landing point sits 0.6 of the target's m_20206_ above its m_20182_ position.
        Vec3 destination = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
        // Flight time is 1.2 ticks per unit of the m_82554_ gap with a 4-tick floor: a gap of 10
        // gives 12 ticks, and a gap of 2 gives 4.
        int flight = Math.max(4, (int) (from.m_82554_(destination) * 1.2));
        SpellFx.arc(level, null, from, destination, flight, 1.5, (point, tt) -> leech.place(point, null), end -> {
            SpellMakerUtil.playSoundId(level, end, "minecraft:entity.slime.squish_small", 1.0F, 0.8F);
            // Feeding starts at startTick + flight, so time in the air counts against maxTicks; a
            // 12-tick first leap leaves 288 of 300.
            feed(level, caster, p, leech, target, startTick + flight, maxTicks);
        });
    }

    private void feed(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp leech, LivingEntity target,
                      int t, int maxTicks) {
        // If any of these checks fails, the prop is discarded and no further task is scheduled.
        if (!leech.m_6084_() || t >= maxTicks || !caster.m_6084_()) {
            leech.m_146870_();
            return;
        }
        if (!target.m_6084_()) {
            Vec3 at = leech.m_20182_();
            LivingEntity next = DrawnSpellUtil.enemiesNear(level, caster, at, p.getFloat("jumpRange", 8.0F)).stream()
                    .min(Comparator.comparingDouble(e -> e.m_20238_(at))).orElse(null);
            if (next == null) {
                leech.m_146870_();
                return;
            }
            // t is passed on unchanged, so a leech that retargets gets no fresh lifetime.
            leap(level, caster, p, leech, at, next, t, maxTicks);
            return;
        }

        // The angle advances 0.05 radians per tick, about 126 ticks per full circle, at a radius
        // of 0.55 times the target's m_20205_.
        double orbit = t * 0.05;
        Vec3 pos = target.m_20182_().m_82520_(Math.cos(orbit) * target.m_20205_() * 0.55, target.m_20206_() * 0.6, Math.sin(orbit) * target.m_20205_() * 0.55);
        leech.place(pos, target.m_20182_().m_82546_(pos));

        // Drains fire only when t is a multiple of 20, so a leech that lands at t = 12 first
        // drains at t = 20.
        if (t % 20 == 0) {
            float damage = p.getFloat("drainDamage", 2.0F);
            float before = target.m_21223_();
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage,
                    p.getString("school", "irons_spellbooks:blood"), p);
            // Healing uses the measured drop in m_21223_ across the damage call, not the
            // configured damage, and is never negative: a 2-point drop at 50 percent heals 1.
            float drained = Math.max(0.0F, before - target.m_21223_());
            caster.m_5634_(drained * p.getFloat("healPercent", 50.0F) / 100.0F);

            ParticleOptions particle = SpellFx.particle(p, "particle", "minecraft:damage_indicator", ParticleTypes.f_123798_);
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, p, particle);
            SpellMakerUtil.playSoundId(level, pos, "minecraft:entity.generic.drink", 0.6F, 0.6F);
        }
        DelayedTaskScheduler.schedule(() -> feed(level, caster, p, leech, target, t + 1, maxTicks), 1);
    }
}
