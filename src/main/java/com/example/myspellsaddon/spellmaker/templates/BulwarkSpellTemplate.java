/*
 * Implements a defense spell that raises a temporary wall of frozen falling-block props across the
 * caster's facing direction. `cast` clamps length and height to their caps and resolves the wall
 * block from an item parameter. It builds a horizontal forward vector and an axis perpendicular to
 * it. For each column it finds the ground with a block-collider ray clip and stacks props from
 * there. All props are collected into one list, and a single scheduled task discards them after
 * `durationTicks`.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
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

public class BulwarkSpellTemplate implements SpellMakerTemplate {

    /**
     * Applied as caps in `cast` and quoted in the parameter labels so the menu shows them.
     */
    private static final int MAX_LENGTH = 9;
    private static final int MAX_HEIGHT = 6;

    @Override public String id() { return "bulwark"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Bulwark"; }

    @Override
    public List<ParamDef> params() {
        // Kept changeable because the spell-only parameters are appended after it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:stone", "Wall Block Visual"),
                ParamDef.floatParam("distance", 2.5f, "Distance in Front of Caster"),
                ParamDef.intParam("wallLength", 5, "Wall Width in Blocks (capped at " + MAX_LENGTH + ")"),
                ParamDef.intParam("wallHeight", 3, "Wall Height in Blocks (capped at " + MAX_HEIGHT + ")"),
                ParamDef.intParam("durationTicks", 200, "How Long the Wall Stands (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // Clamped to 1..`MAX_LENGTH`, so 20 becomes 9 and 0 becomes 1; height is treated the same
        // with `MAX_HEIGHT`.
        int length = Math.min(MAX_LENGTH, Math.max(1, v.getInt("wallLength", 5)));
        int height = Math.min(MAX_HEIGHT, Math.max(1, v.getInt("wallHeight", 3)));
        // Not clamped, unlike length and height.
        float distance = v.getFloat("distance", 2.5f);

        // Resolve the block — items that aren't blocks fall back to stone.
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:stone"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50069_;
        BlockState wallBlock = block.m_49966_();

        // Wall axis: perpendicular to facing, in the horizontal plane.
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the horizontal part of the look vector is under the 1e-4 threshold, as when looking
        // straight up or down, forward falls back to (0,0,1).
        Vec3 forward = flat.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 across = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        Vec3 wallCenter = caster.m_20182_().m_82549_(forward.m_82490_(distance));
        List<FallingBlockEntity> spawned = new ArrayList<>();
        // Integer division makes the loop cover 2 × half + 1 columns, so even lengths gain a
        // column: 4 gives half 2 and five columns, while 9 gives nine.
        int half = length / 2;
        for (int i = -half; i <= half; i++) {
            // Columns are one unit apart along the across axis, centered on `wallCenter`.
            Vec3 column = wallCenter.m_82549_(across.m_82490_(i));
            // Find the ground at this column so the wall sits on it.
            HitResult ground = level.m_45547_(new ClipContext(
                    column.m_82520_(0, 2, 0), column.m_82520_(0, -5, 0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            // The ray runs from 2 above the column to 5 below; on a miss the wall starts at the
            // column's own Y.
            double groundY = ground.m_6662_() != HitResult.Type.MISS
                    ? ground.m_82450_().f_82480_ : column.f_82480_;
            for (int h = 0; h < height; h++) {
                // Layer h is placed h blocks above the ground height found for that column.
                BlockPos stack = BlockPos.m_274561_(column.f_82479_, groundY + h, column.f_82481_);
                spawned.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, stack, wallBlock));
            }
        }

        int durationTicks = Math.max(1, v.getInt("durationTicks", 200));
        // The lambda holds the `spawned` list, so every prop from this cast is removed in one
        // pass.
        DelayedTaskScheduler.schedule(() -> spawned.forEach(Entity::m_146870_), durationTicks);
    }
}
