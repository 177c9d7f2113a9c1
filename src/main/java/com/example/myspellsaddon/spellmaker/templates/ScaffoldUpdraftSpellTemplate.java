/*
 * Builds a temporary vertical column of blocks at a ground-snapped aim point, damages living
 * entities around its base on a fixed interval, and restores the original blocks afterwards. cast
 * places the column, recording each replaced block in a list, then starts tick, which reschedules
 * itself one tick later through DelayedTaskScheduler. That list is the only link between placement
 * and restoration: tick hands it to GroundTransformUtil.revert when the duration ends or the
 * caster's m_6084_ check fails. Column block and particle are resolved from params, with a
 * fallback block.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.GroundTransformUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ScaffoldUpdraftSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on column blocks, applied after the lower bound of 1 in cast.
     */
    private static final int MAX_HEIGHT = 12;
    /**
     * Upper bound on how many ticks tick runs before reverting the column.
     */
    private static final int MAX_DURATION_TICKS = 200;

    @Override
    public String id() {
        return "scaffold_updraft";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UTILITY;
    }

    @Override
    public String displayName() {
        return "Scaffold Updraft";
    }

    @Override
    public List<ParamDef> params() {
        // A mutable copy is required so the shared particle-slot and spell-override definitions
        // can be appended after the template's own list.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:scaffolding", "Column Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Column Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.intParam("height", 8, "Column Height (capped at 12)"),
                ParamDef.intParam("durationTicks", 140, "Duration Before Reverting (capped at 200)"),
                ParamDef.floatParam("baseRadius", 2.5f, "Radius Zapped Around the Base"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Base Zaps"),
                ParamDef.floatParam("damage", 3f, "Damage Per Zap"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, no column is built and no tick chain
        // starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The aim point is snapped down onto the nearest collider so the column stands on the
        // ground rather than floating at the aimed spot.
        Vec3 base = groundSnap(level, caster, SpellMakerUtil.getTargetedPoint(level, caster, params.getFloat("aimRange", 16f)));
        BlockState state = resolveState(params);
        // Clamps to 1..12, so height 20 gives 12 and height 0 gives 1.
        int height = Math.min(MAX_HEIGHT, Math.max(1, params.getInt("height", 8)));
        // Filled by convertOne with each block it replaces and later passed to revert; the same
        // list instance must reach tick for restoration to work.
        List<GroundTransformUtil.SavedBlock> saved = new ArrayList<>();
        // Blocks run upward from the base's block row, so height 8 fills base y through base y +
        // 7.
        for (int y = 0; y < height; y++) {
            BlockPos pos = BlockPos.m_274561_(base.f_82479_, base.f_82480_ + y, base.f_82481_);
            GroundTransformUtil.convertOne(level, pos, state, saved);
        }
        // Clamps to 1..200; the default 140 runs ticks 0 to 139 and reverts when tick reaches 140.
        int maxTicks = Math.min(MAX_DURATION_TICKS, Math.max(1, params.getInt("durationTicks", 140)));
        tick(level, caster, params, saved, base, 0, maxTicks);
    }

    /**
     * One step of the effect; each call either ends by reverting or schedules the next with tick +
     * 1, so exactly one pending call exists at a time.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      List<GroundTransformUtil.SavedBlock> saved, Vec3 base, int tick, int maxTicks) {
        // Reverting here covers both normal expiry and the case where the caster's check fails
        // early, so the column is restored on either exit.
        if (!caster.m_6084_() || tick >= maxTicks) {
            GroundTransformUtil.revert(level, saved);
            return;
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:cloud"));
        // Particles burst every 10 ticks; with the default 140 ticks that is ticks 0, 10, ...,
        // 130, 14 bursts.
        if (particle != null && tick % 10 == 0) {
            SpellMakerUtil.sendParticleBurst(level, base.f_82479_, base.f_82480_ + 1d, base.f_82481_, params, particle);
        }
        // Floored at 1 so the modulo below never divides by zero; with defaults, zaps land on
        // ticks 0, 20, ..., 120, seven in all.
        int interval = Math.max(1, params.getInt("tickIntervalTicks", 20));
        if (tick % interval == 0) {
            float radius = params.getFloat("baseRadius", 2.5f);
            float damage = params.getFloat("damage", 3f);
            String school = params.getString("school", "irons_spellbooks:nature");
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, base, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            }
        }
        // Delay of 1 tick keeps the tick counter equal to elapsed game ticks since the cast.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, saved, base, tick + 1, maxTicks), 1);
    }

    /**
     * Casts a ray from 2 blocks above to 8 blocks below the point, ignoring fluids, and returns
     * where it first hits a collider.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        ClipContext down = new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster);
        HitResult hit = level.m_45547_(down);
        // If nothing is hit in that 10-block span, the unsnapped point is used as the base.
        return hit.m_6662_() == HitResult.Type.MISS ? point : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues params) {
        Item item = SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:scaffolding"));
        Block block = Block.m_49814_(item);
        // If the chosen item maps to Blocks.f_50016_, the column falls back to Blocks.f_50616_, so
        // the column is never built from that block.
        if (block == Blocks.f_50016_) block = Blocks.f_50616_;
        // Uses the block's default state, so any block-state properties come from that default.
        return block.m_49966_();
    }
}
