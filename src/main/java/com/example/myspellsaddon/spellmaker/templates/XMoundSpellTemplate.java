/*
 * Grows an X-shaped mound of temporary blocks along four diagonal arms around a point near an
 * enemy, damages anything along the arms at intervals, and reverts the blocks once its lifetime
 * ends. cast fixes the center, growth period and lifetime and creates one TemporaryBlocks, which
 * every later tick shares. growTick then runs once per tick through DelayedTaskScheduler, carrying
 * the tick counter and the last placed radius and height. It rebuilds blocks only when either
 * value changes, pulses damage, and reschedules itself. When caster.m_6084_() is false or the tick
 * reaches the lifetime, revertAll undoes the placements and the chain stops.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class XMoundSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard caps on the user's radius and height values, so even extreme settings bound how many
     * blocks a rebuild places.
     */
    private static final int MAX_RADIUS_STEPS = 8;
    private static final int MAX_HEIGHT = 6;
    /**
     * Sign pairs for the four diagonal directions. Both the block placement and the damage sweep
     * iterate over them.
     */
    private static final int[][] DIAGONALS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    @Override
    public String id() { return "x_mound"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }

    @Override
    public String displayName() { return "X Mound"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("moundBlockVisual", "minecraft:cobblestone", "Mound Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Mound Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 12f, "Max Placement Range"),
                ParamDef.intParam("armWidth", 2, "How Many Blocks Wide Each of the 4 Diagonal Arms Is"),
                ParamDef.intParam("maxRadiusSteps", 5, "How Many Rings Outward Each Arm Grows To (capped at " + MAX_RADIUS_STEPS + ")"),
                ParamDef.intParam("maxMoundHeight", 4, "Final Mound Height in Blocks (capped at " + MAX_HEIGHT + ")"),
                ParamDef.intParam("growthDurationTicks", 100, "Total Ticks for the Mound to Fully Form"),
                ParamDef.intParam("growthStepTicks", 8, "Ticks Between Each New Ring/Height Stage"),
                ParamDef.floatParam("collisionThickness", 1.4f, "Each Arm's Contact Sweep Thickness"),
                ParamDef.intParam("pulseIntervalTicks", 10, "Ticks Between Each Damage Pulse"),
                ParamDef.floatParam("damagePerPulse", 4f, "Damage Per Pulse to Anything Against an Arm"),
                ParamDef.intParam("moundLifetimeTicks", 200, "How Long the Finished Mound Lingers Before Sinking Away")
        ));
        // Adds one particle slot defaulting to crit alongside the shared spell-only parameters.
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("range", 12f));
        int growthTicks = Math.max(1, values.getInt("growthDurationTicks", 100));
        TemporaryBlocks blocks = new TemporaryBlocks(level);

        // The lifetime is never shorter than the growth period: growth 100 with moundLifetimeTicks
        // 50 still lasts 100 ticks.
        int totalLifetime = Math.max(growthTicks, values.getInt("moundLifetimeTicks", 200));

        // Passing -1 as the last radius and height makes the first tick differ from any real
        // progress, so it always runs the rebuild branch. At tick 0 the radius is 0, so that run
        // places no blocks but still sends the particle burst.
        growTick(level, caster, values, center, 0, growthTicks, totalLifetime, blocks, -1, -1);
    }

    private void growTick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                          int tick, int growthTicks, int totalLifetime, TemporaryBlocks blocks,
                          int lastRadius, int lastHeight) {
        if (!caster.m_6084_() || tick >= totalLifetime) {
            blocks.revertAll();
            return;
        }

        int growthStepTicks = Math.max(1, values.getInt("growthStepTicks", 8));
        int finalRadius = Math.min(MAX_RADIUS_STEPS, Math.max(1, values.getInt("maxRadiusSteps", 5)));
        int finalHeight = Math.min(MAX_HEIGHT, Math.max(1, values.getInt("maxMoundHeight", 4)));
        int armWidth = Math.max(1, values.getInt("armWidth", 2));
        // Growth stages are whole multiples of growthStepTicks and freeze at the end of the growth
        // period: tick 20 with step 8 gives stage 2, and with growth 100 the stage never passes
        // 100/8 = 12.
        int stepTicks = Math.min(tick / growthStepTicks, growthTicks / growthStepTicks);
        int radiusProgress = Math.min(finalRadius, stepTicks);
        // Height scales with the stage relative to finalRadius and starts at 1. With the defaults
        // (radius 5, height 4), stages 0 to 5 give heights 1, 1, 2, 3, 4, 4.
        int heightProgress = Math.max(1, Math.min(finalHeight, 1 + (stepTicks * finalHeight / Math.max(1, finalRadius))));

        // The block state and particle are resolved on every tick, although they are only used
        // when the mound has grown.
        BlockState visual = resolveState(values);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // Only re-place blocks when the mound has grown since the last tick
        if (radiusProgress != lastRadius || heightProgress != lastHeight) {
            // Each rebuild re-places every column of every arm from stride 1 outward, not just the
            // newly added ring or layer.
            for (int[] diagonal : DIAGONALS) {
                for (int stride = 1; stride <= radiusProgress; stride++) {
                    for (int widthOffset = 0; widthOffset < armWidth; widthOffset++) {
                        // The width offset shifts sideways across the diagonal by 0.6 per step.
                        // For diagonal (1, 1) at stride 2 with widthOffset 1, the point is (1.4,
                        // 2.6) from the center.
                        double offsetX = diagonal[0] * stride - diagonal[1] * widthOffset * 0.6;
                        double offsetZ = diagonal[1] * stride + diagonal[0] * widthOffset * 0.6;
                        // Each column is snapped to the ground under its offset point, so arms
                        // follow uneven terrain. Layers are then stacked from ringTop using
                        // m_6630_(layer).
                        BlockPos ringTop = blocks.snapToGround(center.m_82520_(offsetX, 0.0, offsetZ), 2, 8);
                        for (int layer = 0; layer < heightProgress; layer++) {
                            blocks.place(ringTop.m_6630_(layer), visual);
                        }
                    }
                }
            }
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + heightProgress, center.f_82481_, values, particle);
            }
        }

        // Damage fires on ticks that are multiples of pulseIntervalTicks, but only once the arms
        // have at least one ring. Tick 0 therefore never damages, because its radius is 0.
        if (tick % Math.max(1, values.getInt("pulseIntervalTicks", 10)) == 0 && radiusProgress > 0) {
            float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.4f));
            float damagePerPulse = values.getFloat("damagePerPulse", 4f);
            String school = values.getString("school", "irons_spellbooks:evocation");
            // The seen set makes an entity near the center, where the four arm lines meet, take
            // damage only once per pulse.
            Set<LivingEntity> seen = new HashSet<>();
            for (int[] diagonal : DIAGONALS) {
                // The damage sweep runs from the center to the arm tip at half the current height.
                // It ignores arm width; collisionThickness stands in for it.
                Vec3 end = center.m_82520_(diagonal[0] * radiusProgress, heightProgress * 0.5, diagonal[1] * radiusProgress);
                for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, center, end, caster, thickness)) {
                    if (seen.add(hit)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, hit, damagePerPulse, school, values);
                    }
                }
            }
        }

        // The current radius and height become the next tick's last values, which is what lets an
        // unchanged mound skip the rebuild.
        DelayedTaskScheduler.schedule(() -> growTick(level, caster, values, center, tick + 1,
                growthTicks, totalLifetime, blocks, radiusProgress, heightProgress), 1);
    }

    /**
     * The configured item is mapped to its block. When that equals Blocks.f_50016_,
     * Blocks.f_50652_ is used instead, and the block's default state is returned.
     */
    private static BlockState resolveState(ParamValues values) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(values.getResourceLocation("moundBlockVisual", "minecraft:cobblestone")));
        return (block == Blocks.f_50016_ ? Blocks.f_50652_ : block).m_49966_();
    }
}
