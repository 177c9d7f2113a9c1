/*
 * Raises a row of block columns ahead of the caster one after another, then replaces each column
 * with a flat row of blocks and damages entities along it, with the damage growing further down
 * the line. cast clamps the parameters and computes every base point up front along a horizontal
 * forward direction. It then schedules three phases through DelayedTaskScheduler: a raise task per
 * domino, a topple task per domino that starts after the last raise, and one final cleanup. Raise
 * and topple tasks share per-domino lists by index: a raise task fills a stack, and toppleOne
 * empties it and spawns the fallen row.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A line of standing dominoes. Each block stack rises from the ground in
 * sequence, then topples forward one by one like a chain reaction. Every
 * domino that falls deals damage to everything along its length, and the
 * further down the line the wave travels the harder each hit lands.
 */
public class DominoCollapseSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound applied to dominoCount in cast; it also appears in the parameter label so the
     * editor shows the cap.
     */
    private static final int MAX_DOMINOES = 24;

    @Override public String id() { return "domino_collapse"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Domino Collapse"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in a mutable ArrayList because List.of is immutable and the shared dot,
        // particle-slot and spell-only parameters are appended below; these defaults match the
        // fallbacks passed to v.get* in cast and toppleOne.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("dominoBlockVisual", "minecraft:polished_blackstone", "Domino Block"),
                ParamDef.particleParam("particle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("dominoCount", 10, "Dominoes (capped at " + MAX_DOMINOES + ")"),
                ParamDef.floatParam("spacing", 1.6f, "Spacing Between Dominoes"),
                ParamDef.intParam("dominoHeight", 3, "Domino Height (blocks, 2-5)"),
                ParamDef.intParam("raiseIntervalTicks", 2, "Ticks Between Each Domino Rising"),
                ParamDef.intParam("toppleIntervalTicks", 4, "Ticks Between Each Domino Falling"),
                ParamDef.floatParam("damage", 5f, "First Domino Damage"),
                ParamDef.floatParam("damageGrowth", 0.15f, "Extra Damage Per Domino Down the Line (0.15 = +15%)"),
                ParamDef.floatParam("hitWidth", 1.6f, "Crush Width")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound-spell override handles the cast, nothing below runs and no domino tasks are
        // scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }

        // The vertical component is set to zero so the line of dominoes runs level, whatever the
        // caster's pitch.
        Vec3 look = new Vec3(caster.m_20154_().f_82479_, 0.0D, caster.m_20154_().f_82481_);
        // A near-zero flattened vector (m_82556_ below 1.0E-4) cannot be normalised usefully, so a
        // fixed +z direction is used instead.
        Vec3 forward = look.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : look.m_82541_();

        // For example, a dominoCount of 30 becomes 24 and 1 becomes 2. Height is held to 2 to 5,
        // spacing is at least 0.8, and both intervals are at least 1 tick so each scheduled delay
        // is distinct.
        int count = Math.min(MAX_DOMINOES, Math.max(2, v.getInt("dominoCount", 10)));
        float spacing = Math.max(0.8f, v.getFloat("spacing", 1.6f));
        int height = Math.min(5, Math.max(2, v.getInt("dominoHeight", 3)));
        int raiseTicks = Math.max(1, v.getInt("raiseIntervalTicks", 2));
        int toppleTicks = Math.max(1, v.getInt("toppleIntervalTicks", 4));
        BlockState blockState = resolveState(v);

        // Each domino's block column, in order down the line, once it has
        // been set up. Empty until that domino's turn to rise.
        List<List<FallingBlockEntity>> dominoStacks = new ArrayList<>();
        // Bases are fixed at cast time, so the line stays put even if the caster moves during the
        // sequence.
        List<Vec3> basePositions = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            final int index = i;
            // Domino i starts 2 + i * spacing blocks ahead before groundSnap adjusts it; with
            // spacing 1.6, domino 2 sits at 5.2.
            Vec3 basePos = SpellMakerUtil.groundSnap(level, caster,
                    caster.m_20182_().m_82549_(forward.m_82490_(2.0D + i * spacing)));
            basePositions.add(basePos);
            // The empty stack is registered now, not inside the task, so dominoStacks.get(index)
            // in the topple phase always finds a list, even if this domino never rises.
            List<FallingBlockEntity> stack = new ArrayList<>();
            dominoStacks.add(stack);

            // Domino i rises at i * raiseTicks; with the defaults, domino 0 rises at tick 0 and
            // domino 9 at tick 18.
            DelayedTaskScheduler.schedule(() -> {
                // If the caster is not m_6084_ at this moment, this stack stays empty and its
                // later topple removes nothing.
                if (!caster.m_6084_()) return;
                BlockPos rootPos = BlockPos.m_274561_(basePos.f_82479_, basePos.f_82480_, basePos.f_82481_);
                for (int b = 0; b < height; b++) {
                    stack.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, rootPos.m_6630_(b), blockState));
                }
                // Pitch climbs 0.03 per domino, so the raise sounds rise in tone down the line.
                SpellMakerUtil.playSoundId(level, basePos, "minecraft:block.stone.place", 0.6f, 0.8f + index * 0.03f);
            }, i * raiseTicks);
        }

        // The topple phase starts 10 ticks after count * raiseTicks; with the defaults, 10 * 2 +
        // 10 = 30, which falls after the last raise at tick 18.
        int toppleStart = count * raiseTicks + 10;
        for (int i = 0; i < count; i++) {
            final int index = i;
            // Domino i topples at toppleStart + i * toppleTicks, so the defaults give ticks 30,
            // 34, … 66.
            DelayedTaskScheduler.schedule(() -> toppleOne(level, caster, v, dominoStacks.get(index),
                    basePositions.get(index), forward, index, height, blockState),
                    toppleStart + i * toppleTicks);
        }

        // With the defaults, 30 + 10 * 4 + 40 = 110 ticks, 44 ticks after the last topple; this
        // removes any standing props still left in the stacks.
        int cleanupDelay = toppleStart + count * toppleTicks + 40;
        DelayedTaskScheduler.schedule(() -> dominoStacks.forEach(stack -> stack.forEach(Entity::m_146870_)), cleanupDelay);
    }

    private void toppleOne(ServerLevel level, LivingEntity caster, ParamValues v,
                           List<FallingBlockEntity> stack, Vec3 base, Vec3 forward,
                           int index, int height, BlockState blockState) {
        // The standing column is removed and its list cleared before the caster check, so it
        // disappears even if the caster is no longer m_6084_; only the fallen row, the damage and
        // the effects are skipped.
        stack.forEach(Entity::m_146870_);
        stack.clear();
        if (!caster.m_6084_()) return;

        // Lay the domino flat along the fall direction — its column of block
        // props gets replaced by a single row along the ground.
        List<FallingBlockEntity> fallen = new ArrayList<>();
        for (int b = 0; b < height; b++) {
            // Fallen blocks sit at 0.5, 1.5, … height - 0.5 along forward, and they keep the
            // base's y so the row lies at ground level.
            Vec3 pos = base.m_82549_(forward.m_82490_(0.5D + b));
            fallen.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(pos.f_82479_, base.f_82480_, pos.f_82481_), blockState));
        }
        // The fallen row has its own 30-tick removal, separate from the final cleanup, which only
        // covers the standing stacks.
        DelayedTaskScheduler.schedule(() -> fallen.forEach(Entity::m_146870_), 30);

        // The growth is linear, not compounding: base * (1 + growth * index). With the defaults,
        // domino 0 deals 5 and domino 9 deals 5 * 2.35 = 11.75.
        float damage = v.getFloat("damage", 5f) * (1.0f + v.getFloat("damageGrowth", 0.15f) * index);
        String schoolId = v.getString("school", "irons_spellbooks:evocation");
        Vec3 hitStart = base.m_82520_(0.0D, 0.8D, 0.0D);
        // The hit segment runs from the base to height + 0.5 ahead, with both ends raised 0.8; a
        // height of 3 gives a 3.5-block segment matching the fallen row.
        Vec3 hitEnd = base.m_82549_(forward.m_82490_(height + 0.5D)).m_82520_(0.0D, 0.8D, 0.0D);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, hitStart, hitEnd, caster, v.getFloat("hitWidth", 1.6f))) {
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, schoolId, v);
        }
        // Twenty block-particles of the domino's own state are sent at the far end of the fallen
        // row, just above ground.
        SpellParticles.send(level, new BlockParticleOption(ParticleTypes.f_123794_, blockState),
                hitEnd.f_82479_, base.f_82480_ + 0.3D, hitEnd.f_82481_, 20, 0.6D, 0.2D, 0.6D, 0.1D);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        // resolveParticle can yield null for the configured id; the burst is then skipped, while
        // the block particles and the sound still play.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, hitEnd.f_82479_, base.f_82480_ + 0.5D, hitEnd.f_82481_, v, particle);
        }
        // Pitch rises 0.04 per domino, keeping the sound in step with the climbing damage.
        SpellMakerUtil.playSoundId(level, hitEnd, "minecraft:block.stone.fall", 1.2f, 0.6f + index * 0.04f);
    }

    /**
     * Maps the configured item to its block; if that lookup yields Blocks.f_50016_,
     * Blocks.f_50734_ is used instead, and the block's default state is returned.
     */
    private static BlockState resolveState(ParamValues v) {
        Block gb = Block.m_49814_(SpellMakerUtil.resolveItem(
                v.getResourceLocation("dominoBlockVisual", "minecraft:polished_blackstone")));
        if (gb == Blocks.f_50016_) {
            gb = Blocks.f_50734_;
        }
        return gb.m_49966_();
    }
}
