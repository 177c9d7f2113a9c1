/*
 * Spawns a swarm of visual moth props at the caster's eye position and steers them through a tick
 * loop that reschedules itself every tick. Each tick picks enemies near the caster that pass the
 * lit check and assigns moths to them round-robin. Each moth moves toward an orbit point around
 * its target, or around the caster when no enemy qualifies. Every tenth tick, each target takes
 * damage in proportion to how many moths are close to it. The moths list and the parallel
 * positions list are shared by all ticks and indexed together.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MothSwarmSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "moth_swarm"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Moth Swarm"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:white_dye", "Moth Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.intParam("moths", 10, "Moths"),
            ParamDef.intParam("durationTicks", 300, "Duration (ticks)"),
            ParamDef.floatParam("radius", 20.0f, "Search Radius"),
            ParamDef.intParam("brightLight", 12, "Light Level That Attracts Them"),
            ParamDef.floatParam("biteDamage", 1.0f, "Damage per Moth (every half second)"),
            ParamDef.floatParam("speed", 0.5f, "Flight Speed")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:white_ash"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * Clamps moths to 1..24 and duration to at least 1. Every moth starts at the same eye point,
     * and the per-index orbit phases in tick spread them apart. Props get a lifetime five ticks
     * longer than the loop runs, and tick removes them itself when it ends.
     */
    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        int duration = Math.max(1, p.getInt("durationTicks", 300));
        List<SpellVisualProp> moths = new ArrayList<>();
        List<Vec3> positions = new ArrayList<>();
        int mothCount = Math.max(1, Math.min(24, p.getInt("moths", 10)));
        for (int i = 0; i < mothCount; i++) {
            Vec3 start = caster.m_146892_();
            moths.add(SpellVisualProp.spawn(level, start, p, "mainVisual", "minecraft:white_dye", duration + 5));
            positions.add(start);
        }
        tick(level, caster, p, moths, positions, 0, duration);
    }

    /**
     * An entity counts as lit when any of its three entity checks is true, or when level.m_46803_
     * at its block position is at least brightLight.
     */
    private boolean lit(ServerLevel level, LivingEntity entity, int brightLight) {
        return entity.m_6060_() || entity.m_21023_(MobEffects.f_19619_) || entity.m_142038_()
            || level.m_46803_(entity.m_20183_()) >= brightLight;
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, List<SpellVisualProp> moths,
                      List<Vec3> positions, int tick, int duration) {
        // Ends at tick == duration, or earlier once the caster fails m_6084_, and removes every
        // moth. Since the loop reschedules itself each tick, this is its only exit.
        if (tick >= duration || !caster.m_6084_()) { moths.forEach(Entity::m_146870_); return; }
        int brightLight = p.getInt("brightLight", 12);
        // Targets are queried again every tick. Entities with m_6060_ or the f_19619_ effect sort
        // first and the rest follow, each group ordered by ascending m_20280_ to the caster.
        List<LivingEntity> targets = DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), p.getFloat("radius", 20.0f)).stream()
            .filter(entity -> lit(level, entity, brightLight))
            .sorted(Comparator.<LivingEntity>comparingInt(entity -> entity.m_6060_() || entity.m_21023_(MobEffects.f_19619_) ? 0 : 1)
                .thenComparingDouble(entity -> entity.m_20280_(caster))).toList();
        float speed = p.getFloat("speed", 0.5f);

        Map<LivingEntity, Integer> bites = new HashMap<>();
        for (int index = 0; index < moths.size(); index++) {
            // Moths go to targets round-robin: with 10 moths and 3 targets, the targets get 4, 3
            // and 3 moths, and the first in sort order takes the extra one.
            LivingEntity target = targets.isEmpty() ? null : targets.get(index % targets.size());
            // Each moth rides its own golden-angle orbit phase so a swarm sweeps
            // around a mob instead of stacking into one dot.
            double phase = (tick * 0.5) + (index * 2.39996);
            Vec3 waypoint;
            // With a target, the moth circles its position at radius 0.5, and its height above it
            // swings between 0.4 and 0.9 of m_20206_ as the phase turns. Without one, it circles
            // the caster at radius 2, between 1.0 and 2.0 blocks up.
            if (target != null) {
                double radius = 0.5;
                double height = target.m_20206_() * (0.4 + 0.5 * Math.abs(Math.sin(phase)));
                waypoint = target.m_20182_().m_82520_(Math.cos(phase) * radius, height, Math.sin(phase) * radius);
            } else {
                waypoint = caster.m_20182_().m_82520_(Math.cos(phase) * 2.0, 1.5 + Math.sin(phase * 1.3) * 0.5, Math.sin(phase) * 2.0);
            }
            Vec3 position = positions.get(index);
            Vec3 movement = waypoint.m_82546_(position);
            // A moth within speed of its waypoint snaps onto it. Otherwise it steps exactly speed
            // toward it and then gets a jitter of (r - 0.5) * 0.2 per axis, which stays within
            // ±0.1 for r in [0, 1).
            Vec3 newPosition = movement.m_82553_() <= speed ? waypoint
                : position.m_82549_(movement.m_82541_().m_82490_(speed))
                    .m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.2,
                        (level.f_46441_.m_188500_() - 0.5) * 0.2,
                        (level.f_46441_.m_188500_() - 0.5) * 0.2);
            positions.set(index, newPosition);
            // place receives the full offset to the waypoint, not the step actually taken.
            moths.get(index).place(newPosition, movement);
            // A moth counts as biting only if it ends this tick within 0.8 of its waypoint. bites
            // is rebuilt every tick, so a damage tick counts only the moths that are close on that
            // tick.
            if (target != null && newPosition.m_82554_(waypoint) < 0.8) {
                bites.merge(target, 1, Integer::sum);
            }
        }

        // Damage lands on ticks 0, 10, 20 and so on. Each target takes biteDamage times its
        // biting-moth count in one call; for example, 4 close moths at biteDamage 1.0 deal 4.0.
        if (tick % 10 == 0) {
            for (Map.Entry<LivingEntity, Integer> bite : bites.entrySet()) {
                LivingEntity target = bite.getKey();
                // target.f_19802_ is set to 0 right before this target's applyDamage call.
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                    bite.getValue() * p.getFloat("biteDamage", 1.0f),
                    p.getString("school", "irons_spellbooks:nature"), p);
                SpellParticles.send(level, ParticleTypes.f_123790_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 6, 0.3, 0.4, 0.3, 0.0);
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, moths, positions, tick + 1, duration), 1);
    }
}
