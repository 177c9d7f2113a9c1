/*
 * Lets the caster trace a path across the ground over several ticks, then raises a temporary wall
 * along it. cast spawns a brush prop at the first ground point, seeds an insertion-ordered set of
 * ground cells, and starts drawTick. drawTick reschedules itself every tick through
 * DelayedTaskScheduler, carrying the same cell set, the previous look point and the elapsed count.
 * When drawing ends or the set reaches maxLength, drawTick passes a list copy of the cells to
 * raise. raise schedules one wall layer per interval and a single revertAll on their shared
 * TemporaryBlocks, which runs after all layers plus the wall lifetime.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Drawn</b> template: draw a path with the cursor along the ground; after drawing, a row of
 * walls rises along the ground, and everything is restored after a certain duration.
 */
public class InkBarrierSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "ink_barrier"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Ink Barrier"; }

    @Override
    public List<ParamDef> params() {
        // Built as an ArrayList because List.of is immutable and the shared particle-slot and
        // spell-only definitions are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ink_sac", "Brush Visual"),
                ParamDef.itemParam("wallBlock", "minecraft:deepslate_bricks", "Wall Block"),
                ParamDef.particleParam("particle", "minecraft:squid_ink", "Guide Particle"),
                ParamDef.floatParam("range", 20.0f, "Max Draw Distance"),
                ParamDef.intParam("drawTicks", 60, "Drawing Time (ticks, crouch to finish early)"),
                ParamDef.intParam("maxLength", 40, "Max Wall Length (blocks)"),
                ParamDef.intParam("wallHeight", 3, "Wall Height"),
                ParamDef.intParam("riseIntervalTicks", 3, "Ticks Per Layer Rising"),
                ParamDef.intParam("wallDurationTicks", 200, "Wall Lifetime (ticks)")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // Returns before the brush spawns when the bound-spell override takes the cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Floored at 1, so a zero or negative setting still gives a positive limit to finished and
        // to the brush lifetime.
        int drawTicks = Math.max(1, params.getInt("drawTicks", 60));

        Vec3 first = DrawnSpellUtil.groundLookPoint(level, caster, params.getFloat("range", 20f));
        // Brush lifetime = drawTicks plus a little slack for the last stroke to land.
        SpellVisualProp prop = SpellVisualProp.spawn(level, first, params, "mainVisual", "minecraft:ink_sac", drawTicks + 20);
        // The LinkedHashSet drops repeat cells when several samples land in the same block. It
        // keeps drawing order, so ground.size() / 2 in raise picks a cell from the middle of the
        // stroke.
        Set<BlockPos> cells = new LinkedHashSet<>();
        cells.add(DrawnSpellUtil.groundBlock(level, caster, first));
        // The first call runs immediately with elapsed 0; later ticks come only from the
        // scheduler.
        drawTick(level, caster, params, prop, cells, first, 0, drawTicks);
    }

    private void drawTick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp prop,
                          Set<BlockPos> cells, Vec3 last, int elapsed, int drawTicks) {
        int maxLength = Math.max(1, params.getInt("maxLength", 40));
        // Checked before sampling, so the ending tick adds no cells. The set starts with one cell,
        // so maxLength 1 ends the drawing on the first call.
        if (DrawnSpellUtil.finished(caster, elapsed, drawTicks) || cells.size() >= maxLength) {
            prop.m_146870_();
            // Copied into a list because raise indexes cells by position.
            raise(level, params, new ArrayList<>(cells));
            return;
        }
        Vec3 target = DrawnSpellUtil.groundLookPoint(level, caster, params.getFloat("range", 20f));
        prop.place(target.m_82520_(0, 0.3, 0), target.m_82546_(last));

        // The number of samples is the gap measured from last to target divided by 0.5 and rounded
        // up. For example, a gap of 2.2 gives ceil(4.4) = 5 samples at fractions 1/5 through 5/5,
        // so fast strokes leave no holes.
        int steps = Math.max(1, (int) Math.ceil(last.m_82554_(target) / 0.5));
        // Sampling stops as soon as the set is full, which keeps the cell count at or below
        // maxLength.
        for (int i = 1; i <= steps && cells.size() < maxLength; i++) {
            cells.add(DrawnSpellUtil.groundBlock(level, caster, last.m_165921_(target, i / (double) steps)));
        }
        ParticleOptions cloud = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:squid_ink"));
        // Guide particles are sent on elapsed 0, 3, 6 and so on, one per cell over the whole set,
        // so each burst grows with the path length.
        if (cloud != null && elapsed % 3 == 0) {
            for (BlockPos cell : cells) {
                SpellParticles.send(level, cloud, cell.m_123341_() + 0.5, cell.m_123342_() + 0.1, cell.m_123343_() + 0.5, 1, 0.1, 0.0, 0.1, 0.0);
            }
        }
        // target becomes the next tick's starting point, so consecutive strokes join into one
        // continuous line.
        DelayedTaskScheduler.schedule(() -> drawTick(level, caster, params, prop, cells, target, elapsed + 1, drawTicks), 1);
    }

    private void raise(ServerLevel level, ParamValues params, List<BlockPos> ground) {
        BlockState wallState = DrawnSpellUtil.blockOf(params, "wallBlock", "minecraft:deepslate_bricks", Blocks.f_152589_);
        // One TemporaryBlocks is shared by every layer task and the final revert, so revertAll
        // covers every block that any layer placed.
        TemporaryBlocks tempBlocks = new TemporaryBlocks(level);
        int height = Math.max(1, params.getInt("wallHeight", 3));
        int interval = Math.max(1, params.getInt("riseIntervalTicks", 3));
        // Layer k runs at delay 1 + k * interval. With height 3 and interval 3, the layers rise at
        // ticks 1, 4 and 7.
        for (int layer = 0; layer < height; layer++) {
            final int depth = layer;
            DelayedTaskScheduler.schedule(() -> {
                // Each layer places one block per ground cell, offset by the layer index.
                for (BlockPos cell : ground) tempBlocks.place(cell.m_6630_(depth), wallState);
                // Guards ground.get, which would throw on an empty list. The sound plays at the
                // middle cell.
                if (!ground.isEmpty()) {
                    SpellMakerUtil.playSoundId(level, Vec3.m_82512_(ground.get(ground.size() / 2)),
                            "minecraft:block.stone.place", 1.0f, 0.8f);
                }
            }, 1 + layer * interval);
        }
        int duration = Math.max(1, params.getInt("wallDurationTicks", 200));
        // The revert delay is 1 + height * interval + duration. With the defaults that is 1 + 9 +
        // 200 = 210 ticks, which is duration ticks after one interval past the last layer (tick
        // 7).
        DelayedTaskScheduler.schedule(tempBlocks::revertAll, 1 + height * interval + duration);
    }
}
