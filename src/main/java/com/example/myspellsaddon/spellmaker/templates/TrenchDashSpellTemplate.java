/*
 * Runs a stepped horizontal dash that moves the caster in equal slices, damages living entities
 * along each slice and raises short-lived walls on both sides of where each slice ends. cast
 * clamps the step settings and starts dashStep, which reschedules itself through
 * DelayedTaskScheduler until the step count is reached. All steps share one hit set, so an entity
 * is damaged at most once per cast, and one TemporaryBlocks tracker, which lets a dead caster
 * clear every wall still standing. Each step's walls are reverted on their own timer after
 * wallLingerTicks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps no per-cast state in fields; the hit set and block tracker are passed down through every
 * dashStep call.
 */
public class TrenchDashSpellTemplate implements SpellMakerTemplate {

    // Upper bound for the dashSteps parameter.
    private static final int MAX_DASH_STEPS = 20;
    // Minimum lateral clearance between a wall column and the dash lane.
    private static final double DASH_LANE_HALF_WIDTH = 0.4;

    @Override
    public String id() {
        return "trench_dash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Trench Dash";
    }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared spell
        // parameters are appended to it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("wallBlockVisual", "minecraft:andesite", "Corridor Wall Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Dash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("dashDistance", 8F, "Total Dash Distance"),
                ParamDef.intParam("dashSteps", 8, "Steps the Dash Is Broken Into (capped at 20)"),
                ParamDef.intParam("stepIntervalTicks", 2, "Ticks Between Each Dash Step"),
                ParamDef.floatParam("collisionThickness", 1.0F, "Dash Hit Width / Corridor Wall Offset"),
                ParamDef.intParam("wallHeight", 2, "Corridor Wall Height"),
                ParamDef.intParam("wallLingerTicks", 20, "How Long Each Trailing Wall Segment Lasts"),
                ParamDef.floatParam("damagePerStep", 4F, "Damage to Anything the Dash Passes Through")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Drops the vertical component so the dash stays level whatever the caster's pitch.
        Vec3 dir = new Vec3(caster.m_20154_().f_82479_, 0D, caster.m_20154_().f_82481_);
        // A nearly zero flattened vector cannot be normalized, so the dash falls back to +Z.
        if (dir.m_82556_() < 1.0E-4) {
            dir = new Vec3(0D, 0D, 1D);
        }
        // Unit length makes stepDistance below a distance in blocks.
        dir = dir.m_82541_();

