/*
 * Lays a temporary strip of blocks under and ahead of the caster, over and over, for a set number
 * of steps. cast resolves one block state from the blockVisual item and starts the chain. layPlank
 * then reschedules itself through DelayedTaskScheduler one step at a time until caster.m_6084_()
 * is false or durationTicks steps have run. On each step that is a multiple of plankIntervalTicks
 * it places a row across the horizontal look direction and schedules each placed block to be
 * restored later. Every parameter is reread from ParamValues on each step.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Conjures planks beneath you as you walk - the spell lays a little strip of bridge
 * in front of where you stand, over and over, so the magic builds a temporary road anywhere you
 * go. Every strip fades after a short held time. The worker keeps itself alive for a
 * configurable duration measured in steps; the visual block defaults to oak planks, and
 * items without a block fall back to oak planks.
 */
public class BridgeWalkerSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "bridge_walker"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }
    @Override public String displayName() { return "Bridge Walker"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:oak_planks", "Plank Block Visual"),
                ParamDef.intParam("durationTicks", 120, "How Long the Bridge Keeps Forming (ticks)"),
                ParamDef.intParam("plankIntervalTicks", 3, "Ticks Between Strips"),
                ParamDef.intParam("plankWidth", 3, "Strip Width in Blocks (1-5)"),
                ParamDef.intParam("plankLifetimeTicks", 40, "How Long Each Strip Lasts")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports that it handled the cast, nothing here runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        var item = SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:oak_planks"));
        Block block = Block.m_49814_(item);
        // A resolved block equal to Blocks.f_50016_ is swapped for Blocks.f_50705_ before taking
        // its default state.
        if (block == Blocks.f_50016_) block = Blocks.f_50705_;
        BlockState state = block.m_49966_();

        // The duration is clamped to at least 1. Step 0 is a multiple of any interval, so the
        // first strip goes down on the first call.
        layPlank(level, caster, params, state, 0, Math.max(1, params.getInt("durationTicks", 120)));
    }

    private void layPlank(ServerLevel level, LivingEntity caster, ParamValues params,
                          BlockState state, int step, int totalSteps) {
        if (!caster.m_6084_() || step >= totalSteps) return;
        // Example: with interval 3 and 120 steps, strips are laid on steps 0, 3, …, 117, which
        // makes 40 strips.
        if (step % Math.max(1, params.getInt("plankIntervalTicks", 3)) == 0) {
            // Width is clamped to 1..5 before it is halved below.
            int width = Math.max(1, Math.min(5, params.getInt("plankWidth", 3)));
            int lifetime = Math.max(1, params.getInt("plankLifetimeTicks", 40));
            Vec3 look = caster.m_20154_();
            Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_);
            // When the look is nearly straight up or down, the horizontal part is close to zero.
            // In that case +Z is used instead of normalizing a near-zero vector.
            if (forward.m_82556_() < 1.0E-4) forward = new Vec3(0, 0, 1);
            else forward = forward.m_82541_();
            // The forward vector is rotated 90 degrees in the horizontal plane. For example,
            // forward (0,0,1) gives side (-1,0,0).
            Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
            // The strip is centred one block ahead of the caster's position and one block below
            // it.
            Vec3 base = caster.m_20182_().m_82549_(forward.m_82490_(1.0)).m_82520_(0, -1, 0);
            // The loop covers 2*half+1 blocks, so even widths round up. Width 4 gives half 2 and
            // five blocks; width 2 gives three.
            int half = width / 2;
            for (int s = -half; s <= half; s++) {
                Vec3 spot = base.m_82549_(side.m_82490_(s));
                BlockPos pos = BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                BlockState existing = level.m_8055_(pos);
                if (existing.m_280296_()) continue; // never replace real terrain
                level.m_7731_(pos, state, 3);
                // The restore puts back the state captured before placement. It acts only if the
                // block is still exactly the placed state, so a block changed in the meantime is
                // left alone.
                DelayedTaskScheduler.schedule(() -> {
                    if (level.m_8055_(pos) == state) level.m_7731_(pos, existing, 3);
                }, lifetime);
            }
        }
        // The next step is scheduled whether or not a strip was laid this step, so the step count
        // advances one scheduler delay of 1 at a time.
        DelayedTaskScheduler.schedule(() ->
                layPlank(level, caster, params, state, step + 1, totalSteps), 1);
    }
}
