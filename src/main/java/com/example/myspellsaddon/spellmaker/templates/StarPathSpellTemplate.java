/*
 * Builds a damaging trail over time. The cast starts a loop that reschedules itself one tick later
 * through DelayedTaskScheduler, and every step shares one node list and one map from entity UUID
 * to the step index of its last hit. Each step may append a node at the caster, draws every node,
 * and draws each consecutive pair as a line. It also damages entities gathered along each segment
 * unless their cooldown is still running. The loop ends when tickIndex reaches durationTicks or
 * the m_6084_ check on the caster fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Star Path — while the caster moves, nodes are dropped at their position
 * every few ticks. Consecutive nodes are joined by particle lines, and any
 * entity touching a segment is damaged, with a per-entity hit cooldown.
 */
public class StarPathSpellTemplate implements SpellMakerTemplate {
    /**
     * Once 40 nodes are stored no more are appended, but the existing segments keep drawing and
     * damaging until the loop ends.
     */
    private static final int MAX_NODES = 40;

    @Override public String id() { return "star_path"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Star Path"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared params are appended
        // after it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("nodeParticle", "minecraft:glow", "Node Particle"),
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Trail Line Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("durationTicks", 100, "How Long the Path Keeps Building"),
                ParamDef.intParam("dropIntervalTicks", 6, "Ticks Between Dropped Nodes"),
                ParamDef.floatParam("nodeHeightOffset", 1.0f, "Node Height Above Caster Feet"),
                ParamDef.floatParam("lineThickness", 0.5f, "Trail Collision Thickness"),
                ParamDef.floatParam("damage", 4.0f, "Damage Per Segment Contact"),
                ParamDef.intParam("hitCooldownTicks", 12, "Per-Entity Hit Cooldown"),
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
        // Clamped to at least 1 so step 0 always runs; with 100, steps 0 through 99 run.
        int durationTicks = Math.max(1, params.getInt("durationTicks", 100));
        // The list and map are created once per cast and captured by every scheduled step, so they
        // hold state for the whole cast.
        List<Vec3> nodes = new ArrayList<>();
        Map<UUID, Integer> lastHitTick = new HashMap<>();
        tick(level, caster, params, nodes, lastHitTick, 0, durationTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      List<Vec3> nodes, Map<UUID, Integer> lastHitTick, int tickIndex, int durationTicks) {
        if (!caster.m_6084_() || tickIndex >= durationTicks) return;

        // Parameters are re-read on every step; the clamp to 1 keeps the modulo below from
        // dividing by zero.
        int dropInterval = Math.max(1, params.getInt("dropIntervalTicks", 6));
        float nodeHeightOffset = params.getFloat("nodeHeightOffset", 1.0f);
        float lineThickness = params.getFloat("lineThickness", 0.5f);
        float damage = params.getFloat("damage", 4.0f);
        // A negative setting becomes 0, which disables the cooldown because a step difference of 0
        // or more is never below 0.
        int hitCooldownTicks = Math.max(0, params.getInt("hitCooldownTicks", 12));
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions nodeParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("nodeParticle", "minecraft:glow"));
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("lineParticle", "minecraft:end_rod"));

        // With interval 6 and duration 100, nodes are considered at steps 0, 6, …, 96, which gives
        // 17 chances and stays under the cap.
        if (tickIndex % dropInterval == 0 && nodes.size() < MAX_NODES) {
            Vec3 nodeAt = caster.m_20182_().m_82520_(0.0, nodeHeightOffset, 0.0);
            // only drop a new node if the caster moved more than 0.5 blocks (squared distance 0.25)
            if (nodes.isEmpty() || nodes.get(nodes.size() - 1).m_82557_(nodeAt) > 0.25) {
                nodes.add(nodeAt);
            }
        }

        for (Vec3 node : nodes) {
            if (nodeParticle != null) {
                SpellParticles.send(level, nodeParticle, node.f_82479_, node.f_82480_, node.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
            }
        }

        // Runs size − 1 times, so with zero or one node nothing is drawn or damaged.
        for (int i = 0; i < nodes.size() - 1; i++) {
            Vec3 from = nodes.get(i);
            Vec3 to = nodes.get(i + 1);

            if (lineParticle != null) {
                // Uses three particles per block of segment length with a floor of 4: a 2-block
                // segment gets 6 and a 1-block segment gets 4.
                SpellMakerUtil.spawnParticleLine(level, lineParticle, from, to, Math.max(4, (int) (from.m_82554_(to) * 3)));
            }

            // An entity touching two segments in the same step is found twice; the second time it
            // is skipped because its recorded step equals tickIndex, unless the cooldown is 0.
            List<LivingEntity> touched = SpellMakerUtil.gatherAlongLine(level, from, to, caster, lineThickness);
            for (LivingEntity target : touched) {
                Integer lastTick = lastHitTick.get(target.m_20148_());
                // Example: hit at step 10 with cooldown 12, the entity is skipped through step 21
                // and can be hit again at step 22.
                if (lastTick != null && (tickIndex - lastTick) < hitCooldownTicks) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                lastHitTick.put(target.m_20148_(), tickIndex);
            }
        }

        // The delay of 1 makes each step follow the previous one by one tick; only the check at
        // the top ends the chain of reschedules.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, nodes, lastHitTick, tickIndex + 1, durationTicks), 1);
    }
}