        // Clamped to 1..20, so 0 becomes 1 and 50 becomes 20.
        int stepCount = Math.min(MAX_DASH_STEPS, Math.max(1, values.getInt("dashSteps", 8)));
        int tickDelay = Math.max(1, values.getInt("stepIntervalTicks", 2));
        // Step 0 gets a fresh hit set and block tracker that every later step reuses.
        dashStep(level, caster, values, dir, 0, stepCount, tickDelay, new HashSet<>(), new TemporaryBlocks(level));
    }

    private void dashStep(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 dir,
                          int step, int totalSteps, int tickDelay,
                          Set<LivingEntity> alreadyHit, TemporaryBlocks temporaryBlocks) {
        // A dead caster ends the dash and removes every wall placed so far.
        if (!caster.m_6084_()) {
            temporaryBlocks.revertAll();
            return;
        }
        // The last step schedules nothing further, which ends the chain.
        if (step >= totalSteps) {
            return;
        }

        // Each slice is the total divided evenly, e.g. 8 blocks over 8 steps moves 1 block per
        // step.
        float stepDistance = values.getFloat("dashDistance", 8F) / totalSteps;
        Vec3 from = caster.m_20182_();
        Vec3 to = from.m_82549_(dir.m_82490_(stepDistance));

        // Walls stop the dash short instead of clipping through them.
        HitResult wallHit = level.m_45547_(new ClipContext(
                from.m_82520_(0D, 1D, 0D), to.m_82520_(0D, 1D, 0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (wallHit.m_6662_() != HitResult.Type.MISS) {
            // On a hit the end point drops back to foot height and is pulled 0.3 blocks back along
            // the dash, so the caster stops just before the wall.
            to = wallHit.m_82450_().m_82492_(0D, 1D, 0D).m_82546_(dir.m_82490_(0.3));
        }

        // Damage is checked afterwards along the from-to segment actually travelled, which may be
        // shorter than stepDistance.
        caster.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);

        // The same value sets both the hit width and how far out the walls start.
        float hitRadius = Math.max(0.1F, values.getFloat("collisionThickness", 1.0F));
        float damage = values.getFloat("damagePerStep", 4F);
        String school = values.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity hostile : SpellMakerUtil.gatherAlongLine(level, from, to, caster, hitRadius)) {
            // add returns false for an entity already hit, so it takes damage only on the first
            // step that reaches it.
            if (alreadyHit.add(hostile)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hostile, damage, school, values);
            }
        }

        // Horizontal vector at a right angle to the dash, used to offset the walls sideways.
        Vec3 side = new Vec3(-dir.f_82481_, 0D, dir.f_82479_);
        int wallHeight = Math.max(1, values.getInt("wallHeight", 2));
        int wallLingerTicks = Math.max(1, values.getInt("wallLingerTicks", 20));
        BlockState wallState = resolveState(values);
        List<BlockPos> placed = new ArrayList<>();
        // sign is -1 then +1, giving one wall column on each side.
        for (int sign = -1; sign <= 1; sign += 2) {
            // Start at the wall line (collisionThickness out from the dash) and step outward
            // in half blocks until the column is clear of the dash lane.
            BlockPos base = null;
            // Tries offsets of hitRadius, hitRadius + 0.5 and hitRadius + 1.0 blocks before giving
            // up.
            for (int push = 0; push <= 2; push++) {
                BlockPos candidate = temporaryBlocks.snapToGround(
                        to.m_82549_(side.m_82490_(sign * (hitRadius + push * 0.5))), 2, 8);
                if (clearOfDashLane(candidate, to, dir)) {
                    base = candidate;
                    break;
                }
            }
            // That side gets no wall for this step when no candidate clears the lane.
            if (base == null) continue;

            for (int segment = 0; segment < wallHeight; segment++) {
                BlockPos wallPos = base.m_6630_(segment);
                // Only blocks the tracker reports as placed are recorded, so the revert below
                // touches only this step's blocks.
                if (temporaryBlocks.place(wallPos, wallState)) {
                    placed.add(wallPos);
                }
            }
        }
        // placed is a new list on every step, so each step's walls expire separately after
        // wallLingerTicks.
        DelayedTaskScheduler.schedule(() -> temporaryBlocks.revert(placed), wallLingerTicks);

        // Schedules the next step; with the defaults the dash runs 8 steps 2 ticks apart.
        DelayedTaskScheduler.schedule(
                () -> dashStep(level, caster, values, dir, step + 1, totalSteps, tickDelay, alreadyHit, temporaryBlocks),
                tickDelay);
    }

    // True when the block column lies wholly behind the step's end point or far enough to the
    // side of the dash line.
    private static boolean clearOfDashLane(BlockPos pos, Vec3 to, Vec3 dir) {
        // Block center relative to the step's end point on the horizontal plane.
        double centerX = pos.m_123341_() + 0.5 - to.f_82479_;
        double centerZ = pos.m_123343_() + 0.5 - to.f_82481_;
        // Projection of the block's horizontal half-extents (0.5 each, from the center) onto
        // the dash direction.
        double forwardReach = 0.5 * (Math.abs(dir.f_82479_) + Math.abs(dir.f_82481_));
        // Tests whether the block's farthest forward point is still more than 0.4 behind the end
        // point; for dir (0,0,1) reach is 0.5, and a center 1.0 behind gives -0.5, which passes.
        if (centerX * dir.f_82479_ + centerZ * dir.f_82481_ + forwardReach < -DASH_LANE_HALF_WIDTH) {
            return true; // wholly behind the end point
        }
        // The perpendicular (-dz, dx) has the same |x|+|z| as dir, so forwardReach is also the
        // block's half-width across the lane; for dir (0,0,1), a center 0.8 to the side gives 0.3
        // and fails, while 1.8 gives 1.3 and passes.
        return Math.abs(centerX * -dir.f_82481_ + centerZ * dir.f_82479_) - forwardReach >= DASH_LANE_HALF_WIDTH;
    }

    // Items without a block resolve to air; those fall back to andesite.
    private static BlockState resolveState(ParamValues values) {
        // The chosen item is turned into its block, and that block's default state is used for
        // every wall.
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(values.getResourceLocation("wallBlockVisual", "minecraft:andesite")));
        return (block == Blocks.f_50016_ ? Blocks.f_50334_ : block).m_49966_();
    }
}
