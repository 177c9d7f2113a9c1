/*
 * Summons a checkerboard of frozen falling-block props in front of the aim point, stands
 * chess-piece stacks on its first two rows, then runs a chain of scheduled tasks. cast schedules
 * moveRound; each round picks a move per piece through bestMove, starts a per-tick slidePiece
 * chain for it and schedules the next round. The last round, or a failed caster check, schedules
 * collapse instead. Every step shares the same pieces and boardProps lists and ParamValues, and
 * maps grid cells to the world through worldPos with the same center, forward, right, size and
 * tileSize; a piece's row and col are the only state that changes between rounds.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Chess Gambit — Summon: a board of falling-block tiles is summoned at the aim point, chess-piece props are placed
 *  on the back rank / pawn rank, and each round every piece slides along the grid to a legal move chosen toward the
 *  nearest living target (or at random). Each finished move damages along the traveled segment, with a bonus burst
 *  at the destination when a living entity is near it; the board finally collapses with an area pulse. */
public class ChessGambitSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on board dimension. */
    private static final int MAX_BOARD = 7;
    /** Hard cap on back-rank piece count. */
    private static final int MAX_PIECES = 8;
    /** Hard cap on move rounds. */
    private static final int MAX_ROUNDS = 10;
    /** Hard cap on slider max range. */
    private static final int MAX_SLIDE = 3;
    /** Hard cap on per-move slide ticks. */
    private static final int MAX_SLIDE_TICKS = 12;

    /**
     * Selects the move pattern in bestMove and the stack height in pieceHeight; any type not
     * matched earlier in bestMove's switch, which is only KNIGHT, uses knight offsets.
     */
    private enum PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }

    /** Standard back-rank layout (files a..h). Smaller piece counts take the middle of it. */
    private static final PieceType[] BACK_RANK = {
            PieceType.ROOK, PieceType.KNIGHT, PieceType.BISHOP, PieceType.QUEEN,
            PieceType.KING, PieceType.BISHOP, PieceType.KNIGHT, PieceType.ROOK
    };

    /**
     * One summoned piece: row and col hold its grid cell and are overwritten by moveRound as soon
     * as a move is chosen, before the slide finishes, so the next round plans from the
     * destination.
     */
    private static final class Piece {
        final PieceType type;
        /**
         * Props are in stacking order: index i sits at height 1 + i above the tile, both when
         * spawned and while sliding.
         */
        final List<FallingBlockEntity> props; // one prop per block in the piece's stack
        int row;
        int col;
        /**
         * Read by moveRound to skip a piece; nothing shown here sets it to false.
         */
        boolean alive = true;

        Piece(PieceType type, List<FallingBlockEntity> props, int row, int col) {
            this.type = type;
            this.props = props;
            this.row = row;
            this.col = col;
        }
    }

    @Override public String id() { return "chess_gambit"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Chess Gambit"; }

    /**
     * The template's own parameters come first, then the shared particle-slot and spell-only
     * parameters from SpellMakerUtil are appended to the same list.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                // Visuals
                ParamDef.itemParam("lightBlockVisual", "minecraft:quartz_block", "Light Tile Visual"),
                ParamDef.itemParam("darkBlockVisual", "minecraft:black_concrete", "Dark Tile Visual"),
                ParamDef.itemParam("pieceBlockVisual", "minecraft:iron_block", "Piece Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Move Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                // Board + pieces
                ParamDef.intParam("boardSize", 5, "Board Size (tiles per side, capped at 7)"),
                ParamDef.floatParam("tileSize", 1.4f, "Tile Size"),
                ParamDef.intParam("pieceCount", 6, "Back-Rank Piece Count (capped at 8)"),
                ParamDef.boolParam("includePawns", true, "Include a Pawn Rank"),
                ParamDef.intParam("sliderRange", 3, "Max Tiles a Rook/Bishop/Queen Slides Per Move (capped at 3)"),
                // Strategy + tactics + hunt
                ParamDef.floatParam("moveRandomness", 0.3f, "Chance a Piece Ignores Strategy and Picks a Random Legal Move (0-1)"),
                ParamDef.floatParam("huntRadius", 20f, "Radius Pieces Hunt For a Target"),
                // Move pattern + damage-over-time choreography
                ParamDef.intParam("moveRounds", 6, "Move Rounds (capped at 10)"),
                ParamDef.intParam("moveIntervalTicks", 25, "Ticks Between Rounds"),
                ParamDef.intParam("slideTicks", 8, "Ticks a Single Move Takes to Slide (capped at 12)"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Move Line Collision Thickness"),
                ParamDef.floatParam("moveDamage", 5f, "Damage Along a Piece's Move Line"),
                ParamDef.floatParam("captureRange", 2.2f, "Range That Counts as a Capture"),
                ParamDef.floatParam("captureDamage", 10f, "Bonus Capture Burst Damage"),
                ParamDef.intParam("holdTicks", 30, "Hold Before the Board Collapses"),
                ParamDef.floatParam("collapseDamage", 6f, "Final Collapse Pulse Damage"),
                // DoT — default off, opt-in
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound spell takes over, none of the board, pieces or scheduled rounds are
        // created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 aim = DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("aimRange", 20f));
        // Traces a ClipContext from 2 blocks above to 8 blocks below the aim point, colliding with
        // blocks and ignoring fluids, so the board can sit on the ground under the aim.
        HitResult ground = level.m_45547_(new ClipContext(aim.m_82520_(0, 2, 0), aim.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A MISS means nothing was found in that 10-block span, so the raw aim point is used as
        // the board origin.
        Vec3 center = ground.m_6662_() != HitResult.Type.MISS ? ground.m_82450_() : aim;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Only the horizontal part of the look direction orients the board; if it measures below
        // 0.0001 the board faces +Z so right is still defined.
        Vec3 forward = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // right is forward turned a quarter turn in the horizontal plane, (-z, 0, x); worldPos
        // spreads columns along it.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        // Clamped to 2..7 tiles per side, e.g. boardSize 10 gives 7 and 0 gives 2.
        int size = Math.min(MAX_BOARD, Math.max(2, p.getInt("boardSize", 5)));
        double tileSize = p.getFloat("tileSize", 1.4f);

        BlockState lightState = resolveState(p, "lightBlockVisual", "minecraft:quartz_block", Blocks.f_50333_);
        BlockState darkState = resolveState(p, "darkBlockVisual", "minecraft:black_concrete", Blocks.f_50505_);
        BlockState pieceState = resolveState(p, "pieceBlockVisual", "minecraft:iron_block", Blocks.f_50075_);

        List<FallingBlockEntity> boardProps = new ArrayList<>();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                Vec3 pos = worldPos(center, forward, right, row, col, size, tileSize);
                // Cells whose row + col is even get the light block, giving the alternating
                // checker pattern; cell (0,0) is always light.
                BlockState state = ((row + col) % 2 == 0) ? lightState : darkState;
                FallingBlockEntity prop = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), state);
                boardProps.add(prop);
            }
        }

        // Build the back rank (+ optional pawn rank) as vertical columns of props.
        int wanted = Math.max(1, p.getInt("pieceCount", 6));
        // Pieces are limited by the board width and the 8 back-rank files; e.g. size 5 with
        // pieceCount 6 gives count 5, and pieceCount 0 still gives 1.
        int count = Math.min(Math.min(MAX_PIECES, size), wanted);
        // Centers the pieces on the row: size 5 with count 3 gives startCol 1, filling columns
        // 1..3.
        int startCol = Math.max(0, (size - count) / 2);
        // With count 5, rankOffset is (8 - 5) / 2 = 1, so the types taken are KNIGHT, BISHOP,
        // QUEEN, KING, BISHOP.
        int rankOffset = Math.max(0, (BACK_RANK.length - count) / 2); // take the middle slice of the back rank
        List<Piece> pieces = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PieceType type = BACK_RANK[Math.min(BACK_RANK.length - 1, rankOffset + i)];
            int col = startCol + i;
            Vec3 pos = worldPos(center, forward, right, 0, col, size, tileSize);
            pieces.add(new Piece(type, spawnPieceProps(level, pos, pieceHeight(type), pieceState), 0, col));
            // The pawn is added right after its back-rank piece, in the same column on row 1, so
            // the list interleaves back piece and pawn.
            if (p.getBoolean("includePawns", true) && size >= 2) {
                Vec3 pawnPos = worldPos(center, forward, right, 1, col, size, tileSize);
                pieces.add(new Piece(PieceType.PAWN, spawnPieceProps(level, pawnPos, pieceHeight(PieceType.PAWN), pieceState), 1, col));
            }
        }

        // Rounds are clamped to 1..10 and the interval to at least 2 ticks; the first round starts
        // one interval after the cast, with roundIndex 0.
        int rounds = Math.min(MAX_ROUNDS, Math.max(1, p.getInt("moveRounds", 6)));
        int interval = Math.max(2, p.getInt("moveIntervalTicks", 25));
        DelayedTaskScheduler.schedule(
                () -> moveRound(level, caster, p, pieces, boardProps, center, forward, right, size, tileSize, 0, rounds),
                interval);
    }

    /** Evaluate every piece's strategic move, then tween each to its destination. Legal moves are recomputed each
     *  round from the piece's current cell. */
    private void moveRound(ServerLevel level, LivingEntity caster, ParamValues p, List<Piece> pieces,
                           List<FallingBlockEntity> boardProps, Vec3 center, Vec3 forward, Vec3 right,
                           int size, double tileSize, int roundIndex, int totalRounds) {
        // This branch is the only place collapse is scheduled, so the board is cleared after the
        // final round or once the caster fails its m_6084_ check, after holdTicks (at least 1).
        if (!caster.m_6084_() || roundIndex >= totalRounds) {
            int hold = Math.max(1, p.getInt("holdTicks", 30));
            DelayedTaskScheduler.schedule(
                    () -> collapse(level, caster, p, pieces, boardProps, center, size, tileSize), hold);
            return;
        }

        LivingEntity hunt = SpellMakerUtil.findNearestLiving(level, center, p.getFloat("huntRadius", 20f), caster);
        // Without a living entity inside huntRadius of the board center, pieces head for the far
        // edge: (size - 1) * tileSize along forward, e.g. 4 * 1.4 = 5.6 blocks for a 5-tile board.
        Vec3 strategyTarget = hunt != null ? hunt.m_20182_() : center.m_82549_(forward.m_82490_((size - 1) * tileSize));
        // sliderRange is clamped to 1..3 and randomness to 0..1, so a value of 2 behaves as 1.
        int sliderRange = Math.min(MAX_SLIDE, Math.max(1, p.getInt("sliderRange", MAX_SLIDE)));
        float randomness = Math.max(0f, Math.min(1f, p.getFloat("moveRandomness", 0.3f)));

        // Moves are chosen one piece at a time with no occupancy check, so two pieces may end up
        // on the same cell.
        for (Piece piece : pieces) {
            if (!piece.alive) continue;
            int[] move = bestMove(piece.type, piece.row, piece.col, size, sliderRange, center, forward, right,
                    tileSize, strategyTarget, level.f_46441_, randomness);
            if (move == null) continue; // no legal move — piece holds this round
            Vec3 from = worldPos(center, forward, right, piece.row, piece.col, size, tileSize);
            Vec3 to = worldPos(center, forward, right, move[0], move[1], size, tileSize);
            piece.row = move[0];
            piece.col = move[1];
            // Clamped to 1..12 ticks; the slide runs independently of the round interval, which
            // can be shorter.
            int slideTicks = Math.min(MAX_SLIDE_TICKS, Math.max(1, p.getInt("slideTicks", 8)));
            slidePiece(level, caster, p, piece, from, to, 0, slideTicks);
        }

        int interval = Math.max(2, p.getInt("moveIntervalTicks", 25));
        DelayedTaskScheduler.schedule(
                () -> moveRound(level, caster, p, pieces, boardProps, center, forward, right,
                        size, tileSize, roundIndex + 1, totalRounds),
                interval);
    }

    /** Smoothly tween a piece's prop stack along from -> to over slideTicks. On arrival, damage living entities in
     *  a corridor along the move line and burst at the destination if a living entity is near it. */
    private void slidePiece(ServerLevel level, LivingEntity caster, ParamValues p, Piece piece,
                            Vec3 from, Vec3 to, int tick, int totalTicks) {
        if (!caster.m_6084_() || piece.props.isEmpty()) return;
        // The slide runs for tick 0..totalTicks, one call per tick, e.g. 8 slide ticks give 9
        // calls with progress 0, 0.125, ..., 1.0.
        double progress = Math.min(1.0, tick / (double) totalTicks);
        Vec3 pos = from.m_165921_(to, progress);
        if (piece.type == PieceType.KNIGHT) {
            // The arc is 0 at both ends and peaks at 0.6 blocks halfway, so knights land exactly
            // on the tile.
            pos = pos.m_82520_(0, Math.sin(progress * Math.PI) * 0.6, 0); // knights "hop"
        }
        for (int i = 0; i < piece.props.size(); i++) {
            FallingBlockEntity prop = piece.props.get(i);
            // Each prop that passes its m_6084_ check gets the interpolated position, stacked at
            // pos.y + 1 + i, matching spawnPieceProps.
            if (prop.m_6084_()) prop.m_6034_(pos.f_82479_, pos.f_82480_ + 1 + i, pos.f_82481_);
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));
        // Particles are sent only on even ticks, halving the burst count over a slide.
        if (particle != null && tick % 2 == 0) {
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, p, particle);
        }
        // Damage is dealt once, on the final tick, for the whole from-to segment rather than per
        // tick.
        if (tick >= totalTicks) {
            String school = p.getString("school", "irons_spellbooks:evocation");
            float collisionRadius = Math.max(0.1f, p.getFloat("collisionThickness", 1.0f));
            float moveDamage = p.getFloat("moveDamage", 5f);
            // The set keeps an entity from being damaged twice on one move line even if
            // gatherAlongLine returns it more than once.
            Set<LivingEntity> hit = new HashSet<>();
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, collisionRadius)) {
                if (hit.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, moveDamage, school, p);
                }
            }
            float captureRange = p.getFloat("captureRange", 2.2f);
            // The burst only fires when some living entity other than the caster is within
            // captureRange of the destination; then every entity gathered in that radius takes
            // captureDamage, including any already hit on the line.
            if (SpellMakerUtil.findNearestLiving(level, to, captureRange, caster) != null) {
                float captureDamage = p.getFloat("captureDamage", 10f);
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, to, captureRange, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, captureDamage, school, p);
                }
            }
            return;
        }
        // Schedules itself one tick later; the chain ends on the final tick or when the caster
        // check or empty props stop it.
        DelayedTaskScheduler.schedule(
                () -> slidePiece(level, caster, p, piece, from, to, tick + 1, totalTicks), 1);
    }

    /** Board collapses: every tile and piece prop is discarded, then a final area pulse damages around the board
     *  center. */
    private void collapse(ServerLevel level, LivingEntity caster, ParamValues p, List<Piece> pieces,
                          List<FallingBlockEntity> boardProps, Vec3 center, int size, double tileSize) {
        // Props are cleared before the caster check so the board is removed even when the caster
        // is no longer valid.
        for (FallingBlockEntity prop : boardProps) prop.m_146870_();
        for (Piece piece : pieces) {
            for (FallingBlockEntity prop : piece.props) prop.m_146870_();
        }
        if (!caster.m_6084_()) return;

        String school = p.getString("school", "irons_spellbooks:evocation");
        float collapseDamage = p.getFloat("collapseDamage", 6f);
        // Covers roughly the board's extent, e.g. 5 tiles of 1.4 give 5 * 1.4 * 0.6 = 4.2 blocks
        // around the center.
        double radius = size * tileSize * 0.6;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, p, particle);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, collapseDamage, school, p);
        }
    }

    // -------------------- helpers --------------------

    private static final int[][] KNIGHT_OFFSETS = {{1, 2}, {1, -2}, {-1, 2}, {-1, -2}, {2, 1}, {2, -1}, {-2, 1}, {-2, -1}};
    /**
     * Row and column deltas shared by bishops, rooks, queens and kings; bestMove scales them by
     * the step count for sliders.
     */
    private static final int[][] DIAGONAL_OFFSETS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] ORTHOGONAL_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] ALL_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /** Pick a legal destination score-minimized toward the target (pawn = one step forward or forward-diagonal,
     *  king/knight = one step, sliders = 1..sliderRange), or uniformly at random with probability
     *  {@code randomness}. Destinations must be in-bounds. Returns {row, col} or null if there is no legal move. */
    private static int[] bestMove(PieceType type, int row, int col, int size, int sliderRange, Vec3 center,
                                  Vec3 forward, Vec3 right, double tileSize, Vec3 strategyTarget,
                                  RandomSource random, float randomness) {
        int[][] directions;
        int maxSteps;
        switch (type) {
            case BISHOP -> { directions = DIAGONAL_OFFSETS; maxSteps = sliderRange; }
            case ROOK -> { directions = ORTHOGONAL_OFFSETS; maxSteps = sliderRange; }
            case QUEEN -> { directions = ALL_OFFSETS; maxSteps = sliderRange; }
            case KING -> { directions = ALL_OFFSETS; maxSteps = 1; }
            // Pawns only move toward higher rows, away from the caster, so a pawn on the last row
            // has no candidates and holds.
            case PAWN -> { directions = new int[][]{{1, 0}, {1, 1}, {1, -1}}; maxSteps = 1; }
            default -> { directions = KNIGHT_OFFSETS; maxSteps = 1; }
        }

        // Enumerate candidate squares along each direction up to maxSteps, stopping at the board edge.
        List<int[]> candidates = new ArrayList<>();
        for (int[] dir : directions) {
            int steps = (type == PieceType.PAWN) ? 1 : maxSteps;
            for (int s = 1; s <= steps; s++) {
                int r = row + dir[0] * s;
                int c = col + dir[1] * s;
                // A slider stops at the first off-board step in a direction; other pieces never
                // block a line.
                if (r < 0 || r >= size || c < 0 || c >= size) break; // can't slide past the edge
                candidates.add(new int[]{r, c});
            }
        }
        if (candidates.isEmpty()) return null;

        // randomness chance → pure random legal move, no strategy pass.
        if (random.m_188501_() < randomness) {
            return candidates.get(random.m_188503_(candidates.size()));
        }

        double bestScore = Double.MAX_VALUE;
        int[] best = null;
        // Noise spans plus or minus half the scale, e.g. tileSize 1.4 and randomness 0.3 give 1.96
        // * 6 * 0.3 = 3.528, about ±1.76 added to each score.
        double noiseScale = tileSize * tileSize * 6.0 * randomness; // small strategy noise when randomness > 0
        for (int[] move : candidates) {
            Vec3 pos = worldPos(center, forward, right, move[0], move[1], size, tileSize);
            double score = pos.m_82557_(strategyTarget) + (random.m_188500_() - 0.5) * noiseScale;
            // Strict less-than keeps the earlier candidate on an exact tie; the lowest score is
            // the cell whose world position scores nearest the target.
            if (score < bestScore) { bestScore = score; best = move; }
        }
        return best;
    }

    /**
     * Stack heights: pawn 1 block, knight, bishop and rook 2, queen and king 3.
     */
    private static int pieceHeight(PieceType type) {
        return switch (type) {
            case PAWN -> 1;
            case KNIGHT, BISHOP, ROOK -> 2;
            case QUEEN, KING -> 3;
        };
    }

    private static List<FallingBlockEntity> spawnPieceProps(ServerLevel level, Vec3 pos, int height, BlockState state) {
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int h = 0; h < height; h++) {
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 1 + h, pos.f_82481_), state));
        }
        return props;
    }

    /** Tile world position: rows run along the forward vector starting at the aim point (row 0, nearest the
     *  caster), columns fan out along the right vector, centered on the aim point. */
    private static Vec3 worldPos(Vec3 center, Vec3 forward, Vec3 right, int row, int col, int size, double tileSize) {
        // Columns are centered on the aim point, e.g. size 5 and tileSize 1.4 put col 0 at -2.8
        // and col 4 at +2.8; rows start at the aim point and extend only forward.
        double colOffset = (col - (size - 1) / 2.0) * tileSize;
        return center.m_82549_(forward.m_82490_(row * tileSize)).m_82549_(right.m_82490_(colOffset));
    }

    private static BlockState resolveState(ParamValues p, String key, String fallbackId, Block fallbackBlock) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(p.getResourceLocation(key, fallbackId)));
        // When the configured item yields Blocks.f_50016_, the hardcoded block passed in is used
        // instead.
        if (block == Blocks.f_50016_) block = fallbackBlock;
        return block.m_49966_();
    }

}
