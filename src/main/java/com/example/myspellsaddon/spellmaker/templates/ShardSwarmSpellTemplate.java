/*
 * Spawns a ring of frozen falling-block props in front of the caster and then drives them one
 * server tick at a time. `cast` sets up the shard list, start center and heading, then calls
 * `tick` directly for tick 0. Each `tick` re-schedules itself one tick later, passing the updated
 * center, heading and counter as arguments. The same `Shard` list, with its per-shard angles, is
 * shared by every scheduled tick. The chain ends, and all props are discarded, once the counter
 * reaches the clamped lifetime or the caster is no longer alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A small swarm of block shards that orbit a drifting center and, by chance each tick,
 * dart out to strike the nearest enemy within range.
 *
 * <p>The swarm center wanders toward the nearest target, each shard orbits that center with a
 * vertical bob, and a darting shard strikes everything along its path to the target before
 * returning to its orbit on the next tick. The swarm is removed when its lifetime runs out or
 * the caster dies.</p>
 */
public class ShardSwarmSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on the number of shards.
     */
    private static final int MAX_SHARDS = 10;

    /**
     * Hard cap on the swarm lifetime in ticks.
     */
    private static final int MAX_LIFE_TICKS = 200;

    /**
     * A frozen falling-block prop orbiting the swarm center.
     */
    private static final class Shard {
        /**
         * Created once in `cast` and only moved afterwards, never replaced; `tick` skips it once
         * it is no longer alive.
         */
        final FallingBlockEntity prop;
        /**
         * Orbit phase in radians, advanced by 0.15 to 0.25 each tick, so shards drift out of step
         * with each other over time.
         */
        double angle;
        /**
         * Fixed at spawn to the cast-time `orbitRadius` value, so changing the parameter later
         * does not resize an existing swarm.
         */
        double orbitRadius;

        Shard(FallingBlockEntity prop, double angle, double orbitRadius) {
            this.prop = prop;
            this.angle = angle;
            this.orbitRadius = orbitRadius;
        }
    }

    @Override
    public String id() {
        return "shard_swarm";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Shard Swarm";
    }

    @Override
    public List<ParamDef> params() {
        // Keys and defaults here must match the `getX` calls in `cast` and `tick`, which repeat
        // each default as their own fallback.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:amethyst_block", "Shard Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Dart Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("huntRadius", 20f, "Radius to Hunt For a Target"),

                ParamDef.intParam("shardCount", 6, "Number of Shards (capped at " + MAX_SHARDS + ")"),
                ParamDef.floatParam("orbitRadius", 2f, "Swarm Orbit Radius"),
                ParamDef.floatParam("driftSpeed", 0.15f, "How Fast the Swarm Center Drifts"),
                ParamDef.floatParam("wanderDegrees", 30f, "Random Heading Wander Per Tick"),
                ParamDef.intParam("lifeTicks", 120, "Swarm Lifetime (capped at " + MAX_LIFE_TICKS + ")"),

                ParamDef.floatParam("dartChancePerTick", 0.06f, "Chance Any Given Shard Darts Out Per Tick"),
                ParamDef.floatParam("dartRange", 6f, "Max Range a Shard Darts to Strike"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Dart Contact Thickness"),
                ParamDef.floatParam("dartDamage", 3f, "Damage Per Dart Strike"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the override path handles the cast, no shards are spawned and no tick chain starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 aim = caster.m_20154_();
        Vec3 flatAim = new Vec3(aim.f_82479_, 0, aim.f_82481_);
        // Only the horizontal part of the facing is kept; looking almost straight up or down
        // leaves a near-zero vector, which falls back to +Z instead of normalizing it.
        Vec3 dirXZ = flatAim.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatAim.m_82541_();
        // The swarm starts 3 blocks ahead on the flat heading and 1.2 blocks up.
        Vec3 center = caster.m_20182_().m_82549_(dirXZ.m_82490_(3.0)).m_82520_(0, 1.2, 0);

        BlockState state = resolveState(params);
        // Clamped to 1..10, so 0 gives one shard and 25 gives ten; `total` below is clamped to
        // 1..200 the same way.
        int count = Math.min(MAX_SHARDS, Math.max(1, params.getInt("shardCount", 6)));
        float orbitR = params.getFloat("orbitRadius", 2f);
        int total = Math.min(MAX_LIFE_TICKS, Math.max(1, params.getInt("lifeTicks", 120)));

        List<Shard> shards = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Evenly spaced start angles; with `count` 4 they are 0, π/2, π and 3π/2.
            double ang = (Math.PI * 2) * i / count;
            Vec3 pos = center.m_82520_(Math.cos(ang) * orbitR, 0, Math.sin(ang) * orbitR);
            // The spawn point is converted to a block position, so the first placement snaps to a
            // block, and the first `tick` then moves each prop to its exact orbit point.
            FallingBlockEntity e = SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), state);
            shards.add(new Shard(e, ang, orbitR));
        }

        // Tick 0 runs immediately inside `cast`; later ticks run through the scheduler.
        tick(level, caster, params, shards, center, dirXZ, 0, total);
    }

    /**
     * One server tick of the swarm: drift the center toward the target and move every shard.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, List<Shard> shards,
                      Vec3 center, Vec3 heading, int ticks, int total) {
        // With `total` 120, ticks 0 to 119 move the swarm and the call with tick 120 only discards
        // the props.
        if (!caster.m_6084_() || ticks >= total) {
            shards.forEach(s -> s.prop.m_146870_());
            return;
        }

        // The target is searched around the current swarm center, not around the caster, so it can
        // change from one tick to the next.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, center, params.getFloat("huntRadius", 20f), caster);
        Vec3 steer = target != null
                ? target.m_20182_().m_82546_(center)
                : heading;
        Vec3 steer0 = new Vec3(steer.f_82479_, 0, steer.f_82481_);
        // A target almost directly above or below the center gives a near-zero flat vector, so the
        // previous heading is kept instead.
        Vec3 h0 = steer0.m_82556_() < 1.0E-4 ? heading : steer0.m_82541_();

        // Uniform angle in [-wanderDegrees, +wanderDegrees) degrees; for example, a random 0.75
        // with 30 gives +15°.
        double wander = Math.toRadians((level.f_46441_.m_188500_() * 2 - 1) * params.getFloat("wanderDegrees", 30f));
        // Rotates the heading about the vertical axis by `wander`, so the center weaves while
        // still leaning toward the target.
        Vec3 newHeading = new Vec3(
                h0.f_82479_ * Math.cos(wander) - h0.f_82481_ * Math.sin(wander), 0,
                h0.f_82479_ * Math.sin(wander) + h0.f_82481_ * Math.cos(wander)).m_82541_();
        Vec3 newCenter = center.m_82549_(newHeading.m_82490_(params.getFloat("driftSpeed", 0.15f)));

        // Each live shard either darts to the target and strikes along its path, or keeps orbiting the new center.
        float dartChance = params.getFloat("dartChancePerTick", 0.06f);
        float dartRange = params.getFloat("dartRange", 6f);
        // Floored at 0.1 so a zero or negative thickness still gives a usable contact width.
        float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 0.6f));
        float dmg = params.getFloat("dartDamage", 3f);
        String school = params.getString("school", "irons_spellbooks:evocation");

        for (Shard s : shards) {
            // Props that are no longer alive stay in the list but are skipped.
            if (!s.prop.m_6084_()) continue;
            s.angle += 0.15 + level.f_46441_.m_188500_() * 0.1;

            // The range test uses squared distance, so `dartRange` 6 compares against 36.
            if (target != null && level.f_46441_.m_188501_() < dartChance
                    && s.prop.m_20182_().m_82557_(target.m_20182_()) <= dartRange * dartRange) {
                Vec3 dartFrom = s.prop.m_20182_();
                // Aims at the target's mid-height rather than its feet.
                Vec3 dartTo = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                // The prop jumps straight to the target; on a later tick where it does not dart,
                // the else branch pulls it back onto the orbit.
                s.prop.m_6034_(dartTo.f_82479_, dartTo.f_82480_, dartTo.f_82481_);
                for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, dartFrom, dartTo, caster, thickness)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, dmg, school, params);
                }
            } else {
                // The vertical bob of sin(angle·0.7)·0.4 keeps each shard within 0.4 blocks above
                // or below the center.
                Vec3 orbit = newCenter.m_82520_(
                        Math.cos(s.angle) * s.orbitRadius,
                        Math.sin(s.angle * 0.7) * 0.4,
                        Math.sin(s.angle) * s.orbitRadius);
                s.prop.m_6034_(orbit.f_82479_, orbit.f_82480_, orbit.f_82481_);
            }
        }

        // `newCenter` and `newHeading` become the next tick's `center` and `heading`; the shard
        // list is shared, not copied.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, shards, newCenter, newHeading, ticks + 1, total), 1);
    }

    private static BlockState resolveState(ParamValues params) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:amethyst_block")));
        // A lookup that yields `Blocks.f_50016_` is replaced with `Blocks.f_152490_`, so the props
        // still get a block to show.
        if (block == Blocks.f_50016_) block = Blocks.f_152490_;
        return block.m_49966_();
    }
}
