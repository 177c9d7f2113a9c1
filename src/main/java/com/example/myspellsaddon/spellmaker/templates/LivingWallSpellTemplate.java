/*
 * Builds a wall of frozen falling-block props ahead of the caster and pushes it forward in a chain
 * of delayed steps. cast finds a flat forward axis and its sideways axis, snaps a start point to
 * the ground, spawns (2*half+1)*rows props, then calls lurch with index 0. Each lurch moves the
 * center forward by a random amount, re-places the props on the ground-snapped grid and damages
 * entities along the width. It then schedules the next lurch after a random pause. One HashSet
 * passed through every call keeps each target to a single hit per cast.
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
import net.minecraft.server.level.ServerLevel;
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
 * Living Wall - raises a wall of frozen falling-block props ahead of the
 * caster that lurches forward in random steps, damaging each living entity
 * it touches at most once per cast. The wall is removed shortly after the
 * last lurch or when the caster dies.
 */
public class LivingWallSpellTemplate implements SpellMakerTemplate {

    /** Cap for the wall's half-width. */
    private static final int MAX_WIDTH = 6;
    /** Cap for the number of lurches. */
    private static final int MAX_LURCHES = 15;

    @Override public String id() { return "living_wall"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Living Wall"; }

    @Override
    public List<ParamDef> params() {
        // The list is a mutable ArrayList because List.of is immutable and addAll appends the
        // shared spell-only params after it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mud_bricks", "Wall Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Lurch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startDistance", 2.5f, "Distance Ahead the Wall Starts"),
                ParamDef.intParam("wallWidthHalf", 2, "Wall Half-Width (capped at 6)"),
                ParamDef.intParam("wallHeight", 2, "Wall Height"),
                ParamDef.intParam("lurchCount", 8, "Number of Lurches (capped at 15)"),
                ParamDef.floatParam("minLurchDistance", 0.5f, "Min Distance Per Lurch"),
                ParamDef.floatParam("maxLurchDistance", 2.0f, "Max Distance Per Lurch"),
                ParamDef.intParam("pauseTicksMin", 5, "Min Pause Between Lurches"),
                ParamDef.intParam("pauseTicksMax", 15, "Max Pause Between Lurches"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Wall Contact Thickness"),
                ParamDef.floatParam("damage", 5f, "Crush Damage Per Lurch"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // --- Direction basis ---------------------------------------------
        Vec3 look = caster.m_20154_();
        // The vertical part is dropped so the wall advances over the horizontal plane whatever the
        // caster's pitch.
        Vec3 fwd = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves a flat vector too short to normalize, so +Z is
        // used instead; look (0.001, -1, 0.001) gives a squared length of 2e-6, under 1e-4, and
        // becomes (0, 0, 1).
        fwd = fwd.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : fwd.m_82541_();
        // Rotates fwd a quarter turn about the vertical axis and keeps unit length: fwd (0, 0, 1)
        // gives right (-1, 0, 0).
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);

        Vec3 center = groundSnap(level, caster, caster.m_20182_().m_82549_(fwd.m_82490_(
                p.getFloat("startDistance", 2.5f))));

        // --- Slab: one frozen falling-block prop per column and row,
        // columns across the width, rows stacked upward from the ground.
        BlockState state = resolveState(p);
        // Clamps half to 0..6, so the wall spans 1 to 13 columns; half 0 gives a single column.
        int half = Math.min(MAX_WIDTH, Math.max(0, p.getInt("wallWidthHalf", 2)));
        int rows = Math.max(1, p.getInt("wallHeight", 2));
        List<FallingBlockEntity> anchors = new ArrayList<>();
        // Props are added column by column, rows innermost; lurch depends on this order, so the
        // prop for (col, row) sits at index (col+half)*rows + row, e.g. 10 props for half 2 and 2
        // rows.
        for (int col = -half; col <= half; col++) {
            // Each column is snapped on its own, so the wall follows uneven ground.
            Vec3 spot = groundSnap(level, caster, center.m_82549_(right.m_82490_(col)));
            for (int row = 0; row < rows; row++) {
                anchors.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(spot.f_82479_, spot.f_82480_ + row, spot.f_82481_), state));
            }
        }

        // The lurch count is clamped to 1..15, and the empty set starts the per-cast hit record.
        lurch(level, caster, p, anchors, center, fwd, right, half, rows,
                0, Math.min(MAX_LURCHES, Math.max(1, p.getInt("lurchCount", 8))),
                new HashSet<>());
    }

