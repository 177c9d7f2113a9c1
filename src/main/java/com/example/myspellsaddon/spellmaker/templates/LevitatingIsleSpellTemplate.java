/*
 * Carries the caster through three chained phases: rise, drift and descend. Each phase method
 * reschedules itself one tick later through DelayedTaskScheduler and, on reaching its tick count,
 * calls the next phase directly. One prisons list is threaded through every phase. refreshPlatform
 * empties and refills it each tick, and both exit paths (a failed m_6084_ check or the end of
 * descent) pass every entry to m_146870_. During drift, fireShardVolley runs at a fixed interval:
 * it sweeps straight down for contact damage and launches shards that steerShard re-aims every
 * tick until they detonate.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Levitating Isle — lifts the caster on a disc of frozen falling-block props, drifts along the caster's
 * horizontal facing, periodically fires homing shards at the nearest target, then descends again.
 */
public class LevitatingIsleSpellTemplate implements SpellMakerTemplate {
    /**
     * Tick limit passed to steerShard for each shard. Once reached, the shard is forced to
     * detonate.
     */
    private static final int MAX_FLIGHT_TICKS = 60;

    @Override public String id() { return "levitating_isle"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }
    @Override public String displayName() { return "Levitating Isle"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("platformBlockVisual", "minecraft:sandstone", "Platform Block Visual"),
                ParamDef.itemParam("shardBlockVisual", "minecraft:prismarine", "Shard Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Isle Particle"),
                ParamDef.particleParam("shardImpactParticle", "minecraft:crit", "Shard Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("platformRadius", 2, "Platform Radius (blocks)"),
                ParamDef.floatParam("riseHeight", 6.0F, "How High the Isle Rises"),
                ParamDef.intParam("riseDurationTicks", 20, "Ticks to Rise to Full Height"),
                ParamDef.floatParam("driftSpeed", 0.1F, "Forward Drift Speed While Holding (blocks/tick)"),
                ParamDef.intParam("holdDurationTicks", 80, "Ticks Spent Drifting at Full Height"),
                ParamDef.intParam("descendDurationTicks", 20, "Ticks to Descend Back to the Ground"),
                ParamDef.floatParam("seekRadius", 16.0F, "Shard Target Search Radius"),
                ParamDef.intParam("shardIntervalTicks", 20, "Ticks Between Each Shard Volley"),
                ParamDef.intParam("shardsPerVolley", 3, "Homing Shards Per Volley"),
                ParamDef.floatParam("shardSpeed", 1.0F, "Shard Homing Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 1.0F, "Volley Launch Contact Sweep Thickness"),
                ParamDef.floatParam("shardDamage", 5.0F, "Shard Detonation Damage"),
                ParamDef.floatParam("shardBurstRadius", 2.0F, "Shard Detonation Radius")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Captured once. Rise keeps x and z at this spot and derives y from it, so the caster
        // climbs straight up.
        Vec3 origin = caster.m_20182_();
        int riseDurationTicks = Math.max(1, values.getInt("riseDurationTicks", 20));
        // Props list owned by this cast and shared by all three phases.
        riseTick(level, caster, values, origin, 0, riseDurationTicks, new ArrayList<>());
    }

    private void riseTick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, int tick, int riseDurationTicks, List<FallingBlockEntity> prisons) {
        if (!caster.m_6084_()) {
            // Same call refreshPlatform uses to clear props, so the disc disappears when the chain
            // stops early.
            prisons.forEach(Entity::m_146870_);
            return;
        }

        float riseHeight = values.getFloat("riseHeight", 6.0F);
        // progress = tick / riseDurationTicks, capped at 1. Example: tick 5 of 20 gives 0.25,
        // placing the caster 1.5 above origin for riseHeight 6.
        float progress = Math.min(1.0F, (float) tick / riseDurationTicks);
        double currentY = origin.f_82480_ + riseHeight * progress;
        caster.m_6021_(origin.f_82479_, currentY, origin.f_82481_);
        caster.m_20334_(0.0, 0.0, 0.0);
        refreshPlatform(level, caster, values, new Vec3(origin.f_82479_, currentY, origin.f_82481_), prisons);

        // Handoff happens on the tick where progress is already 1, after the caster has been
        // placed at full height.
        if (tick >= riseDurationTicks) {
            int holdDurationTicks = Math.max(1, values.getInt("holdDurationTicks", 80));
            // The look vector is flattened to the horizontal plane. If the caster looks almost
            // straight up or down, that part is near zero, so +Z is used. The direction then stays
            // fixed for the whole drift.
            Vec3 facingRaw = new Vec3(caster.m_20154_().f_82479_, 0.0, caster.m_20154_().f_82481_);
            Vec3 facingDir = facingRaw.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : facingRaw.m_82541_();
            driftTick(level, caster, values, new Vec3(origin.f_82479_, currentY, origin.f_82481_), facingDir, 0, holdDurationTicks, prisons);
            return;
        }

        DelayedTaskScheduler.schedule(() -> riseTick(level, caster, values, origin, tick + 1, riseDurationTicks, prisons), 1);
    }

    private void driftTick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 position, Vec3 facingDir, int tick, int holdDurationTicks, List<FallingBlockEntity> prisons) {
        if (!caster.m_6084_()) {
            prisons.forEach(Entity::m_146870_);
            return;
        }

        float driftSpeed = values.getFloat("driftSpeed", 0.1F);
        // One step of driftSpeed per tick. Ticks 0 through 80 give 81 moves with defaults, about
        // 8.1 blocks at 0.1.
        Vec3 newPosition = position.m_82549_(facingDir.m_82490_(driftSpeed));
        caster.m_6021_(newPosition.f_82479_, newPosition.f_82480_, newPosition.f_82481_);
        caster.m_20334_(0.0, 0.0, 0.0);
        refreshPlatform(level, caster, values, newPosition, prisons);

        int shardIntervalTicks = Math.max(1, values.getInt("shardIntervalTicks", 20));
        // Volleys fire on tick 0 and every interval after. With defaults that is ticks 0, 20, 40,
        // 60 and 80, five volleys in total.
        if (tick % shardIntervalTicks == 0) {
            fireShardVolley(level, caster, values, newPosition);
        }

        // Checked after this tick's move and volley, so the last drift tick still moves and may
        // fire.
        if (tick >= holdDurationTicks) {
            int descendDurationTicks = Math.max(1, values.getInt("descendDurationTicks", 20));
            descendTick(level, caster, values, newPosition, 0, descendDurationTicks, prisons);
            return;
        }

        DelayedTaskScheduler.schedule(() -> driftTick(level, caster, values, newPosition, facingDir, tick + 1, holdDurationTicks, prisons), 1);
    }

