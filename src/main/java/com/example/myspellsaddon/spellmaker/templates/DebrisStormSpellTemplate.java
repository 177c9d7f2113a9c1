/*
 * Rains chunks of falling blocks over a spot ahead of the caster, each chunk given a small random
 * sideways drift. cast fixes the target spot once, then picks a position, height, block state and
 * spawn delay for each chunk. A zero delay spawns the chunk at once; any other delay defers it
 * through DelayedTaskScheduler. spawnDriftingRubble creates the chunk with its damage settings and
 * sets its drift. When wobble is on, it also registers a per-tick callback with
 * FallingBlockLandingTracker that nudges the velocity every fourth tick. All randomness comes from
 * the level's f_46441_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.FallingBlockLandingTracker;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class DebrisStormSpellTemplate implements SpellMakerTemplate {

    /**
     * One of these four states is picked by random index for each chunk.
     */
    private static final BlockState[] RUBBLE_STATES = {
            Blocks.f_49994_.m_49966_(),
            Blocks.f_50652_.m_49966_(),
            Blocks.f_152551_.m_49966_(),
            Blocks.f_50334_.m_49966_()
    };

    @Override public String id() { return "debris_storm"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Debris Storm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:physical", "School"),
                ParamDef.intParam("rubbleCount", 12, "Number of Rubble Chunks"),
                ParamDef.floatParam("spreadRadius", 4f, "Spread Radius Above Target"),
                ParamDef.floatParam("targetDistance", 8f, "Max Cast Distance"),
                ParamDef.floatParam("dropHeight", 8f, "Spawn Height Above Target"),
                ParamDef.floatParam("driftStrength", 0.08f, "Max Horizontal Drift Velocity"),
                ParamDef.intParam("spawnStaggerTicks", 3, "Max Random Delay Between Spawns (ticks)"),
                ParamDef.boolParam("wobble", true, "Periodic Drift Wobble (fakes tumbling)"),
                ParamDef.floatParam("chunkDamage", 2.5f, "Damage Per Chunk Hit"),
                ParamDef.intParam("chunkDamageCap", 20, "Max Damage Cap (vanilla hurtsEntities arg)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // At least one chunk always falls, and the damage cap is at least 1. A negative stagger is
        // clamped to 0 so the random bound below stays positive.
        int rubbleCount = Math.max(1, params.getInt("rubbleCount", 12));
        float spreadRadius = params.getFloat("spreadRadius", 4f);
        float targetDistance = params.getFloat("targetDistance", 8f);
        float dropHeight = params.getFloat("dropHeight", 8f);
        float driftStrength = params.getFloat("driftStrength", 0.08f);
        int spawnStagger = Math.max(0, params.getInt("spawnStaggerTicks", 3));
        boolean wobble = params.getBoolean("wobble", true);
        float chunkDamage = params.getFloat("chunkDamage", 2.5f);
        int chunkCap = Math.max(1, params.getInt("chunkDamageCap", 20));

        Vec3 targetSpot = DrawnSpellUtil.enemyFeetPoint(level, caster, targetDistance);

        for (int i = 0; i < rubbleCount; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // The radius is scaled linearly rather than by a square root, so chunks cluster toward
            // the centre instead of covering the disc evenly.
            double radius = level.f_46441_.m_188500_() * spreadRadius;
            double x = targetSpot.f_82479_ + Math.cos(angle) * radius;
            double z = targetSpot.f_82481_ + Math.sin(angle) * radius;
            // Height is dropHeight plus up to 2 extra blocks, which spreads out landing times; the
            // position is then floored to a block.
            BlockPos spawnPos = BlockPos.m_274561_(x, targetSpot.f_82480_ + dropHeight + level.f_46441_.m_188501_() * 2f, z);
            BlockState state = RUBBLE_STATES[level.f_46441_.m_188503_(RUBBLE_STATES.length)];

            // With spawnStaggerTicks 0 the bound is 1, so every chunk lands in the immediate
            // branch below.
            int stagger = level.f_46441_.m_188503_(spawnStagger + 1);
            if (stagger <= 0) {
                spawnDriftingRubble(level, spawnPos, state, driftStrength, wobble, chunkDamage, chunkCap);
            } else {
                DelayedTaskScheduler.schedule(() ->
                        spawnDriftingRubble(level, spawnPos, state, driftStrength, wobble, chunkDamage, chunkCap), stagger);
            }
        }
    }

    private void spawnDriftingRubble(ServerLevel level, BlockPos pos, BlockState state, float driftStrength,
                                      boolean wobble, float chunkDamage, int chunkCap) {
        FallingBlockEntity rubble = SpellMakerUtil.spawnDespawningFallingBlock(level, pos, state, chunkDamage, chunkCap);
        // (r − 0.5) × 2 maps r from 0..1 onto −1..1, so each horizontal drift lies within
        // ±driftStrength.
        double driftX = (level.f_46441_.m_188500_() - 0.5) * 2.0 * driftStrength;
        double driftZ = (level.f_46441_.m_188500_() - 0.5) * 2.0 * driftStrength;
        // Only the horizontal components are replaced; the middle component keeps whatever
        // velocity the spawn gave it.
        rubble.m_20334_(driftX, rubble.m_20184_().f_82480_, driftZ);

        if (wobble) {
            // Landing needs no action here, so an empty runnable is passed and only the tick
            // callback matters.
            FallingBlockLandingTracker.register(rubble, () -> {}, tickCount -> {
                // The nudge runs only on ticks divisible by 4, and stops once the chunk fails
                // m_6084_.
                if (tickCount % 4 != 0 || !rubble.m_6084_()) return;
                Vec3 vel = rubble.m_20184_();
                // Each nudge is at most ±0.15 × driftStrength and is added to the current
                // velocity, so the drift wanders like a random walk rather than resetting.
                double wx = (level.f_46441_.m_188500_() - 0.5) * driftStrength * 0.3;
                double wz = (level.f_46441_.m_188500_() - 0.5) * driftStrength * 0.3;
                rubble.m_20334_(vel.f_82479_ + wx, vel.f_82480_, vel.f_82481_ + wz);
            });
        }
    }
}