    private void lurch(ServerLevel level, LivingEntity caster, ParamValues p,
                       List<FallingBlockEntity> anchors, Vec3 center, Vec3 fwd,
                       Vec3 right, int half, int rows, int index, int total,
                       Set<LivingEntity> squashed) {
        // Ends the chain after the last lurch or as soon as the caster is not alive; the props are
        // removed 30 ticks later.
        if (!caster.m_6084_() || index >= total) {
            // Remove the wall blocks shortly after the final lurch.
            DelayedTaskScheduler.schedule(() -> anchors.forEach(Entity::m_146870_), 30);
            return;
        }

        float minDist = p.getFloat("minLurchDistance", 0.5f);
        // maxDist is raised to minDist when smaller, so the random span is never negative.
        float maxDist = Math.max(minDist, p.getFloat("maxLurchDistance", 2.0f));
        // Picks a distance from min up to max; with 0.5 and 2.0 and a random fraction of 0.4, dist
        // is 0.5 + 0.4*1.5 = 1.1.
        double dist = minDist + level.f_46441_.m_188500_() * (maxDist - minDist);
        // Movement adds up, because newCenter becomes the center passed to the next lurch.
        Vec3 newCenter = center.m_82549_(fwd.m_82490_(dist));

        int ai = 0;
        for (int col = -half; col <= half; col++) {
            Vec3 spot = groundSnap(level, caster, newCenter.m_82549_(right.m_82490_(col)));
            for (int row = 0; row < rows; row++) {
                // Props that are gone are skipped, but ai still advances so every remaining prop
                // keeps its grid slot.
                if (ai < anchors.size() && anchors.get(ai).m_6084_())
                    anchors.get(ai).m_6034_(spot.f_82479_, spot.f_82480_ + row, spot.f_82481_);
                ai++;
            }
        }

        // Damage everything along the wall's width; each target is hit at
        // most once per cast.
        float thick = Math.max(0.1f, p.getFloat("collisionThickness", 1.2f));
        // A target takes this damage only on its first contact, because of the squashed check
        // below.
        float dmg = p.getFloat("damage", 5f);
        String school = p.getString("school", "irons_spellbooks:nature");
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level,
                newCenter.m_82546_(right.m_82490_(half)),
                newCenter.m_82549_(right.m_82490_(half)), caster, thick)) {
            // Set.add returns false for a target already hit this cast, which skips the damage.
            if (squashed.add(t))
                SpellMakerUtil.applyDamage(level, caster, caster, t, dmg, school, p);
        }

        int pauseMin = Math.max(1, p.getInt("pauseTicksMin", 5));
        int pauseMax = Math.max(pauseMin, p.getInt("pauseTicksMax", 15));
        // Random pause from pauseMin to pauseMax inclusive; with 5 and 15 this is 5 plus 0..10.
        int pause = pauseMin + level.f_46441_.m_188503_(pauseMax - pauseMin + 1);
        // Each step schedules the next one rather than calling it directly, so the lurches are
        // spread over ticks.
        DelayedTaskScheduler.schedule(() -> lurch(level, caster, p, anchors,
                newCenter, fwd, right, half, rows, index + 1, total, squashed), pause);
    }

    /**
     * Returns the first collider surface hit on a ray from 2 blocks above base to 8 below,
     * ignoring fluids, or base itself on a miss.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 base) {
        // Snap to the surface by clipping from 2 blocks above down to 8
        // blocks below; keep the point as is if nothing is hit.
        HitResult hit = level.m_45547_(new ClipContext(
                base.m_82520_(0, 2.0, 0), base.m_82520_(0, -8.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : base;
    }

    private static BlockState resolveState(ParamValues p) {
        Block b = Block.m_49814_(SpellMakerUtil.resolveItem(
                p.getResourceLocation("blockVisual", "minecraft:mud_bricks")));
        // When the chosen item yields air, a fixed fallback block is used, so the props never hold
        // the air state.
        if (b == Blocks.f_50016_ /* air */) b = Blocks.f_220844_;
        return b.m_49966_();
    }
}
