/*
 * Builds a temporary ground formation ahead of the caster from frozen falling-block props. cast
 * fixes the flat direction, start point, block states and a random height per ridge column, then
 * form lays columns down a batch per tick through DelayedTaskScheduler. Every spawned prop goes
 * into one shared list and every ridge top point into another; after the last batch, dust draws on
 * the top points every 5 ticks and one scheduled task acts on all props after holdTicks. Ground
 * height is found per point with groundY, and living entities near the seam centre are damaged and
 * staggered at most once per batch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Canyon Rift. A gash opens in the ground ahead and two ridges with jagged
 * tops rise from the floor on either side. In the middle of it all, a seam
 * block floor runs down the center; anything caught standing there as the
 * rift forms is wedged in (crush damage plus a Slowness/Mining Fatigue
 * stagger). The ridges hold for a configurable number of ticks, emitting
 * falling dust, then every block is removed at once.
 */
public class CanyonRiftSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on columns; the per-column height arrays are sized by the clamped length, so they
     * never exceed 20 entries.
     */
    private static final int MAX_LENGTH = 20;

    @Override public String id() { return "canyon_rift"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Canyon Rift"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobbled_deepslate", "Ridge Wall Block Visual"),
                ParamDef.itemParam("seamBlockVisual", "minecraft:dripstone_block", "Seam Floor Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Falling Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startDistance", 2.0f, "Distance Ahead the Rift Starts"),
                ParamDef.intParam("length", 10, "Rift Length in Blocks (capped at 20)"),
                ParamDef.floatParam("seamWidth", 1.5f, "Half-Width of the Central Seam"),
                ParamDef.intParam("minWallHeight", 2, "Minimum Ridge Column Height"),
                ParamDef.intParam("maxWallHeight", 5, "Maximum Ridge Column Height"),
                ParamDef.intParam("formTicks", 10, "Ticks the Rift Takes to Open"),
                ParamDef.floatParam("groundSnap", 4.0f, "How Far Down to Search for Ground Per Column"),
                ParamDef.floatParam("seamThickness", 1.0f, "Central Seam Collision Thickness"),
                ParamDef.floatParam("crushDamage", 10.0f, "Damage in the Seam as the Plates Grind"),
                ParamDef.intParam("staggerTicks", 60, "Slowness / Mining Fatigue Duration on Crush"),
                ParamDef.intParam("holdTicks", 60, "How Long the Walls Hold Before Collapsing"),
                ParamDef.floatParam("dustAmount", 1.0f, "Falling Dust Density"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Pitch is ignored by dropping the vertical look component; when the remaining horizontal
        // part is nearly zero, as when looking straight up or down, a fixed axis is used so
        // normalizing cannot fail.
        Vec3 step = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // (-z, 0, x) has zero dot product with (x, 0, z), so side is the horizontal perpendicular
        // used to offset the two ridges from the centre line.
        Vec3 side = new Vec3(-step.f_82481_, 0.0, step.f_82479_);
        // The start point sits startDistance along the flat direction from the caster's
        // coordinates.
        Vec3 origin = new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_())
                .m_82549_(step.m_82490_(p.getFloat("startDistance", 2.0f)));

        BlockState ridge = resolveState(p, "blockVisual", "minecraft:cobbled_deepslate",
                Blocks.f_152551_);
        BlockState seam = resolveState(p, "seamBlockVisual", "minecraft:dripstone_block",
                Blocks.f_152537_);
        // length is clamped to 1..20, minHeight to at least 1, and maxHeight is raised to
        // minHeight if smaller, so the random bound maxHeight - minHeight + 1 is at least 1 (4
        // with defaults).
        int length = Math.min(MAX_LENGTH, Math.max(1, p.getInt("length", 10)));
        int minHeight = Math.max(1, p.getInt("minWallHeight", 2));
        int maxHeight = Math.max(minHeight, p.getInt("maxWallHeight", 5));
        // Precompute the jagged profile so formation batches stay consistent.
        int[] leftHeights = new int[length];
        int[] rightHeights = new int[length];
        for (int i = 0; i < length; i++) {
            leftHeights[i] = minHeight + level.f_46441_.m_188503_(maxHeight - minHeight + 1);
            rightHeights[i] = minHeight + level.f_46441_.m_188503_(maxHeight - minHeight + 1);
        }
        // Formation starts at column 0 with fresh lists that every later batch appends to and the
        // final task iterates.
        form(level, caster, p, origin, step, side, ridge, seam, leftHeights, rightHeights,
                new ArrayList<>(), new ArrayList<>(), 0, length);
    }

    /**
     * Raises the rift a batch of columns per tick. Each column spawns two
     * ridge columns, a row of seam blocks, and crushes anything standing
     * in the seam. After the final column the ridge tops start dripping dust,
     * hold, then all spawned blocks are removed.
     */
    private void form(ServerLevel level, LivingEntity caster, ParamValues p,
                      Vec3 origin, Vec3 step, Vec3 side, BlockState ridge, BlockState seam,
                      int[] leftHeights, int[] rightHeights,
                      List<FallingBlockEntity> allBlocks, List<Vec3> ridgeTops,
                      int index, int length) {
        // The caster check ends the chain here; no later batch, dust or removal task is scheduled
        // from this call.
        if (!caster.m_6084_()) return;
        float seamHalf = p.getFloat("seamWidth", 1.5f);
        float seamThickness = p.getFloat("seamThickness", 1.0f);
        float crushDamage = p.getFloat("crushDamage", 10.0f);
        float groundSnap = Math.max(1.0f, p.getFloat("groundSnap", 4.0f));
        int stagger = Math.max(1, p.getInt("staggerTicks", 60));
        String school = p.getString("school", "irons_spellbooks:nature");
        ParticleOptions dust = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:crit"));
        float dustAmount = Math.max(0.0f, p.getFloat("dustAmount", 1.0f));

        // Batch size spreads length over formTicks, rounding up: length 10 with formTicks 10 gives
        // 1 column per tick, while length 20 with formTicks 6 gives ceil(3.33) = 4, finishing in 5
        // batches.
        int perTick = Math.max(1, (int) Math.ceil(
                (double) length / Math.max(1, p.getInt("formTicks", 10))));
        // end is clamped so the final batch stops exactly at length.
        int end = Math.min(length, index + perTick);

        // seamBlocks is the whole part of seamHalf and the seam row spans -seamBlocks..seamBlocks,
        // so 1.5 gives 3 blocks and any value under 1 gives a single centre block.
        int seamBlocks = Math.max(0, (int) Math.floor(seamHalf));
        // The set is rebuilt per batch, so overlapping searches from neighbouring columns in the
        // same batch hit an entity only once, but later batches can hit it again.
        Set<LivingEntity> crushed = new HashSet<>();
        for (int i = index; i < end; i++) {
            Vec3 plane = origin.m_82549_(step.m_82490_(i));
            Vec3 left = plane.m_82546_(side.m_82490_(seamHalf));
            Vec3 right = plane.m_82549_(side.m_82490_(seamHalf));
            // Each of the three points gets its own ground height, so both ridges and the seam
            // follow uneven terrain independently.
            double plateY = groundY(level, caster, plane, groundSnap);
            double leftY = groundY(level, caster, left, groundSnap);
            double rightY = groundY(level, caster, right, groundSnap);
            Vec3 seamBase = new Vec3(plane.f_82479_, plateY, plane.f_82481_);

            // Ridge columns are stacked one prop per block upward from that side's ground height.
            for (int h = 0; h < leftHeights[i]; h++) {
                allBlocks.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(left.f_82479_, leftY + h, left.f_82481_), ridge));
            }
            for (int h = 0; h < rightHeights[i]; h++) {
                allBlocks.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(right.f_82479_, rightY + h, right.f_82481_), ridge));
            }
            for (int s = -seamBlocks; s <= seamBlocks; s++) {
                Vec3 bit = seamBase.m_82549_(side.m_82490_(s));
                allBlocks.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(bit.f_82479_, plateY, bit.f_82481_), seam));
            }
            // Top points sit at ground height plus column height, the level from which hold-phase
            // dust falls.
            ridgeTops.add(new Vec3(left.f_82479_, leftY + leftHeights[i], left.f_82481_));
            ridgeTops.add(new Vec3(right.f_82479_, rightY + rightHeights[i], right.f_82481_));

            emitDust(level, p, dust, dustAmount, new Vec3(left.f_82479_, leftY, left.f_82481_), leftHeights[i]);
            emitDust(level, p, dust, dustAmount, new Vec3(right.f_82479_, rightY, right.f_82481_), rightHeights[i]);

            // The search radius is the larger of seamThickness and half of seamHalf: 1.0 against
            // 0.75 with defaults, so 1.0.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, seamBase,
                    Math.max(seamThickness, seamHalf * 0.5f), caster)) {
                if (crushed.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, crushDamage, school, p);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                            stagger, 1, false, true));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19599_,
                            stagger, 1, false, true));
                }
            }
        }

        // After the last batch the hold begins: dust runs from tick 0 to hold, and a single task
        // runs m_146870_ on every prop in allBlocks after hold ticks.
        if (end >= length) {
            int hold = Math.max(1, p.getInt("holdTicks", 60));
            dust(level, caster, p, dust, ridgeTops, 0, hold);
            DelayedTaskScheduler.schedule(() -> allBlocks.forEach(Entity::m_146870_), hold);
            return;
        }
        // The next batch resumes from end one tick later with the same shared lists.
        DelayedTaskScheduler.schedule(
                () -> form(level, caster, p, origin, step, side, ridge, seam, leftHeights,
                        rightHeights, allBlocks, ridgeTops, end, length), 1);
    }

    /** Falling dust off random points along the ridge tops while it holds. */
    private void dust(ServerLevel level, LivingEntity caster, ParamValues p, ParticleOptions dust,
                      List<Vec3> tops, int tick, int hold) {
        // Stops when no particle resolved, there are no tops, hold is reached or the caster check
        // fails; since tick advances by 5, hold 60 fires at ticks 0, 5, ..., 55, twelve times.
        if (dust == null || tops.isEmpty() || tick >= hold || !caster.m_6084_()) return;
        float density = Math.max(0.0f, p.getFloat("dustAmount", 1.0f));
        // Count is a quarter of the top points times density, truncated, with at least one burst:
        // 10 columns give 20 tops, so 5 bursts at density 1.
        int count = Math.max(1, (int) (tops.size() * 0.25 * density));
        for (int i = 0; i < count; i++) {
            // Each burst picks a top at random and offsets it by a centred random term scaled by
            // 0.6 on each horizontal axis and lowers it by a random term scaled by 1.5.
            Vec3 top = tops.get(level.f_46441_.m_188503_(tops.size()));
            SpellMakerUtil.sendParticleBurst(level,
                    top.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    top.f_82480_ - level.f_46441_.m_188500_() * 1.5,
                    top.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.6, p, dust);
        }
        DelayedTaskScheduler.schedule(
                () -> dust(level, caster, p, dust, tops, tick + 5, hold), 5);
    }

    private void emitDust(ServerLevel level, ParamValues p, ParticleOptions dust, float density,
                          Vec3 base, int height) {
        // Called once per ridge column as it forms; no particle or a density of 0 skips it
        // entirely.
        if (dust == null || density <= 0.0f) return;
        // Count is 3 times density truncated, at least 1: density 0.2 gives 0, raised to 1, and
        // density 1 gives 3.
        int count = Math.max(1, (int) (3 * density));
        for (int i = 0; i < count; i++) {
            // Heights are spread at random up the column from its base, scaled by the column
            // height.
            double y = base.f_82480_ + level.f_46441_.m_188500_() * height;
            SpellMakerUtil.sendParticleBurst(level,
                    base.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.5, y,
                    base.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.5, p, dust);
        }
    }

    /**
     * Height of the first surface hit by a ray from 3 blocks above {@code pos}
     * down to {@code snap} blocks below it; falls back to {@code pos}'s own height.
     */
    private static double groundY(ServerLevel level, LivingEntity caster, Vec3 pos, float snap) {
        Vec3 from = new Vec3(pos.f_82479_, pos.f_82480_ + 3.0, pos.f_82481_);
        // form clamps groundSnap to at least 1, so the ray always reaches at least 1 below pos.
        Vec3 to = new Vec3(pos.f_82479_, pos.f_82480_ - snap, pos.f_82481_);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? pos.f_82480_ : hit.m_82450_().f_82480_;
    }

    private static BlockState resolveState(ParamValues p, String key, String fallbackKey, Block fallbackBlock) {
        // The item id is mapped to a block; if that equals Blocks.f_50016_ the fixed fallback
        // block is used instead, and the chosen block's default state is returned.
        Block resolved = Block.m_49814_(
                SpellMakerUtil.resolveItem(p.getResourceLocation(key, fallbackKey)));
        return (resolved == Blocks.f_50016_ ? fallbackBlock : resolved).m_49966_();
    }
}
