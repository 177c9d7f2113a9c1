/*
 * Sends a visual orb from chest height to a split point ahead of the caster, then, after a short
 * delay, breaks it into shards that steer toward living targets near that point. Shards are first
 * spread over distinct targets in search order, then reused round-robin once every target has one.
 * Each shard is an immutable snapshot; a tick-by-tick loop built on DelayedTaskScheduler steps
 * every live shard with HomingStepUtil, deals area damage when a shard arrives, and carries the
 * rest into the next tick until none remain or the lifetime runs out. A bound spell replaces the
 * whole cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Travels to a split point in front of the caster, then fans out into several shards that each
 * home in on their own nearby target (or the same target if there are fewer targets than
 * shards).
 *
 * Only a bound spell can replace the ability; there is no entity override.
 */
public class SplitAndHuntHomingSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on shards per cast, applied together with a minimum of 1 when the shard count is
     * read.
     */
    private static final int MAX_SHARD_COUNT = 24;

    @Override public String id() { return "split_and_hunt_homing"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Split-and-Hunt Homing"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("orbParticle", "minecraft:end_rod", "Orb Particle"),
                ParamDef.particleParam("shardParticle", "minecraft:crit", "Shard Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("splitDistance", 6.0f, "Distance Before Splitting"),
                ParamDef.intParam("shardCount", 4, "Shard Count"),
                ParamDef.floatParam("acquireRange", 18.0f, "Shard Target Acquire Range"),
                ParamDef.floatParam("shardSpeed", 1.3f, "Shard Speed (Blocks/Tick)"),
                ParamDef.floatParam("turnStrength", 0.3f, "Turn Strength (0-1)"),
                ParamDef.intParam("maxLifeTicks", 50, "Max Shard Lifetime"),
                ParamDef.floatParam("shardDamage", 8.0f, "Per-Shard Impact Damage"),
                ParamDef.floatParam("collisionRadius", 1.3f, "Shard Collision Thickness")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // No damage or shards happen when a bound spell handles the cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        ParticleOptions orbParticle =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("orbParticle", "minecraft:end_rod"));
        ParticleOptions shardParticle =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("shardParticle", "minecraft:crit"));
        // The path starts 1.2 above the caster's position; the split point is splitDistance units
        // along the look vector from there.
        Vec3 start = caster.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 look = caster.m_20154_();
        double splitDistance = params.getFloat("splitDistance", 6.0f);
        Vec3 splitPoint = start.m_82520_(look.f_82479_ * splitDistance, look.f_82480_ * splitDistance, look.f_82481_ * splitDistance);

        if (orbParticle != null) {
            // Draws the orb's path once, sampled 16 times between start and split point; nothing
            // physical travels along it.
            BranchingParticleUtil.drawPath(level, orbParticle, t -> start.m_165921_(splitPoint, t), 16);
        }

        // The split runs 3 ticks later, using the look vector captured now, so turning during the
        // delay does not change the fan.
        DelayedTaskScheduler.schedule(() ->
                splitAndAssign(level, caster, params, splitPoint, look, shardParticle), 3);
    }

    private void splitAndAssign(ServerLevel level, LivingEntity caster, ParamValues params,
                                 Vec3 origin, Vec3 facing, ParticleOptions particle) {
        // The split is cancelled if the caster is no longer alive by the time the delayed task
        // runs.
        if (!caster.m_6084_()) return;
        double range = params.getFloat("acquireRange", 18.0f);
        int shardCount = Math.min(MAX_SHARD_COUNT, Math.max(1, params.getInt("shardCount", 4)));
        // Cube of half-width acquireRange around the split point; targets are picked from it and
        // exclude the caster and dead entities.
        AABB search = new AABB(origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
                origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range);
        List<LivingEntity> pool = level.m_6443_(LivingEntity.class, search,
                e -> e != caster && e.m_6084_());

        List<Shard> shards = new ArrayList<>();
        // Tracks targets that already have a shard, so every target in the pool gets one before
        // any gets a second.
        Set<LivingEntity> assignedOnce = new HashSet<>();
        for (int i = 0; i < shardCount; i++) {
            LivingEntity target = null;
            for (LivingEntity e : pool) {
                if (!assignedOnce.contains(e)) { target = e; break; }
            }
            // Reached only when every pool entity is taken: with 2 targets A and B and 4 shards,
            // shards 0 and 1 go to A and B, then i % 2 gives shard 2 to A and shard 3 to B.
            if (target == null && !pool.isEmpty()) target = pool.get(i % pool.size());
            // An empty pool means no targets at all, so no shards are made.
            if (target == null) break;
            assignedOnce.add(target);

            // Shards start evenly spaced on a flat ring of radius 0.5 around the split point, each
            // first pointing at its target's position raised by 1.0.
            double angle = (Math.PI * 2 * i) / shardCount;
            Vec3 shardPos = origin.m_82520_(Math.cos(angle) * 0.5, 0, Math.sin(angle) * 0.5);
            Vec3 heading = target.m_20182_().m_82520_(0, 1.0, 0).m_82546_(shardPos).m_82541_();
            shards.add(new Shard(shardPos, heading, target));
        }
        // With no targets nothing is stepped or scheduled.
        if (shards.isEmpty()) return;
        stepShards(level, caster, params, shards, particle, 0);
    }

    private void stepShards(ServerLevel level, LivingEntity caster, ParamValues params,
                             List<Shard> shards, ParticleOptions particle, int ageTicks) {
        // Every step stops the whole spell if the caster has died; parameters are re-read each
        // tick.
        if (!caster.m_6084_()) return;
        double speed = params.getFloat("shardSpeed", 1.3f);
        float turnStrength = params.getFloat("turnStrength", 0.3f);
        float collisionRadius = params.getFloat("collisionRadius", 1.3f);
        List<Shard> next = new ArrayList<>();
        for (Shard shard : shards) {
            // A shard whose target has died is dropped silently, without damage.
            if (!shard.target.m_6084_()) continue;
            Vec3 targetCenter = shard.target.m_20182_().m_82520_(0, 1.0, 0);
            // The shard moves from its stored position and heading toward the target's raised
            // centre; the returned step supplies the new position, new heading and whether it
            // arrived.
            HomingStepUtil.Step step = HomingStepUtil.step(shard.pos, shard.heading, targetCenter, speed, turnStrength);
            Vec3 pos = step.position;
            if (particle != null) {
                SpellParticles.send(level, particle, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        6, 0.1, 0.1, 0.1, 0.01);
            }
            if (step.arrived) {
                // An arrived shard deals area damage at its new position and is not carried
                // forward.
                BranchingParticleUtil.damageArea(level, caster, pos, collisionRadius,
                        params.getFloat("shardDamage", 8.0f), params.getString("school", "irons_spellbooks:evocation"));
            } else {
                // A new Shard is made each tick instead of mutating the old one, since the fields
                // are final.
                next.add(new Shard(pos, step.heading, shard.target));
            }
        }
        int maxLife = Math.max(1, params.getInt("maxLifeTicks", 50));
        // Stepping ends when no shard is still flying or the age reaches maxLifeTicks; ages 0 to
        // 50 give at most 51 steps with the default.
        if (next.isEmpty() || ageTicks >= maxLife) return;
        DelayedTaskScheduler.schedule(() ->
                stepShards(level, caster, params, next, particle, ageTicks + 1), 1);
    }

    /**
     * Immutable per-tick state of one shard: where it is, where it is heading, and which entity it
     * tracks.
     */
    private static final class Shard {
        final Vec3 pos;
        final Vec3 heading;
        final LivingEntity target;

        Shard(Vec3 pos, Vec3 heading, LivingEntity target) {
            this.pos = pos;
            this.heading = heading;
            this.target = target;
        }
    }
}
