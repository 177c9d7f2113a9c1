/*
 * Spawns at least two wandering points around a center chosen by DrawnSpellUtil.enemyFeetPoint. A
 * tick method moves them and reschedules itself one tick later until the swarm duration ends or
 * the caster is no longer alive. Each tick moves every node a fixed step toward its wander target
 * and shows a node particle. On ticks divisible by the arc interval, checkArcs passes each
 * close-enough pair to checkArcLine, which samples boxes along the line, damages entities whose
 * cooldown has passed and draws the arc. The node list and a UUID-to-tick cooldown map are shared
 * by every call; nodes are plain positions, not entities.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wandering node swarm with periodic arcs between nearby nodes.
 *
 * <p>Nodes wander within a radius around where the cast landed, picking a new
 * random wander target whenever they reach the current one. At a fixed
 * interval, every pair of nodes within {@code arcCheckRange} of each other
 * has a hitbox check run along the line between them, damaging anything on
 * that line subject to a per-entity hit cooldown. Node and arc visuals are
 * sent through {@link SpellParticles}.</p>
 */
public class StaticSwarmSpellTemplate implements SpellMakerTemplate {

    /** One wandering node's current position and current wander target. */
    private static final class NodeState {
        /**
         * Updated in place by tick and read by checkArcs for pair distances and line endpoints.
         */
        Vec3 pos;
        /**
         * Replaced whenever the node comes within 0.5 blocks of it. Nodes spawn 0.5 above the
         * center while targets sit at the center's height, so nodes drift down as they wander.
         */
        Vec3 wanderTarget;
    }

