/*
 * Raises several pillars at random points around a target, each built from frozen falling-block
 * props that grow, hold and then shrink over scheduled ticks. cast picks the cluster centre and
 * the block state, then for each pillar finds a ground height and hands off to spawnPillar, which
 * starts tick at elapsed zero. tick works out the wanted column height from elapsed, adds or
 * discards props at the top to match, checks for impale hits when the column grows, and
 * reschedules itself one tick later until the retract window ends. Each pillar has its own column
 * list, carried forward by the rescheduled lambdas.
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
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// A cluster of pillars erupts around a target. Each pillar impales whatever stands in it while rising, holds, then retracts back into the ground.
public class SpikePillarsSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "spike_pillars";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Spike Pillars";
    }

    /**
     * Template parameters come first, followed by the shared list from
     * SpellMakerUtil.spellOnlyParams.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:stripped_oak_log", "Pillar Block Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:physical", "School"),
                ParamDef.intParam("pillarCount", 5, "Number of Pillars"),
                ParamDef.floatParam("spreadRadius", 3.0f, "Spread Radius Around Target"),
                ParamDef.floatParam("targetDistance", 6.0f, "Max Cast Distance"),
                ParamDef.floatParam("maxHeight", 3.5f, "Full Erupted Height"),
                ParamDef.intParam("riseTicks", 4, "Rise Duration (ticks) - fast = spike, slow = pillar"),
                ParamDef.intParam("holdTicks", 10, "Hold at Full Height (ticks)"),
                ParamDef.intParam("retractTicks", 8, "Retract Duration (ticks)"),
                ParamDef.floatParam("impaleDamage", 7.0f, "Damage on Rise (impale hit)"),
                ParamDef.floatParam("pillarRadius", 0.6f, "Pillar Hitbox Radius"),
                ParamDef.boolParam("launchOnImpale", true, "Launch Entities Upward on Impale"),
                ParamDef.floatParam("launchStrength", 0.4f, "Upward Launch Strength"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // If a bound spell override takes the cast, nothing else runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Clamped to at least one, so a zero or negative setting still raises a single pillar.
        int pillarCount = Math.max(1, params.getInt("pillarCount", 5));
        float spreadRadius = params.getFloat("spreadRadius", 3.0f);
        float targetDistance = params.getFloat("targetDistance", 6.0f);
        // Centre the cluster on the nearest living entity in range, otherwise on a point ahead of the caster.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), targetDistance, caster);
        Vec3 origin = target != null ? target.m_20182_() : DrawnSpellUtil.enemyFeetPoint(level, caster, targetDistance);

        ResourceLocation blockRl = params.getResourceLocation("blockVisual", "minecraft:stripped_oak_log");
        // The chosen item is converted to its block, and a result equal to the compared block is
        // swapped for a fixed fallback block, so the props always get a state to display.
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(blockRl));
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50010_;
        }
        BlockState state = block.m_49966_();

        for (int i = 0; i < pillarCount; i++) {
            // A random angle in [0, 2π) and a random distance in [0, spreadRadius) place each
            // pillar independently in a disc around origin; for example, angle π/2 and dist 2 give
            // px = origin x and pz = origin z + 2.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = level.f_46441_.m_188500_() * spreadRadius;
            double px = origin.f_82479_ + Math.cos(angle) * dist;
            double pz = origin.f_82481_ + Math.sin(angle) * dist;
            // The downward search starts at the origin's height, not at a height tied to the
            // pillar's own point.
            double groundY = findGroundY(level, px, origin.f_82480_, pz);
            spawnPillar(level, caster, params, state, px, groundY, pz);
        }
    }

    private void spawnPillar(ServerLevel level, LivingEntity caster, ParamValues params,
                             BlockState state, double px, double groundY, double pz) {
        // Rise and retract are clamped to at least one tick, which keeps the divisions in tick
        // from dividing by zero; hold may be zero, which skips the hold phase.
        int riseTicks = Math.max(1, params.getInt("riseTicks", 4));
        int holdTicks = Math.max(0, params.getInt("holdTicks", 10));
        int retractTicks = Math.max(1, params.getInt("retractTicks", 8));
        Vec3 base = new Vec3(px, groundY, pz);

        // This list belongs to this pillar only, with index 0 at the bottom and the last entry at
        // the top, so both growing and shrinking happen at the top.
        List<FallingBlockEntity> column = new ArrayList<>();
        // The pillar advances one tick at a time: rise, hold at full height, then retract.
        tick(level, caster, params, state, column, base, riseTicks, holdTicks, retractTicks, 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, BlockState state,
                      List<FallingBlockEntity> column, Vec3 base, int riseTicks, int holdTicks, int retractTicks, int elapsed) {
        // Rounded to whole blocks and at least one; the default 3.5 rounds to 4.
        int maxHeight = Math.max(1, Math.round(params.getFloat("maxHeight", 3.5f)));
        int targetHeight;
        boolean justExtended = false;
        // Height grows linearly with integer division: with maxHeight 4 and riseTicks 4, elapsed 0
        // to 3 gives 1, 2, 3, 4. With riseTicks 8, several ticks repeat a height, so justExtended
        // is set only on ticks that add a block.
        if (elapsed < riseTicks) {
            targetHeight = Math.max(1, (maxHeight * (elapsed + 1)) / riseTicks);
            if (targetHeight > column.size()) {
                justExtended = true;
            }
        } else if (elapsed < riseTicks + holdTicks) {
            targetHeight = maxHeight;
            // On the first hold tick justExtended is set again, so the full-height column gets one
            // more impale check even though the last rise tick already reached maxHeight.
            justExtended = elapsed == riseTicks;
        } else if (elapsed < riseTicks + holdTicks + retractTicks) {
            // retractStep counts from 1, so heights fall right away; with maxHeight 4 and
            // retractTicks 8, steps 1 to 8 give 4, 3, 3, 2, 2, 1, 1, 0.
            int retractStep = elapsed - (riseTicks + holdTicks) + 1;
            targetHeight = Math.max(0, maxHeight - (maxHeight * retractStep) / retractTicks);
        } else {
            // After the retract window, any props still standing are discarded and no further tick
            // is scheduled, which ends this pillar's chain.
            for (FallingBlockEntity piece : column) {
                piece.m_146870_();
            }
            return;
        }

        while (column.size() < targetHeight) {
            // Each new prop goes at the base height plus the current count, so it sits directly on
            // the block below it.
            BlockPos top = BlockPos.m_274561_(base.f_82479_, base.f_82480_ + column.size(), base.f_82481_);
            column.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, top, state));
        }
        while (column.size() > targetHeight) {
            // Removing from the end keeps the list ordered bottom to top, so the pillar sinks from
            // the top down.
            FallingBlockEntity removed = column.remove(column.size() - 1);
            removed.m_146870_();
        }

        // The impale check runs after the new props exist, using the new height for its hit box.
        if (justExtended) {
            checkImpale(level, caster, params, base, column.size());
        }
        // All pillar state travels through this lambda with elapsed + 1, and none of it is stored
        // on the template instance.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, state, column, base, riseTicks, holdTicks, retractTicks, elapsed + 1), 1);
    }

    /**
     * Hits each living entity, other than the caster, that passes the filter and intersects a
     * square column reaching pillarRadius out from the base and currentHeight up; radius 0.6 and
     * height 2 give a 1.2 by 1.2 footprint two blocks tall. An entity still inside on a later
     * growth tick is hit again.
     */
    private void checkImpale(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 base, int currentHeight) {
        if (currentHeight <= 0) return;
        float damage = params.getFloat("impaleDamage", 7.0f);
        float pillarRadius = params.getFloat("pillarRadius", 0.6f);
        boolean shouldLaunch = params.getBoolean("launchOnImpale", true);
        float launchStrength = params.getFloat("launchStrength", 0.4f);
        String school = params.getString("school", "irons_spellbooks:physical");

        AABB box = new AABB(base.f_82479_ - pillarRadius, base.f_82480_, base.f_82481_ - pillarRadius,
                base.f_82479_ + pillarRadius, base.f_82480_ + currentHeight, base.f_82481_ + pillarRadius);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, box, e -> e != caster && e.m_6084_())) {
            SpellMakerUtil.applyDamage(level, caster, caster, living, damage, school, params);
            if (shouldLaunch) {
                // Adds launchStrength to the entity's current vertical velocity and keeps its
                // horizontal motion, then sets the flag that follows.
                living.m_20256_(living.m_20184_().m_82520_(0, launchStrength, 0));
                living.f_19864_ = true;
            }
        }
    }

    /**
     * Steps down from the block that contains fromY, at most ten blocks, and returns one above the
     * first position whose state fails m_60795_, which is that block's top face. From y 64.3 with
     * such a block at 62, it returns 63.0; if none is found, fromY comes back unchanged.
     */
    private static double findGroundY(ServerLevel level, double x, double fromY, double z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(Mth.m_14107_(x), Mth.m_14107_(fromY), Mth.m_14107_(z));
        for (int i = 0; i < 10; i++) {
            if (!level.m_8055_(cursor).m_60795_()) {
                return cursor.m_123342_() + 1.0;
            }
            cursor.m_122184_(0, -1, 0);
        }
        return fromY;
    }
}
