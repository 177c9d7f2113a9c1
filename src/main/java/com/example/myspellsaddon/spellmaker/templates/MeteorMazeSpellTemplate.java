/*
 * Fills a square grid of ground cells near an enemy with delayed meteor impacts and leaves one
 * randomly carved path of cells untouched. cast aligns the grid to the caster's direction and gets
 * the safe cells from carvePath. For every other cell it calls telegraph, which schedules warning
 * particles and then impact. Cells are identified by row and column packed into a long by key.
 * When showSafePath is on, showPath keeps marking the safe cells for warning + stagger ticks.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MeteorMazeSpellTemplate implements SpellMakerTemplate {
    /**
     * These are the bounds for clamping gridSize, so the grid has 3 to 15 cells per side.
     */
    private static final int MIN_GRID = 3;
    private static final int MAX_GRID = 15;

    @Override public String id() { return "meteor_maze"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Meteor Maze"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:lava", "Meteor Impact Particle"),
            ParamDef.particleParam("warningParticle", "minecraft:flame", "Doomed Cell Warning Particle"),
            ParamDef.particleParam("pathParticle", "minecraft:end_rod", "Safe Path Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("range", 14.0F, "Max Placement Range"),
            ParamDef.intParam("gridSize", 9, "Grid Size in Cells (3-15)"),
            ParamDef.floatParam("cellSize", 2.0F, "Cell Size (blocks)"),
            ParamDef.intParam("warningTicks", 40, "Warning Time Before Impact (ticks)"),
            ParamDef.intParam("impactStaggerTicks", 10, "Random Spread of Impact Times (ticks)"),
            ParamDef.floatParam("meteorDamage", 12.0F, "Meteor Damage"),
            ParamDef.boolParam("showSafePath", true, "Mark the Safe Path"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:lava"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, params)) return;
        Vec3 placement = DrawnSpellUtil.enemyFeetPoint(level, entity, params.getFloat("range", 14.0F));
        // The placement is snapped to the ground first, so it marks the grid's centre at ground
        // height.
        placement = SpellMakerUtil.groundSnap(level, entity, placement);
        // A gridSize of 20 becomes 15 and a gridSize of 1 becomes 3.
        int grid = Math.min(MAX_GRID, Math.max(MIN_GRID, params.getInt("gridSize", 9)));
        // Cells are at least one block wide.
        float cell = Math.max(1.0F, params.getFloat("cellSize", 2.0F));
        // Align the grid with the dominant horizontal axis of the caster-to-placement direction: rows go "forward", columns go side-to-side.
        Vec3 fromCaster = placement.m_82546_(entity.m_20182_());
        // A tie between |x| and |z| chooses the Z axis, and a zero component counts as positive;
        // for example, fromCaster (3, 0, -5) gives forward (0, 0, -1).
        Vec3 forward = Math.abs(fromCaster.f_82479_) > Math.abs(fromCaster.f_82481_)
            ? new Vec3(Math.signum(fromCaster.f_82479_ == 0 ? 1 : fromCaster.f_82479_), 0.0D, 0.0D)
            : new Vec3(0.0D, 0.0D, Math.signum(fromCaster.f_82481_ == 0 ? 1 : fromCaster.f_82481_));
        // side is forward turned a quarter turn on the horizontal plane, (-z, 0, x), so forward
        // (0, 0, -1) gives side (1, 0, 0).
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The path is carved from the first row to the last, so it spans the grid from the near
        // edge to the far edge along forward.
        Set<Long> safe = carvePath(level.f_46441_, grid);
        int warning = Math.max(1, params.getInt("warningTicks", 40));
        int stagger = Math.max(0, params.getInt("impactStaggerTicks", 10));
        List<Vec3> safeCells = new ArrayList<>();

        for (int row = 0; row < grid; row++) {
            for (int col = 0; col < grid; col++) {
                // Offsets are centred on the placement: with grid 9 and cell 2, rows and columns
                // run from -8 to +8 blocks. With an even grid such as 4, they run from -1.5 to
                // +1.5 cells.
                Vec3 cellPos = placement
                    .m_82549_(forward.m_82490_((row - (grid - 1) / 2.0D) * cell))
                    .m_82549_(side.m_82490_((col - (grid - 1) / 2.0D) * cell));
                // Each cell is snapped on its own, so the grid follows uneven terrain.
                cellPos = SpellMakerUtil.groundSnap(level, entity, cellPos);
                // Safe cells get no telegraph or impact; their positions are only kept for
                // showPath.
                if (safe.contains(key(row, col))) {
                    safeCells.add(cellPos);
                    continue;
                }
                // Each doomed cell gets its own delay: warning plus a random extra drawn with
                // bound stagger + 1, or no extra when stagger is 0.
                int delay = warning + (stagger > 0 ? level.f_46441_.m_188503_(stagger + 1) : 0);
                telegraph(level, entity, params, cellPos, cell, delay);
            }
        }
        // The path markers run for warning + stagger ticks, the same sum as the largest possible
        // delay term.
        if (params.getBoolean("showSafePath", true)) showPath(level, entity, params, safeCells, 0, warning + stagger);
        SpellMakerUtil.playSoundId(level, placement, "minecraft:entity.blaze.shoot", 1.5F, 0.5F);
    }

    /** Walks from the first row to the last row, building the safe corridor. */
    private static Set<Long> carvePath(RandomSource random, int grid) {
        // A sideways move only goes to a cell not yet in the path, and each row has grid cells. So
        // a row allows at most grid - 1 sideways moves before a forward step, and the last row is
        // reached well within the step cap.
        Set<Long> path = new HashSet<>();
        int row = 0;
        // The path starts at a random column of row 0.
        int col = random.m_188503_(grid);
        path.add(key(row, col));
        // The cap is grid * grid * 2, which is 162 for a 9-cell grid.
        int steps = grid * grid * 2;
        while (row < grid - 1 && steps-- > 0) {
            // Rolls below 3 try to move left and rolls below 6 try to move right; any other roll,
            // or a blocked side, steps forward. So a roll of 1 at column 0 falls through to a
            // right move if that cell is free.
            int roll = random.m_188503_(10);
            int nextCol = col;
            int nextRow = row;
            if (roll < 3 && col > 0 && !path.contains(key(row, col - 1))) nextCol = col - 1;
            else if (roll < 6 && col < grid - 1 && !path.contains(key(row, col + 1))) nextCol = col + 1;
            else nextRow = row + 1;
            row = nextRow;
            col = nextCol;
            path.add(key(row, col));
        }
        return path;
    }

    // Packs a cell's row and column into a single long.
    private static long key(int row, int col) {
        // The row fills the high 32 bits and the column the low 32; masking the column keeps a
        // negative value from overwriting the row bits. For example, (2, 5) packs to 2 << 32 | 5.
        return ((long) row << 32) | (col & 0xffffffffL);
    }

    private void telegraph(ServerLevel level, LivingEntity entity, ParamValues params, Vec3 cellPos, float cell, int delay) {
        // The particle is resolved once per cell; when it is null, the scheduled bursts do
        // nothing.
        ParticleOptions warning = SpellMakerUtil.resolveParticle(params.getResourceLocation("warningParticle", "minecraft:flame"));
        // Bursts are scheduled at 0, 6, 12 and so on while below delay, so a delay of 40 gives
        // seven bursts, the last at tick 36.
        for (int t = 0; t < delay; t += 6) {
            DelayedTaskScheduler.schedule(() -> {
                if (warning != null && entity.m_6084_()) SpellParticles.send(level, warning, cellPos.f_82479_, cellPos.f_82480_ + 0.1D, cellPos.f_82481_, 2, cell * 0.3D, 0.02D, cell * 0.3D, 0.0D);
            }, t);
        }
        // The impact runs at exactly delay, after the final warning burst.
        DelayedTaskScheduler.schedule(() -> impact(level, entity, params, cellPos, cell), delay);
    }

    private void impact(ServerLevel level, LivingEntity entity, ParamValues params, Vec3 cellPos, float cell) {
        // If the caster fails this check when the impact is due, the cell deals no damage and
        // shows no effect.
        if (!entity.m_6084_()) return;
        // The box covers the cell's full width and runs from half a block below the snapped point
        // to three blocks above it.
        AABB box = new AABB(
            cellPos.f_82479_ - cell / 2.0D, cellPos.f_82480_ - 0.5D, cellPos.f_82481_ - cell / 2.0D,
            cellPos.f_82479_ + cell / 2.0D, cellPos.f_82480_ + 3.0D,  cellPos.f_82481_ + cell / 2.0D
        );
        float damage = params.getFloat("meteorDamage", 12.0F);
        String school = params.getString("school", "irons_spellbooks:fire");
        // Any living entity in the box is hit except the caster, since the filter excludes nothing
        // else.
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class, box, candidate -> candidate != entity && candidate.m_6084_());
        for (LivingEntity target : hit) SpellMakerUtil.applyDamage(level, entity, entity, target, damage, school, params);

        SpellParticles.send(level, ParticleTypes.f_123813_, cellPos.f_82479_, cellPos.f_82480_ + 0.5D, cellPos.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:lava"));
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, cellPos.f_82479_, cellPos.f_82480_ + 0.3D, cellPos.f_82481_, params, particle);
        // Only some impacts play the explosion sound, so a full grid does not stack dozens of
        // sounds.
        if (level.f_46441_.m_188503_(4) == 0) SpellMakerUtil.playSoundId(level, cellPos, "minecraft:entity.generic.explode", 0.8F, 0.9F + level.f_46441_.m_188501_() * 0.3F);
    }

    /**
     * tick rises by 5 on each call, so a total of 50 draws markers at 0, 5, up to 45, ten times in
     * all.
     */
    private void showPath(ServerLevel level, LivingEntity entity, ParamValues params, List<Vec3> safeCells, int tick, int total) {
        if (!entity.m_6084_() || tick >= total) return;
        // The path particle is resolved on every call, not once.
        ParticleOptions path = SpellMakerUtil.resolveParticle(params.getResourceLocation("pathParticle", "minecraft:end_rod"));
        if (path != null) for (Vec3 cell : safeCells) {
            SpellParticles.send(level, path, cell.f_82479_, cell.f_82480_ + 0.1D, cell.f_82481_, 1, 0.1D, 0.0D, 0.1D, 0.0D);
        }
        DelayedTaskScheduler.schedule(() -> showPath(level, entity, params, safeCells, tick + 5, total), 5);
    }
}