    @Override public String id() { return "static_swarm"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Static Swarm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("nodeParticle", "minecraft:electric_spark", "Node Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("nodeCount", 5, "Number of Static Nodes"),
                ParamDef.floatParam("spawnRadius", 5f, "Initial Spawn Spread"),
                ParamDef.floatParam("targetDistance", 8f, "Max Cast Distance"),
                ParamDef.intParam("swarmDurationTicks", 160, "Total Swarm Duration"),
                ParamDef.floatParam("wanderSpeed", 0.05f, "Node Movement Speed"),
                ParamDef.floatParam("wanderRadius", 6f, "Max Distance From Cast Center"),
                ParamDef.floatParam("arcCheckRange", 6f, "Max Distance Between Nodes to Consider Arcing"),
                ParamDef.intParam("arcCheckIntervalTicks", 10, "How Often to Check for Arc Opportunities"),
                ParamDef.floatParam("arcHitboxWidth", 0.5f, "Width of the Arc Line Hitbox"),
                ParamDef.floatParam("arcDamage", 4f, "Damage Per Arc Hit"),
                ParamDef.intParam("arcHitCooldownTicks", 20, "Per-Entity Hit Cooldown (prevents chain-lock spam)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // At least two nodes, so there is at least one pair that can arc.
        int nodeCount = Math.max(2, params.getInt("nodeCount", 5));
        float spawnRadius = params.getFloat("spawnRadius", 5f);
        float targetDistance = params.getFloat("targetDistance", 8f);
        float wanderRadius = params.getFloat("wanderRadius", 6f);

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, targetDistance);

        List<NodeState> nodes = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = level.f_46441_.m_188500_() * spawnRadius;
            NodeState node = new NodeState();
            // The initial spread uses a uniform angle and a distance uniform in [0, spawnRadius).
            // Later movement is bounded by wanderRadius, not spawnRadius.
            node.pos = center.m_82520_(Math.cos(angle) * dist, 0.5, Math.sin(angle) * dist);
            node.wanderTarget = pickWanderTarget(level, center, wanderRadius);
            nodes.add(node);
        }

        int durationTicks = Math.max(1, params.getInt("swarmDurationTicks", 160));
        // The cooldown map starts empty, so every entity can be hit on its first arc contact.
        tick(level, caster, params, center, nodes, new HashMap<>(), 0, durationTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      Vec3 center, List<NodeState> nodes, Map<UUID, Integer> hitCooldowns,
                      int tick, int totalTicks) {
        // Stopping only ends rescheduling; there are no entities to remove.
        if (!caster.m_6084_() || tick >= totalTicks) return;
        float wanderSpeed = params.getFloat("wanderSpeed", 0.05f);
        float wanderRadius = params.getFloat("wanderRadius", 6f);
        ParticleOptions nodeParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("nodeParticle", "minecraft:electric_spark"));

        for (NodeState node : nodes) {
            // A node within 0.5 blocks of its target draws a new one before moving this tick.
            if (node.wanderTarget == null || node.pos.m_82554_(node.wanderTarget) < 0.5) {
                node.wanderTarget = pickWanderTarget(level, center, wanderRadius);
            }
            Vec3 toTarget = node.wanderTarget.m_82546_(node.pos);
            // Movement is a constant wanderSpeed per tick toward the target and is skipped when
            // the node sits on it. At the default 0.05, crossing 6 blocks takes 120 ticks.
            if (toTarget.m_82556_() > 0.0001) {
                node.pos = node.pos.m_82549_(toTarget.m_82541_().m_82490_(wanderSpeed));
            }
            if (nodeParticle != null) {
                SpellParticles.send(level, nodeParticle, node.pos.f_82479_, node.pos.f_82480_, node.pos.f_82481_,
                        1, 0.05, 0.05, 0.05, 0);
            }
        }

        int arcCheckInterval = Math.max(1, params.getInt("arcCheckIntervalTicks", 10));
        // Arc checks run at tick 0 and every arcCheckInterval ticks after it. With the default 10
        // that is ticks 0, 10, 20 and so on; the interval is floored at 1.
        if (tick % arcCheckInterval == 0) {
            checkArcs(level, caster, params, nodes, hitCooldowns, tick);
        }

        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, params, center, nodes, hitCooldowns, tick + 1, totalTicks), 1);
    }

    /**
     * Visits each unordered pair once because j starts after i, so five nodes give ten pairs.
     * Pairs farther apart than arcCheckRange are skipped.
     */
    private void checkArcs(ServerLevel level, LivingEntity caster, ParamValues params,
                           List<NodeState> nodes, Map<UUID, Integer> hitCooldowns, int tick) {
        float arcCheckRange = params.getFloat("arcCheckRange", 6f);
        float hitboxWidth = params.getFloat("arcHitboxWidth", 0.5f);
        float damage = params.getFloat("arcDamage", 4f);
        int cooldownTicks = Math.max(1, params.getInt("arcHitCooldownTicks", 20));
        String school = params.getString("school", "irons_spellbooks:lightning");

        for (int i = 0; i < nodes.size(); i++) {
            for (int j = i + 1; j < nodes.size(); j++) {
                Vec3 a = nodes.get(i).pos;
                Vec3 b = nodes.get(j).pos;
                if (a.m_82554_(b) > arcCheckRange) continue;
                checkArcLine(level, caster, params, a, b, hitboxWidth, damage, cooldownTicks,
                        school, hitCooldowns, tick);
            }
        }
    }

    /**
     * Samples segments+1 evenly spaced points from a to b inclusive, where segments is twice the
     * line length truncated, with a minimum of 2. A 3.4-block line gives 6 segments and 7 samples;
     * a 0.4-block line gives 2 segments and 3 samples.
     */
    private void checkArcLine(ServerLevel level, LivingEntity caster, ParamValues params,
                              Vec3 a, Vec3 b, float hitboxWidth, float damage,
                              int cooldownTicks, String school,
                              Map<UUID, Integer> hitCooldowns, int tick) {
        int segments = Math.max(2, (int) (a.m_82554_(b) * 2));
        boolean drewAnySegment = false;
        for (int s = 0; s <= segments; s++) {
            Vec3 sample = a.m_165921_(b, s / (double) segments);
            // hitboxWidth is a half-extent: the default 0.5 builds a 1×1×1 box around each sample.
            // Neighbouring boxes overlap, so one entity can be found at several samples of the
            // same line.
            AABB box = new AABB(
                    sample.f_82479_ - hitboxWidth, sample.f_82480_ - hitboxWidth, sample.f_82481_ - hitboxWidth,
                    sample.f_82479_ + hitboxWidth, sample.f_82480_ + hitboxWidth, sample.f_82481_ + hitboxWidth);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                    e -> e != caster && e.m_6084_())) {
                // The arc is drawn whenever any living entity touches the line, even if its
                // cooldown blocks the damage.
                drewAnySegment = true;
                UUID id = target.m_20148_();
                int nextAllowed = hitCooldowns.getOrDefault(id, 0);
                // The map stores the first tick at which the entity may be hit again. With
                // cooldown 20 and interval 10, a hit at tick 10 stores 30, so the check at tick 20
                // skips it and the one at tick 30 can hit. Later samples and pairs in the same
                // pass share the tick, so the first hit blocks them too.
                if (tick < nextAllowed) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                hitCooldowns.put(id, tick + cooldownTicks);
            }
        }
        if (drewAnySegment) {
            drawArcParticles(level, a, b);
        }
    }

    /**
     * Always uses 12 segments, 13 particles, with a built-in particle type, independent of arc
     * length and of nodeParticle.
     */
    private void drawArcParticles(ServerLevel level, Vec3 a, Vec3 b) {
        int segments = 12;
        for (int s = 0; s <= segments; s++) {
            Vec3 sample = a.m_165921_(b, s / (double) segments);
            SpellParticles.send(level, ParticleTypes.f_175830_,
                    sample.f_82479_, sample.f_82480_, sample.f_82481_, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    /**
     * The distance is uniform in [0, wanderRadius), so targets favour the center rather than
     * covering the disc evenly, and y stays at the center's height.
     */
    private Vec3 pickWanderTarget(ServerLevel level, Vec3 center, float wanderRadius) {
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        double dist = level.f_46441_.m_188500_() * wanderRadius;
        return center.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
    }
}
