/*
 * Drives a piercing bolt forward one segment per server tick through DelayedTaskScheduler,
 * damaging each entity along its path at most once, and when the bolt first passes forkDistance it
 * splits into homing shards. forkShards gives each shard its own target, so no two shards of the
 * fork chase the same entity. Each shard steps toward its target's mid-height every tick until it
 * comes within shardHitRadius, and then triggerCage rings the target with frozen falling-block
 * spikes. pinTick holds the target at its anchor each tick and burns it at a fixed interval, then
 * releaseCage ends the pin, optionally bursts and discards the spikes. Every stage re-reads its
 * settings from the same ParamValues on each call.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Main piercing bolt → forks homing shards at a mid-range trigger → each shard
 * chases the nearest unclaimed enemy → on hit a falling-block cage
 * encircles and pins the target, burning over time, then releases it for a burst.
 */
public class JudgmentLanceSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "judgment_lance"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Judgment Lance"; }

    @Override
    public List<ParamDef> params() {
        // These are the spell's editable settings; each default is repeated as the fallback
        // wherever the setting is read, for example 25 for mainRange.
        List<ParamDef> p = new ArrayList<>(List.of(
                // — Main Bolt —
                ParamDef.particleParam("mainParticle",   "minecraft:end_rod",             "Main Bolt Particle"),
                ParamDef.particleParam("shardParticle",  "minecraft:soul_fire_flame",      "Homing Shard Particle"),
                ParamDef.itemParam("cageVisual",         "minecraft:stripped_oak_log",    "Cage Spike Visual"),
                ParamDef.schoolParam("school",           "irons_spellbooks:evocation",    "School"),
                ParamDef.floatParam("mainRange",         25.0f,  "Main Bolt Max Range"),
                ParamDef.floatParam("mainSpeed",         1.8f,   "Main Bolt Travel Speed (blocks/tick)"),
                ParamDef.floatParam("mainDamage",        6.0f,   "Main Bolt Piercing Damage"),
                ParamDef.floatParam("mainCollisionThickness", 0.3f, "Main Bolt Collision Thickness"),
                // — Fork trigger —
                ParamDef.floatParam("forkDistance",      8.0f,   "Distance Traveled Before Forking Shards"),
                // — Homing Shards —
                ParamDef.intParam("shardCount",          3,      "Number of Homing Shards"),
                ParamDef.floatParam("shardSearchRadius", 14.0f,  "Radius to Find Shard Targets"),
                ParamDef.floatParam("shardSpeed",        1.2f,   "Homing Shard Travel Speed (blocks/tick)"),
                ParamDef.floatParam("shardMaxFlightTicks", 60f,  "Max Ticks a Shard Chases Before Giving Up"),
                ParamDef.floatParam("shardHitRadius",    1.0f,   "Distance Counted as a Shard Hit"),
                // — Cage —
                ParamDef.intParam("cageSpikeCount",      6,      "Number of Cage Spikes"),
                ParamDef.floatParam("cageRadius",        1.3f,   "Cage Ring Radius"),
                ParamDef.intParam("cageSpikeHeight",     3,      "Cage Spike Height"),
                ParamDef.intParam("pinDurationTicks",    50,     "How Long the Target Is Pinned"),
                ParamDef.intParam("fireTickInterval",    10,     "Burn Damage Tick Rate While Pinned"),
                ParamDef.floatParam("fireTickDamage",    3.0f,   "Damage Per Burn Tick"),
                // — Release —
                ParamDef.boolParam("releaseBurst",       true,   "Deal Bonus Burst Damage When Cage Releases"),
                ParamDef.floatParam("releaseDamage",     8.0f,   "Bonus Damage on Release"),
                ParamDef.boolParam("damageOverTime",     false,  "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",    60,     "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",     10,     "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override reports that it handled the cast, nothing else runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 direction = caster.m_20154_();
        float range = v.getFloat("mainRange", 25f);

        // A ray that sees only block colliders sets how far the bolt may fly. With range 25 and a
        // wall 10 blocks ahead, maxDist is 10 and the bolt stops there. Fluids are ignored, and
        // entities do not shorten the ray because the bolt pierces them.
        HitResult result = level.m_45547_(new ClipContext(start, start.m_82549_(direction.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        double maxDist = result.m_6662_() != HitResult.Type.MISS
                ? start.m_82554_(result.m_82450_()) : range;

        // The first call starts at distance 0 with an empty set that every later tick of this bolt
        // shares, so each entity takes bolt damage once per cast.
        mainTravel(level, caster, v, start, direction, maxDist, 0.0, new HashSet<>());
    }

    // ── Main bolt: advances one segment per tick, forks shards at the trigger ─

    private void mainTravel(ServerLevel level, LivingEntity caster, ParamValues v,
            Vec3 start, Vec3 direction, double maxDist, double traveled,
            Set<LivingEntity> pierceHitSet) {
        // The chain ends once the caster dies or the bolt has covered maxDist, and nothing further
        // is scheduled.
        if (!caster.m_6084_() || traveled >= maxDist) return;

        // Speed is floored at 0.05 so that a zero or negative setting cannot hold the bolt in
        // place while it reschedules itself every tick.
        float speed    = Math.max(0.05f, v.getFloat("mainSpeed", 1.8f));
        float damage   = v.getFloat("mainDamage", 6f);
        float thick    = v.getFloat("mainCollisionThickness", 0.3f);
        String school  = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("mainParticle", "minecraft:end_rod"));

        // Each tick covers the stretch from traveled to traveled+speed, clamped to maxDist. At
        // speed 1.8 and maxDist 25 the segment ends run 1.8, 3.6, … 23.4 and then 25, so the bolt
        // finishes on its 14th tick.
        double nextTraveled = Math.min(maxDist, traveled + speed);
        Vec3 segStart = start.m_82549_(direction.m_82490_(traveled));
        Vec3 segEnd   = start.m_82549_(direction.m_82490_(nextTraveled));

        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, segStart, segEnd, 4);
        // Only entities the set has not seen before take damage, so an entity that lies inside two
        // consecutive segments is hit once.
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, segStart, segEnd, caster, thick))
            if (pierceHitSet.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);

        // Fork shards when we cross the trigger distance
        float forkDistance = v.getFloat("forkDistance", 8f);
        // The fork fires only on the segment that crosses forkDistance. With speed 1.8 and
        // forkDistance 8 that is the segment from 7.2 to 9.0, and the shards start from its end at
        // 9.0. If a block makes maxDist shorter than forkDistance, no shards fork.
        boolean justForked = (traveled < forkDistance && nextTraveled >= forkDistance);
        if (justForked) forkShards(level, caster, v, segEnd);

        int delay = 1;
        // The next segment is queued one tick later with the updated distance. start and direction
        // stay fixed, so the bolt flies straight even if the caster turns.
        DelayedTaskScheduler.schedule(() ->
                mainTravel(level, caster, v, start, direction, maxDist, nextTraveled, pierceHitSet), delay);
    }

    // ── Homing Shards ─────────────────────────────────────────────────────────

    private void forkShards(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin) {
        // A shard is still attempted when shardCount is zero or negative, provided a target is
        // found.
        int shardCount = Math.max(1, v.getInt("shardCount", 3));
        float searchRadius = v.getFloat("shardSearchRadius", 14f);

        Set<LivingEntity> claimedTargets = new HashSet<>();
        // Targets are claimed nearest first. With enemies at 3, 5 and 9 blocks and three shards,
        // the shards take them in that order.
        for (int i = 0; i < shardCount; i++) {
            LivingEntity target = findNearestExcluding(level, origin, searchRadius, caster, claimedTargets);
            // The loop stops as soon as every candidate in the radius is claimed, so with two
            // enemies and three shards only two shards launch.
            if (target == null) break;
            claimedTargets.add(target);
            shardTravel(level, caster, v, origin, target, 0);
        }
    }

    private LivingEntity findNearestExcluding(ServerLevel level, Vec3 from, float radius,
            LivingEntity caster, Set<LivingEntity> claimed) {
        // Candidates are ranked by squared distance, which orders them the same as true distance
        // without a square root. Null comes back when no unclaimed candidate remains.
        List<LivingEntity> candidates = SpellMakerUtil.gatherInRadius(level, from, radius, caster);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            if (claimed.contains(candidate)) continue;
            double d = candidate.m_20182_().m_82557_(from);
            if (d < bestDist) { bestDist = d; best = candidate; }
        }
        return best;
    }

    private void shardTravel(ServerLevel level, LivingEntity caster, ParamValues v,
            Vec3 pos, LivingEntity target, int ticks) {
        // A shard ends without effect if the caster or its target dies before it lands.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // The float setting is truncated to whole ticks, so 60.9 allows 60 steps. When those run
        // out the shard ends without caging.
        int maxTicks = (int) v.getFloat("shardMaxFlightTicks", 60f);
        if (ticks >= maxTicks) return;

        float speed    = v.getFloat("shardSpeed", 1.2f);
        float hitRad   = v.getFloat("shardHitRadius", 1.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("shardParticle", "minecraft:soul_fire_flame"));

        // The aim point is the target's current mid-height, recomputed every tick, so the shard
        // follows a target that moves.
        Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(pos);
        double dist = toTarget.m_82553_();
        // A hit counts once the shard is within shardHitRadius of that point, and the cage
        // replaces any further flight.
        if (dist <= hitRad) {
            triggerCage(level, caster, v, target);
            return;
        }

        // The unit direction is scaled by the smaller of speed and remaining distance, so the
        // shard never overshoots. At 5 blocks away and speed 1.2 it moves 1.2. At 1.1 away with
        // hit radius 1.0 it moves exactly 1.1 onto the point and counts as a hit on the next tick.
        Vec3 nextPos = pos.m_82549_(toTarget.m_82490_(1.0 / dist).m_82490_(Math.min(speed, dist)));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, pos, nextPos, 4);

        int delay = 1;
        DelayedTaskScheduler.schedule(() ->
                shardTravel(level, caster, v, nextPos, target, ticks + 1), delay);
    }

    // ── Cage ──────────────────────────────────────────────────────────────────

    private void triggerCage(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target) {
        // The anchor is the target's position at the moment of the hit, and pinTick keeps
        // returning the target there.
        Vec3 anchor = target.m_20182_();
        Block block = Block.m_49814_(
                SpellMakerUtil.resolveItem(v.getResourceLocation("cageVisual", "minecraft:stripped_oak_log")));
        // Items without a block form fall back to a default block
        if (block == Blocks.f_50016_) block = Blocks.f_50010_;
        // The spikes use the default state of the block that the chosen item places.
        BlockState cageBlock = block.m_49966_();

        List<FallingBlockEntity> spikes = spawnCageRing(level, anchor, cageBlock, v);
        // Mobs have their AI switched off for the pin. The flag is passed along so that
        // releaseCage turns it back on only for targets that were mobs.
        boolean isMob = target instanceof Mob;
        if (isMob) ((Mob) target).m_21557_(true);

        // The pin lasts at least one tick even if pinDurationTicks is zero or negative.
        pinTick(level, caster, v, target, anchor, spikes, isMob, 0,
                Math.max(1, v.getInt("pinDurationTicks", 50)));
    }

    private List<FallingBlockEntity> spawnCageRing(ServerLevel level, Vec3 center,
            BlockState state, ParamValues v) {
        // At least three columns and one block of height are used. The defaults give 6 columns of
        // 3, which is 18 falling blocks.
        int count = Math.max(3, v.getInt("cageSpikeCount", 6));
        float radius = v.getFloat("cageRadius", 1.3f);
        int height = Math.max(1, v.getInt("cageSpikeHeight", 3));
        List<FallingBlockEntity> all = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // Columns are spaced evenly around the anchor. With 6 spikes the angle steps by 60
            // degrees, and at radius 1.3 the first column sits 1.3 blocks along +x.
            double angle = i * Math.PI * 2.0 / count;
            // Each column starts one block below the anchor. With height 3 its blocks fill the
            // cells at y-1, y and y+1, rounded down to whole block positions.
            Vec3 ringBase = center.m_82520_(Math.cos(angle) * radius, -1.0, Math.sin(angle) * radius);
            for (int h = 0; h < height; h++) {
                all.add(SpellMakerUtil.spawnFrozenFallingBlockProp(
                        level, BlockPos.m_274446_(ringBase.m_82520_(0, h, 0)), state));
            }
        }
        return all;
    }

    private void pinTick(ServerLevel level, LivingEntity caster, ParamValues v,
            LivingEntity target, Vec3 anchor, List<FallingBlockEntity> spikes,
            boolean wasMob, int tick, int maxTicks) {
        // If the target dies during the pin, the cage is released without the burst.
        if (!target.m_6084_()) {
            releaseCage(caster, v, target, spikes, wasMob, false);
            return;
        }

        // Pin in place
        target.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        // The position is reset, velocity zeroed and the change flagged for the client on every
        // tick, so knockback or gravity cannot carry the target away between resets.
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        // The interval is floored at 1 so the modulo below never divides by zero.
        int fireInterval = Math.max(1, v.getInt("fireTickInterval", 10));
        float fireDmg    = v.getFloat("fireTickDamage", 3f);
        String school    = v.getString("school", "irons_spellbooks:evocation");

        // Burns land on ticks that are multiples of the interval, starting at tick 0. With
        // interval 10 and 50 pin ticks they fall on ticks 0, 10, 20, 30 and 40, which is five
        // burns of 3 for 15 damage.
        if (tick % fireInterval == 0) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, fireDmg, school, v);
            SpellParticles.send(level, ParticleTypes.f_123744_,
                    anchor.f_82479_, anchor.f_82480_ + target.m_20206_() * 0.5, anchor.f_82481_,
                    8, 0.3, 0.5, 0.3, 0.02);
        }

        // Release happens on the last tick itself, so 50 pin ticks means calls for ticks 0 through
        // 49.
        if (tick + 1 >= maxTicks) {
            releaseCage(caster, v, target, spikes, wasMob, true);
            return;
        }

        int delay = 1;
        DelayedTaskScheduler.schedule(() ->
                pinTick(level, caster, v, target, anchor, spikes, wasMob, tick + 1, maxTicks), delay);
    }

    private void releaseCage(LivingEntity caster, ParamValues v, LivingEntity target,
            List<FallingBlockEntity> spikes, boolean wasMob, boolean percussive) {
        // AI is restored only for targets that were mobs when caged.
        if (wasMob && target instanceof Mob) ((Mob) target).m_21557_(false);
        // The bonus burst needs a timeout release, a living target and releaseBurst set. It also
        // needs a server level, which is taken from the target because none is passed in.
        if (percussive && target.m_6084_() && v.getBoolean("releaseBurst", true)
                && target.m_9236_() instanceof ServerLevel sl) {
            SpellMakerUtil.applyDamage(sl, caster, caster, target,
                    v.getFloat("releaseDamage", 8f),
                    v.getString("school", "irons_spellbooks:evocation"), v);
        }
        // Every spike is discarded on both release paths, whether the target died or the pin timed
        // out.
        for (FallingBlockEntity spike : spikes) spike.m_146870_();
    }
}
