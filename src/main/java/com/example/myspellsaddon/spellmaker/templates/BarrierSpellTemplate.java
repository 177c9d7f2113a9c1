/*
 * Builds a temporary wall of blocks centered a set distance in front of the caster and clears it
 * after a delay. cast resolves the wall block from an item parameter and spreads columns along the
 * horizontal axis perpendicular to the look. It fills only air blocks and records each position it
 * placed. One delayed task then restores air at those positions, but only where the wall block is
 * still present.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Places a temporary wall of blocks in front of the caster for a duration, then removes it. */
public class BarrierSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "barrier"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Barrier"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockItem", "minecraft:glass", "Wall Block (item form)"),
                ParamDef.floatParam("wallDistance", 3.0f, "Distance In Front Of Caster"),
                ParamDef.intParam("width", 5, "Width (blocks)"),
                ParamDef.intParam("height", 3, "Height (blocks)"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell is configured it replaces the wall entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float distance = v.getFloat("wallDistance", 3.0f);
        // Width, height and duration are clamped to at least 1, so a zero or negative setting
        // still builds a one-block wall that lasts one tick.
        int width = Math.max(1, v.getInt("width", 5));
        int height = Math.max(1, v.getInt("height", 3));
        int durationTicks = Math.max(1, v.getInt("durationTicks", 200));

        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(v.getResourceLocation("blockItem", "minecraft:glass")));
        // An item with no block form resolves to air, so a fixed fallback block is used in its
        // place.
        Block wallBlock = block == Blocks.f_50016_ ? Blocks.f_50058_ : block;
        BlockState state = wallBlock.m_49966_();

        Vec3 look = caster.m_20154_();
        // The center is measured from the entity position plus the full 3D look, so looking down
        // lowers the wall's base row.
        Vec3 center = caster.m_20182_().m_82549_(look.m_82490_(distance));
        // Horizontal axis perpendicular to the look direction, used to spread the wall width-wise.
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();

        List<BlockPos> placed = new ArrayList<>();
        // Offsets run from -half to +half: width 5 gives -2 to 2, and width 4 gives -1.5, -0.5,
        // 0.5 and 1.5 before flooring.
        double half = (width - 1) / 2.0;
        for (int w = 0; w < width; w++) {
            Vec3 col = center.m_82549_(right.m_82490_(w - half));
            for (int h = 0; h < height; h++) {
                BlockPos pos = new BlockPos(Mth.m_14107_(col.f_82479_),
                        Mth.m_14107_(col.f_82480_) + h, Mth.m_14107_(col.f_82481_));
                // Only fill air; leave existing blocks untouched.
                if (level.m_8055_(pos).m_60795_()) {
                    // Flag 3 updates neighbors and sends the change to clients.
                    level.m_7731_(pos, state, 3);
                    placed.add(pos);
                }
            }
        }
        // Nothing placed means nothing to undo, so no cleanup task is scheduled.
        if (placed.isEmpty()) return;
        DelayedTaskScheduler.schedule(() -> {
            for (BlockPos pos : placed) {
                // Only clear back to air if it's still the wall block.
                if (level.m_8055_(pos).m_60713_(wallBlock)) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }, durationTicks);
    }
}