    private void descendTick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 position, int tick, int descendDurationTicks, List<FallingBlockEntity> prisons) {
        if (caster.m_6084_() && tick < descendDurationTicks) {
            float riseHeight = values.getFloat("riseHeight", 6.0F);
            // Each tick drops riseHeight / descendDurationTicks, e.g. 6 / 20 = 0.3. Over ticks 0
            // to 19 that is 20 drops, back to the height drift ran at minus 6.
            double newY = position.f_82480_ - (riseHeight / descendDurationTicks);
            Vec3 newPosition = new Vec3(position.f_82479_, newY, position.f_82481_);
            caster.m_6021_(newPosition.f_82479_, newPosition.f_82480_, newPosition.f_82481_);
            caster.m_20334_(0.0, 0.0, 0.0);
            refreshPlatform(level, caster, values, newPosition, prisons);
            DelayedTaskScheduler.schedule(() -> descendTick(level, caster, values, newPosition, tick + 1, descendDurationTicks, prisons), 1);
            return;
        }

        // Reached when the caster check fails or the last descent step is done. The props are
        // removed and no new disc is spawned.
        prisons.forEach(Entity::m_146870_);
    }

    /**
     * Removes last tick's falling-block props and spawns a fresh disc just below the caster's current
     * position, so the platform moves along with the caster.
     */
    private void refreshPlatform(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 position, List<FallingBlockEntity> prisons) {
        // Old props are discarded and the list cleared before refilling, so it only ever holds the
        // current disc.
        prisons.forEach(Entity::m_146870_);
        prisons.clear();

        int radius = Math.max(1, values.getInt("platformRadius", 2));
        BlockState platformState = resolveState(values, "platformBlockVisual", Blocks.f_50062_);
        // Disc layer sits one block below the given position.
        BlockPos anchor = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 1.0, position.f_82481_);

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Only grid cells inside the circle are used. Radius 2 yields 13 props: centre, 4
                // at distance 1, 4 at distance 2 and 4 diagonals.
                if (x * x + z * z > radius * radius) continue;
                prisons.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, anchor.m_7918_(x, 0, z), platformState));
            }
        }

        ParticleOptions isleParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        if (isleParticle != null) {
            SpellMakerUtil.sendParticleBurst(level, position.f_82479_, position.f_82480_ - 0.5, position.f_82481_, values, isleParticle);
        }
    }

    private void fireShardVolley(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 position) {
        float seekRadius = values.getFloat("seekRadius", 16.0F);
        int shardsPerVolley = Math.max(1, values.getInt("shardsPerVolley", 3));
        float collisionThickness = Math.max(0.1F, values.getFloat("collisionThickness", 1.0F));
        String school = values.getString("school", "irons_spellbooks:evocation");

        // Before any shard, a 20-block line straight down from the isle damages each entity
        // gathered along it with shardDamage once per volley.
        Vec3 sweepDown = position.m_82520_(0.0, -20.0, 0.0);
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, position, sweepDown, caster, collisionThickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, values.getFloat("shardDamage", 5.0F), school, values);
        }

        // The target is re-queried each iteration and never excluded, so every shard in a volley
        // goes to whichever living entity is nearest at that moment. If none is within seekRadius,
        // the loop returns; the downward sweep damage has already been applied.
        for (int i = 0; i < shardsPerVolley; i++) {
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, position, seekRadius, caster);
            if (target == null) {
                return;
            }

            CraftedBlockBoltProjectile shard = new CraftedBlockBoltProjectile(level, caster);
            shard.configure(values, "shardBlockVisual", "minecraft:prismarine");
            shard.setImpactStats(
                    values.getFloat("shardDamage", 5.0F),
                    values.getFloat("shardBurstRadius", 2.0F),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("shardImpactParticle", "minecraft:crit"))
            );
            // Spawned half a block below the isle, the same height as the platform particles.
            shard.m_6034_(position.f_82479_, position.f_82480_ - 0.5, position.f_82481_);
            float shardSpeed = Math.max(0.05F, values.getFloat("shardSpeed", 1.0F));
            // Aimed at the target's mid-height: its position raised by half of m_20206_.
            Vec3 launchDir = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0).m_82546_(position).m_82541_();
            shard.m_6686_(launchDir.f_82479_, launchDir.f_82480_, launchDir.f_82481_, shardSpeed, 0.0F);
            level.m_7967_(shard);
            // Steering starts on the same tick as the launch, with its own one-tick chain per
            // shard.
            steerShard(level, caster, values, shard, target, 0, MAX_FLIGHT_TICKS);
        }
    }

    private void steerShard(ServerLevel level, LivingEntity caster, ParamValues values, CraftedBlockBoltProjectile shard, LivingEntity target, int tick, int maxTicks) {
        // If m_213877_ reports true, steering stops without calling detonateNow.
        if (shard.m_213877_()) {
            return;
        }
        // Any of a failed caster check, the 60-tick limit or a failed target check forces a
        // detonation instead of another steering step.
        if (!caster.m_6084_() || tick >= maxTicks || !target.m_6084_()) {
            shard.detonateNow(level);
            return;
        }

        float shardSpeed = Math.max(0.05F, values.getFloat("shardSpeed", 1.0F));
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 toTarget = targetPos.m_82546_(shard.m_20182_());
        // Velocity is replaced, not blended, so the shard turns fully toward the target each tick
        // at shardSpeed (at least 0.05). Within 0.1 block of the target no update is made.
        if (toTarget.m_82556_() > 1.0E-4) {
            shard.m_20256_(toTarget.m_82541_().m_82490_(shardSpeed));
        }

        DelayedTaskScheduler.schedule(() -> steerShard(level, caster, values, shard, target, tick + 1, maxTicks), 1);
    }

    /**
     * The item lookup always defaults to sandstone, whatever id is passed. Only a Blocks.f_50016_
     * result falls back to the fallback argument, which is Blocks.f_50062_ for the platform.
     */
    private static BlockState resolveState(ParamValues values, String id, Block fallback) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(values.getResourceLocation(id, "minecraft:sandstone")));
        if (block == Blocks.f_50016_) {
            block = fallback;
        }
        return block.m_49966_();
    }
}
