package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Handles temporary floor-blocks: remembers what was in every position it touches, re-places that
 * original block when the position is left, and respects the shared {@link GroundTransformUtil} claims.
 */
public final class TemporaryBlocks {

    /**
     * Positions are only valid for this one level; a position from another dimension would restore
     * the wrong world.
     */
    private final ServerLevel level;
    /** LinkedHashMap = stable order for bulk operations. */
    private final Map<BlockPos, BlockState> originals = new LinkedHashMap<>();

    public TemporaryBlocks(ServerLevel level) {
        this.level = level;
    }

    public boolean holds(BlockPos pos) {
        return originals.containsKey(pos);
    }

    /**
     * Places the temporary block at {@code pos} (original remembered). Refuses if the position is not
     * replaceable, occupied by a living entity/block entity or claimed by another temporary transformation —
     * "no replace wars": first in, first served.
     */
    public boolean place(BlockPos pos, BlockState state) {
        // Stored as an immutable copy so a mutable position passed in cannot later change the map
        // key.
        pos = pos.m_7949_();
        // Unloaded chunks are refused, so placing never forces a chunk to load.
        if (originals.containsKey(pos) || !level.m_46749_(pos)) {
            return false;
        }
        BlockState original = level.m_8055_(pos);
        if (!isReplaceable(original) || level.m_7702_(pos) != null) {
            return false;
        }
        // The box covers exactly the one block space, so an entity only partly overlapping it
        // still blocks placement.
        if (!level.m_45976_(LivingEntity.class, new AABB(pos)).isEmpty()) {
            return false; // do not stay under anyone
        }
        // Claimed last, after every local check, so a refused placement never holds a claim that
        // nothing would release.
        if (!GroundTransformUtil.tryClaim(pos)) {
            return false;
        }
        originals.put(pos, original);
        level.m_46597_(pos, state);
        return true;
    }

    /** Replaces the position set: evicts everything no longer wanted, then (re)places all wanted targets. */
    public void sync(Set<BlockPos> targets, BlockState state) {
        // Collected first and reverted afterwards, because removing keys while iterating keySet
        // would throw.
        List<BlockPos> stale = new ArrayList<>();
        for (BlockPos pos : originals.keySet()) {
            if (!targets.contains(pos)) {
                stale.add(pos);
            }
        }
        revert(stale);
        for (BlockPos pos : targets) {
            // Failed placements are dropped silently; a wanted target may simply stay unset this
            // round.
            place(pos, state); // existing ones are left untouched (own claim stays valid)
        }
    }

    /** Re-places the remembered originals and releases the claims. */
    public void revert(Collection<BlockPos> positions) {
        for (BlockPos pos : positions) {
            BlockState original = originals.remove(pos);
            if (original == null) {
                continue;
            }
            // Setting the block loads an unloaded chunk first, so the original is put back even
            // after the caster has walked far away.
            level.m_46597_(pos, original);
            GroundTransformUtil.release(pos);
        }
    }

    public void revertAll() {
        // Copies the keys, since revert removes entries from the map while going through them.
        revert(new ArrayList<>(originals.keySet()));
    }

    /**
     * Standable block position near the summon feet: scans downwards for the first position
     * whose block is not held here and has a collision shape, so the tile rests ON a surface.
     */
    public BlockPos snapToGround(Vec3 feet, int up, int down) {
        BlockPos origin = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        // Climbs out of solid blocks at the feet (at most up), then scans down to down below the
        // feet, so a ceiling above open space is never used.
        int top = 0;
        while (top < up) {
            BlockPos p = origin.m_6630_(top);
            if (originals.containsKey(p) || level.m_8055_(p).m_60812_(level, p).m_83281_()) {
                break;
            }
            top++;
        }
        for (int dy = top; dy >= -down; dy--) {
            BlockPos pos = origin.m_6630_(dy);
            // Our own tiles are skipped so a tile is never snapped onto another temporary tile.
            if (originals.containsKey(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60812_(level, pos).m_83281_()) {
                continue;
            }
            return pos.m_7494_(); // top of the first solid block below
        }
        return origin; // no surface found
    }

    /** Air, liquids and replaceable blocks may be swapped; blocks carrying the checked state property never. */
    private static boolean isReplaceable(BlockState state) {
        if (state.m_60795_()) {
            return true;
        }
        // This holds even for a replaceable or liquid state carrying the property.
        if (state.m_61138_(BlockStateProperties.f_61401_)) {
            return false;
        }
        return state.m_60734_() instanceof LiquidBlock || state.m_247087_();
    }
}
