/*
 * Spawns a wall of frozen falling-block props ahead of the caster and slides it back and forth
 * along the horizontal look direction, crushing living entities at the end of each slide. cast
 * builds the wall in a fixed column-then-height order and starts slide. slide is a
 * self-rescheduling tick loop that repositions every segment and runs a crush check when a one-way
 * slide completes. It then schedules itself again with from and to swapped. The loop discards all
 * segments when the caster dies or the passes run out, so the segments list is owned by this chain
 * of scheduled calls.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sliding Slab — a wall of frozen falling-block props spawned a short
 * distance ahead of the caster (across the horizontal look direction,
 * stacked to the slab height), then slid forward and back for a number of
 * passes. At the end of each one-way slide, living entities along the swept
 * line get crushed; the whole wall moves together.
 */
public class SlidingSlabSpellTemplate implements SpellMakerTemplate {

    /** Caps for slab half-width, slide distance and round trips. */
    private static final int MAX_WIDTH = 5;
    /**
     * Caps slideDistance after it is raised to at least 1; MAX_PASSES likewise caps passes.
     */
    private static final int MAX_DISTANCE = 15;
    private static final int MAX_PASSES = 3;

    @Override
    public String id() {
        return "sliding_slab";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Sliding Slab";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:iron_block", "Slab Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Slide Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("startDistance", 3.0f, "Distance Ahead the Slab Starts"),
                ParamDef.intParam("slideDistance", 8, "Slide Distance (capped at " + MAX_DISTANCE + ")"),
                ParamDef.intParam("slabWidthHalf", 1, "Slab Half-Width (capped at " + MAX_WIDTH + ")"),
                ParamDef.intParam("slabHeight", 2, "Slab Height"),
                ParamDef.intParam("slideTicks", 10, "Ticks Per One-Way Slide"),
                ParamDef.intParam("passes", 2, "Round Trips (capped at " + MAX_PASSES + ")"),
                ParamDef.intParam("pauseTicksBetweenPasses", 8, "Pause Between Passes"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Slab Contact Thickness"),
                ParamDef.floatParam("crushDamage", 9.0f, "Crush Damage Per Pass"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, params)) return;

        // The look vector is flattened onto the horizontal plane.
        Vec3 look = entity.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A nearly vertical look leaves a flat vector with squared length under 1.0e-4, which
        // cannot be normalised meaningfully, so the wall then faces +z.
        Vec3 fwd = flat.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        // right is fwd turned a quarter turn in the horizontal plane. For example, fwd (0,0,1)
        // gives right (-1,0,0); this is the axis the wall spreads across.
        Vec3 right = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);

        // The start point lies startDistance ahead of the caster's position and is snapped down to
        // the ground.
        Vec3 start = groundSnap(level, entity, entity.m_20182_()
                .m_82549_(fwd.m_82490_(params.getFloat("startDistance", 3.0f))));

        BlockState state = resolveState(params);
        // A half-width of 0 still yields one column, because the wall has 2*halfWidth+1 columns.
        // For example, halfWidth 1 and height 2 spawn 6 segments.
        int halfWidth = Math.min(MAX_WIDTH, Math.max(0, params.getInt("slabWidthHalf", 1)));
        int height = Math.max(1, params.getInt("slabHeight", 2));

