package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Temporary ground transformations: turns blocks into another block for a while and puts the
 * originals back afterwards. Every converted position is claimed in one shared set, so two
 * transformations (or {@link TemporaryBlocks}) never fight over a block: first in, first served.
 */
public final class GroundTransformUtil {

    /** A converted position and the block it held before. */
    public record SavedBlock(BlockPos pos, BlockState original) {
    }

    /** Called on each pulse of a transformed patch. */
    @FunctionalInterface
    public interface Pulse {
        /**
         * @param radius      the radius the patch has grown to so far
         * @param elapsedTicks ticks since the patch started growing
         */
        void pulse(ServerLevel level, LivingEntity caster, Vec3 center, float radius, int elapsedTicks);
    }

    /**
     * Shared by every patch and by TemporaryBlocks. It is a concurrent set, so a claim or release
     * from any thread keeps it whole. An entry lives from its claim in convertOne to the revert
     * that releases it.
     */
    private static final Set<BlockPos> CLAIMED = ConcurrentHashMap.newKeySet();

    private GroundTransformUtil() {
    }

    /** Claims a position; false when another transformation holds it already. */
    public static boolean tryClaim(BlockPos pos) {
        return CLAIMED.add(pos.m_7949_());
    }

    public static void release(BlockPos pos) {
        CLAIMED.remove(pos);
    }

    /**
     * Converts one position to {@code state}, recording the original in {@code saved}. Refused
     * (false) when the chunk is not loaded, the position already holds that state, has a block
     * entity or is claimed.
     */
    public static boolean convertOne(ServerLevel level, BlockPos pos, BlockState state, List<SavedBlock> saved) {
        BlockPos at = pos.m_7949_();
        if (!level.m_46749_(at)) return false;
        BlockState original = level.m_8055_(at);
        // Block states are shared instances, so == finds "already this state". A block entity's
        // data could not be put back, since SavedBlock keeps only the state.
        if (original == state || level.m_7702_(at) != null) return false;
        // The claim comes after every other check, so a refused position is never left claimed. It
        // comes before the change, so no second patch can record this block as its original.
        if (!tryClaim(at)) return false;
        // The original is saved before the block changes, and revert puts back exactly this state.
        saved.add(new SavedBlock(at, original));
        level.m_46597_(at, state);
        return true;
    }

    /** Puts every saved original back and releases the claims; the list is emptied. */
    public static void revert(ServerLevel level, List<SavedBlock> saved) {
        for (SavedBlock block : saved) {
            level.m_46597_(block.pos(), block.original());
            release(block.pos());
        }
        // Emptied so that a second revert of the same list restores nothing and releases nothing.
        saved.clear();
    }

    /**
     * Grows a patch of {@code state} over the ground around {@code center} in {@code growSteps}
     * rings, one every {@code growIntervalTicks} (at most {@code maxBlocks} blocks in all), holds
     * it for {@code durationTicks} after the last ring, then reverts it. From the first tick to the
     * revert, {@code pulse} runs every {@code tickIntervalTicks} with the radius grown so far.
     */
    public static void growHoldRevert(ServerLevel level, LivingEntity caster, Vec3 center, float radius,
                                      int maxBlocks, BlockState state, int growSteps, int growIntervalTicks,
                                      int durationTicks, int tickIntervalTicks, Pulse pulse) {
        List<SavedBlock> saved = new ArrayList<>();
        // Zero or negative counts and intervals become 1. Example: 3 steps, interval 10 and
        // duration 40 give rings at ticks 0, 10 and 20 and a lifetime of 2 * 10 + 40 = 60, so the
        // revert runs at tick 60.
        int steps = Math.max(1, growSteps);
        int growInterval = Math.max(1, growIntervalTicks);
        int lifetime = (steps - 1) * growInterval + Math.max(1, durationTicks);
        int pulseInterval = Math.max(1, tickIntervalTicks);
        // A one-element array, so every ring lambda can add to one shared count. Each ring reads
        // the budget left when it runs, not when it was scheduled.
        int[] converted = {0};
        for (int step = 1; step <= steps; step++) {
            float ringRadius = radius * step / steps;
            // Every ring covers the whole disc out to ringRadius. Positions an inner ring already
            // took are refused by convertOne and do not count toward the budget.
            Runnable grow = () -> converted[0] += growRing(level, center, ringRadius, state, maxBlocks - converted[0], saved);
            // The first ring and the first pulse run at once instead of going through the
            // scheduler.
            if (step == 1) grow.run();
            else DelayedTaskScheduler.schedule(grow, (step - 1) * growInterval);
        }
        for (int t = 0; t < lifetime; t += pulseInterval) {
            int elapsed = t;
            // The radius the rings should have reached by this tick, fixed at scheduling time
            // rather than taken from what was converted. With interval 10 and 3 steps, tick 15
            // gives min(3, 2) / 3 of the radius.
            float grown = radius * Math.min(steps, elapsed / growInterval + 1) / steps;
            Runnable run = () -> pulse.pulse(level, caster, center, grown, elapsed);
            if (t == 0) run.run();
            else DelayedTaskScheduler.schedule(run, t);
        }
        // The last ring runs at lifetime - durationTicks, which is at least one tick earlier, so
        // the hold always ends with the originals back.
        DelayedTaskScheduler.schedule(() -> revert(level, saved), lifetime);
    }

    /**
     * Converts the ground blocks within {@code radius} of the center (each column's topmost
     * non-air block within two blocks above or below the center's feet), up to {@code budget}
     * blocks; returns how many were converted.
     */
    private static int growRing(ServerLevel level, Vec3 center, float radius, BlockState state, int budget,
                                List<SavedBlock> saved) {
        int done = 0;
        BlockPos origin = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
        int r = (int) Math.ceil(radius);
        // A budget of zero or less converts nothing. Example: radius 2.5 gives r = 3, and the
        // column (2, 2) is skipped since 8 > 6.25.
        for (int dx = -r; dx <= r && done < budget; dx++) {
            for (int dz = -r; dz <= r && done < budget; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                BlockPos ground = groundBelow(level, origin.m_7918_(dx, 0, dz));
                if (ground != null && convertOne(level, ground, state, saved)) done++;
            }
        }
        return done;
    }

    /** The topmost non-air block from two above to three below the position, or null. */
    private static BlockPos groundBelow(ServerLevel level, BlockPos feet) {
        for (int dy = 2; dy >= -3; dy--) {
            // dy - 1 makes the checked block run from one above the feet down to four below.
            // Scanning top-down returns the highest block that has air above it.
            BlockPos pos = feet.m_7918_(0, dy - 1, 0);
            if (!level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()) return pos;
        }
        return null;
    }
}
