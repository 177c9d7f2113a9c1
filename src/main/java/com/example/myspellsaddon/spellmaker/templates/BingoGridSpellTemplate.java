/*
 * Builds a 5×5 board of ground-snapped tile positions ahead of the caster, then runs a tick loop
 * that reschedules itself one tick later through DelayedTaskScheduler until the duration runs out.
 * The board positions, lit flags, spawned props and already-scored line keys are created once in
 * cast and passed unchanged to every tick and into checkBingo, so all board state lives in those
 * shared objects rather than in fields. On each tick the loop may draw the outline, light one
 * random unlit tile and then check lines, and burn enemies on lit tiles. Reaching the duration
 * removes the props and ends the chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// ── Bingo Grid (CHANCE) ─────────────────────────────────────────────────

/**
 * Marks a 5×5 tile grid in front of the caster. A tile lights every
 * {@code callIntervalTicks}; lit tiles deal damage at their position.
 * Whenever 5 tiles in a row, column, or diagonal are all lit, a BINGO!
 * fires that line's tiles for a powerful burst. The whole grid expires
 * after {@code durationTicks}.
 */
public class BingoGridSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "bingo_grid"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Bingo Grid"; }

    @Override
    public List<ParamDef> params() {
        // The seven core parameters come first, followed by the shared damage-over-time group, one
        // particle slot and the spell-only group from SpellMakerUtil. Wrapping List.of in an
        // ArrayList gives a list that the addAll calls can grow.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glowstone", "Lit Tile Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("cellSize", 2.0f, "Tile Size"),
                ParamDef.intParam("durationTicks", 300, "Grid Duration (ticks)"),
                ParamDef.intParam("callIntervalTicks", 12, "Ticks Between Calls"),
                ParamDef.floatParam("tileDamage", 2.0f, "Lit Tile Damage (per second)"),
                ParamDef.floatParam("bingoDamage", 18.0f, "BINGO Line Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:wax_on"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 forward = SpellFx.flatForward(caster);
        // A second horizontal axis, built from forward's components with the vertical part held at
        // zero, serves as the column direction while forward serves as the row direction.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        float cell = values.getFloat("cellSize", 2.0f);
        // The board centre sits 3.5 cells ahead, and rows are offset by −2..2 cells around it.
        // With the default cell size 2, the centre is 7 blocks out and the rows span 3 to 11
        // blocks ahead of the caster.
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(cell * 3.5));

        Vec3[][] grid = new Vec3[5][5];
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // An offset of (index − 2) cells puts index 2 on the centre, so indices 0..4 map
                // to −2..2 cells. The point is raised one block before groundSnap, and the snapped
                // result is what every later particle, prop and damage check uses.
                Vec3 cellCenter = center
                        .m_82549_(forward.m_82490_((row - 2) * cell))
                        .m_82549_(right.m_82490_((col - 2) * cell));
                grid[row][col] = SpellMakerUtil.groundSnap(level, caster, cellCenter.m_82520_(0, 1, 0));
            }
        }
        // The duration is clamped to at least 1, so a zero or negative setting still runs tick 0
        // and then cleans up on tick 1. The lit flags start all false, and the props list and
        // scored-line set start empty.
        int duration = Math.max(1, values.getInt("durationTicks", 300));
        tick(level, caster, values, grid, new boolean[5][5], new ArrayList<>(),
                new HashSet<>(), 0, duration);
    }

    /**
     * One step of the board loop. tick starts at 0 and each step schedules the next with tick + 1,
     * so tick equals the ticks elapsed since the cast. Nothing here checks the caster; only
     * reaching the duration stops the chain.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3[][] grid, boolean[][] lit, List<SpellVisualProp> props,
                      Set<String> bingoDone, int tick, int duration) {
        // This is the only exit. Every prop recorded over the grid's life is removed, and no
        // further step is scheduled.
        if (tick >= duration) {
            props.forEach(Entity::m_146870_);
            return;
        }
        // cellSize and school are read from values again on every tick rather than being captured
        // once in cast.
        float cell = values.getFloat("cellSize", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");

        // Faint grid outline so the player can see the whole board.
        if (tick % 10 == 0) {
            // Every 10 ticks, each of the 25 tiles gets a ring of radius 0.45 cell (0.9 blocks at
            // the default size). Lit and unlit tiles use different particle types, so the board
            // shows progress.
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    SpellMakerUtil.spawnParticleRing(level, lit[row][col]
                            ? ParticleTypes.f_123744_ : ParticleTypes.f_175828_,
                            grid[row][col], cell * 0.45, 4);
                }
            }
        }

        // Call a new random tile.
        if (tick % Math.max(1, values.getInt("callIntervalTicks", 12)) == 0) {
            // The call step runs when tick is a multiple of callIntervalTicks, which is clamped to
            // at least 1 so the modulo never divides by zero. With the default interval 12 and
            // duration 300, calls land on ticks 0, 12, …, 288, which is 25 calls and exactly
            // enough to light the whole board.
            List<int[]> candidates = new ArrayList<>();
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    if (!lit[row][col]) candidates.add(new int[]{row, col});
                }
            }
            // Once all 25 tiles are lit, the candidate list is empty and later calls do nothing.
            if (!candidates.isEmpty()) {
                // The pick is drawn only from unlit tiles, so a tile is never lit twice.
                int[] pick = candidates.get(level.f_46441_.m_188503_(candidates.size()));
                lit[pick[0]][pick[1]] = true;
                // The prop lifetime is duration − tick + 5, which outlives the grid slightly. For
                // example, a tile lit at tick 120 of 300 gets 185 ticks. The prop is also stored
                // in props so the end-of-grid step can remove it.
                props.add(SpellVisualProp.spawn(level, grid[pick[0]][pick[1]].m_82520_(0, 0.2, 0),
                        values, "mainVisual", "minecraft:glowstone", duration - tick + 5));
                SpellMakerUtil.playSoundId(level, grid[pick[0]][pick[1]],
                        "minecraft:block.note_block.bell", 0.8f,
                        1.0f + level.f_46441_.m_188501_() * 0.5f);
                // Lines are checked only right after a tile is newly lit, because that is the only
                // moment a line can become complete.
                checkBingo(level, caster, values, grid, lit, bingoDone, school);
            }
        }

        // Lit tiles burn anyone standing on them once per second.
        if (tick % 20 == 0) {
            // Every 20 ticks, each lit tile damages enemies within 0.6 cell of a point half a
            // block above it. At the default size that radius is 1.2 blocks on tiles 2 blocks
            // apart, so a target standing between two lit tiles can be hit by both in one pass.
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    if (!lit[row][col]) continue;
                    for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster,
                            grid[row][col].m_82520_(0, 0.5, 0), cell * 0.6)) {
                        e.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, e,
                                values.getFloat("tileDamage", 2.0f), school, values);
                    }
                }
            }
        }
        // The next step receives the same board, flags, props and scored set, so lighting and
        // scoring carry over from tick to tick.
        DelayedTaskScheduler.schedule(() ->
                tick(level, caster, values, grid, lit, props, bingoDone, tick + 1, duration), 1);
    }

    /**
     * Rebuilds the 12 possible lines on every call (5 rows, 5 columns, 2 diagonals) and fires each
     * line that is fully lit and not yet scored.
     */
    private void checkBingo(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3[][] grid, boolean[][] lit, Set<String> bingoDone, String school) {
        List<List<int[]>> lines = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            List<int[]> row = new ArrayList<>();
            List<int[]> col = new ArrayList<>();
            for (int j = 0; j < 5; j++) {
                row.add(new int[]{i, j});
                // Row i is cells (i,0)..(i,4) and column i is (0,i)..(4,i). They are added
                // alternately, so rows take indices 0, 2, …, 8 and columns take 1, 3, …, 9.
                col.add(new int[]{j, i});
            }
            lines.add(row);
            lines.add(col);
        }
        List<int[]> diag1 = new ArrayList<>();
        List<int[]> diag2 = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            diag1.add(new int[]{i, i});
            // diag1 runs from (0,0) to (4,4) and diag2 from (0,4) to (4,0); they take indices 10
            // and 11.
            diag2.add(new int[]{i, 4 - i});
        }
        lines.add(diag1);
        lines.add(diag2);

        for (int index = 0; index < lines.size(); index++) {
            List<int[]> line = lines.get(index);
            boolean complete = line.stream().allMatch(cell -> lit[cell[0]][cell[1]]);
            // A line fires only when it is complete and its key is new. Set.add returns false for
            // a key already present, so each line scores once per grid even though later calls
            // recheck it. Because lines are rebuilt in the same order every time, each index keeps
            // its meaning. One newly lit tile can complete a row, a column and a diagonal at once,
            // and each scores separately.
            if (!complete || !bingoDone.add("line" + index)) continue;
            // BINGO! Damage everyone on the line once.
            Set<LivingEntity> hit = new HashSet<>();
            for (int[] cell : line) {
                Vec3 pos = grid[cell[0]][cell[1]];
                SpellParticles.send(level, ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 1, 0, 0, 0, 0);
                // This search uses a full cellSize as its radius, wider than the 0.6 cell used for
                // tile burns.
                hit.addAll(DrawnSpellUtil.enemiesNear(level, caster, pos.m_82520_(0, 0.5, 0),
                        values.getFloat("cellSize", 2.0f)));
            }
            for (LivingEntity e : hit) {
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e,
                        values.getFloat("bingoDamage", 18.0f), school, values);
            }
            // The sound always plays at the middle tile, whichever line completed. The on-screen
            // message is sent only when the caster is a Player.
            SpellMakerUtil.playSoundId(level, grid[2][2], "minecraft:entity.player.levelup", 1.5f, 1.0f);
            if (caster instanceof Player player) {
                player.m_5661_(Component.m_237113_("BINGO!"), true);
            }
        }
    }
}