        // Segments are added column by column with height as the inner loop; slide walks the same
        // nested loops to map index i back to each segment's slot.
        List<FallingBlockEntity> segments = new ArrayList<>();
        for (int offset = -halfWidth; offset <= halfWidth; offset++) {
            Vec3 base = start.m_82549_(right.m_82490_(offset));
            for (int h = 0; h < height; h++) {
                segments.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(base.f_82479_, base.f_82480_ + h, base.f_82481_), state));
            }
        }

        // The end point is the start pushed distance whole blocks along fwd.
        int distance = Math.min(MAX_DISTANCE, Math.max(1, params.getInt("slideDistance", 8)));
        Vec3 end = start.m_82549_(fwd.m_82490_(distance));
        int passes = Math.min(MAX_PASSES, Math.max(1, params.getInt("passes", 2)));

        // The first slide starts at tick 0 of pass 0, moving from start to end.
        slide(level, entity, params, segments, right, halfWidth, height,
                start, end, 0, 0, passes, true);
    }

    /**
     * Each call places the wall for one tick of a one-way slide. It then schedules the next tick,
     * or after a completed slide reverses direction following a pause.
     */
    private void slide(ServerLevel level, LivingEntity entity, ParamValues params,
                       List<FallingBlockEntity> segments, Vec3 right, int halfWidth, int height,
                       Vec3 from, Vec3 to, int tick, int currentPass, int maxPasses, boolean forward) {
        // If the caster is no longer alive, the props are removed so they do not stay frozen in
        // the world.
        if (!entity.m_6084_()) {
            segments.forEach(Entity::m_146870_);
            return;
        }
        if (currentPass >= maxPasses) {
            segments.forEach(Entity::m_146870_);
            return;
        }

        int slideTicks = Math.max(1, params.getInt("slideTicks", 10));
        // Progress is tick divided by slideTicks, clamped to 1. With slideTicks 10, tick 5 puts
        // the centre halfway between from and to, and tick 10 puts it exactly at to.
        Vec3 center = from.m_165921_(to, Math.min(1.0, tick / (double) slideTicks));

        int i = 0;
        for (int offset = -halfWidth; offset <= halfWidth; offset++) {
            Vec3 basePos = center.m_82549_(right.m_82490_(offset));
            for (int h = 0; h < height; h++) {
                // Segments already removed, or indices past the list, are skipped, but i still
                // advances so the other segments keep their slots.
                if (i < segments.size() && segments.get(i).m_6084_()) {
                    segments.get(i).m_6034_(basePos.f_82479_, basePos.f_82480_ + h, basePos.f_82481_);
                }
                i++;
            }
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:crit"));
        // Particles are sent on even ticks only, about every other tick of the slide.
        if (particle != null && tick % 2 == 0) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + height * 0.5, center.f_82481_, params, particle);
        }

        // The slide is complete here, and the wall rests at to.
        if (tick >= slideTicks) {
            // Thickness is floored at 0.1 so a zero or negative setting still sweeps a thin line.
            float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 1.2f));
            float damage = params.getFloat("crushDamage", 9.0f);
            String school = params.getString("school", "irons_spellbooks:evocation");

            // One sweep line runs along each column from its start to its end position, with
            // collisionThickness as its width.
            Set<LivingEntity> crushed = new HashSet<>();
            for (int offset = -halfWidth; offset <= halfWidth; offset++) {
                Vec3 rowStart = from.m_82549_(right.m_82490_(offset));
                Vec3 rowEnd = to.m_82549_(right.m_82490_(offset));
                for (LivingEntity each : SpellMakerUtil.gatherAlongLine(level, rowStart, rowEnd, entity, thickness)) {
                    // The set keeps an entity returned more than once by the line queries from being
                    // hit twice in the same slide.
                    if (crushed.add(each)) {
                        SpellMakerUtil.applyDamage(level, entity, entity, each, damage, school, params);
                    }
                }
            }

            // A round trip counts as one pass, so the pass advances only after the return slide.
            int nextPass = forward ? currentPass : currentPass + 1;
            int pauseTicks = Math.max(1, params.getInt("pauseTicksBetweenPasses", 8));
            boolean nextForward = !forward;
            // The next slide swaps from and to and restarts at tick 0. With passes 2 the chain
            // runs forward, back, forward and back with a crush check after each, so four crush
            // checks in all. The fifth call sees currentPass 2 and discards the segments.
            DelayedTaskScheduler.schedule(() ->
                    slide(level, entity, params, segments, right, halfWidth, height,
                            to, from, 0, nextPass, maxPasses, nextForward), pauseTicks);
            return;
        }

        // The slide continues one tick later along the same path.
        DelayedTaskScheduler.schedule(() ->
                slide(level, entity, params, segments, right, halfWidth, height,
                        from, to, tick + 1, currentPass, maxPasses, forward), 1);
    }

    /** Drop the start point to the ground so the row actually rests on a surface, not in mid-air. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity entity, Vec3 point) {
        // The ray is cast from 2 blocks above the point to 8 blocks below it against block
        // colliders, ignoring fluids. On a miss the point is returned unchanged.
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0.0, 2.0, 0.0), point.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues params) {
        Item visualItem = SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:iron_block"));
        Block block = Block.m_49814_(visualItem);
        // An item that maps to Blocks.f_50016_ falls back to Blocks.f_50075_, so a slab block
        // always exists.
        if (block == Blocks.f_50016_) block = Blocks.f_50075_;
        return block.m_49966_();
    }
}
