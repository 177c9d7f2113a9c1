package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * {@code fortress_ring} template — a square formation around the caster that damages everything against its walls.
 *
 * <p>The four walls are the sides of a square centred on the caster with half-width {@code wallDistance}. One side is left
 * open, and the open side moves on to the next one every {@code gapCycleIntervalTicks}. Every second tick the wall blocks are
 * re-synced through {@link TemporaryBlocks}, and every {@code tickInterval} ticks a {@link SpellMakerUtil#gatherAlongLine} test
 * along each closed side damages whatever touches it. The blocks are reverted when the formation ends or the caster dies.</p>
 */
public class FortressRingSpellTemplate implements SpellMakerTemplate {
    /** Hard cap on wall height. */
    private static final int MAX_HEIGHT = 6;

    @Override public String id() { return "fortress_ring"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Fortress Ring"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("wallBlockVisual", "minecraft:stone_bricks", "Wall Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Wall Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("wallDistance", 3.0F, "Half-Width of the Square Formation"),
                ParamDef.intParam("wallHeight", 3, "Wall Height (capped at " + MAX_HEIGHT + ")"),
                ParamDef.intParam("gapCycleIntervalTicks", 30, "Ticks Before the Open Side Rotates"),
                ParamDef.floatParam("collisionThickness", 1.0F, "Wall Contact Thickness"),
                ParamDef.intParam("tickInterval", 5, "Ticks Between Each Damage Check"),
                ParamDef.floatParam("damagePerTick", 3.0F, "Damage Per Check to Anything Against a Wall"),
                ParamDef.intParam("durationTicks", 120, "Total Formation Duration (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        TemporaryBlocks temp = new TemporaryBlocks(level);
        ringTick(level, caster, params, 0, Math.max(1, params.getInt("durationTicks", 120)), temp);
    }

    private void ringTick(ServerLevel level, LivingEntity caster, ParamValues params, int tick, int durationTicks, TemporaryBlocks temp) {
        // The formation ends when the caster dies or the duration runs out, and both paths revert
        // every placed block; this is the only place the blocks are restored, so any new early
        // return must also call revertAll.
        if (!caster.m_6084_() || tick >= durationTicks) {
            temp.revertAll();
            return;
        }

        float wallDistance = params.getFloat("wallDistance", 3.0F);
        int wallHeight = Math.min(MAX_HEIGHT, Math.max(1, params.getInt("wallHeight", 3)));
        int cycleInterval = Math.max(1, params.getInt("gapCycleIntervalTicks", 30));
        // 0=north(-z), 1=east(+x), 2=south(+z), 3=west(-x).
        int openSide = (tick / cycleInterval) % 4;
        Vec3 center = caster.m_20182_();

        // Wall side endpoints: 0 = north (-z), 1 = east (+x), 2 = south (+z), 3 = west (-x).
        Vec3[][] sideEndpoints = new Vec3[][]{
                {center.m_82520_(-wallDistance, 0, -wallDistance), center.m_82520_(wallDistance, 0, -wallDistance)},
                {center.m_82520_(wallDistance, 0, -wallDistance), center.m_82520_(wallDistance, 0, wallDistance)},
                {center.m_82520_(wallDistance, 0, wallDistance), center.m_82520_(-wallDistance, 0, wallDistance)},
                {center.m_82520_(-wallDistance, 0, wallDistance), center.m_82520_(-wallDistance, 0, -wallDistance)}
        };

        // Blocks are only collected and synced on even ticks; on odd ticks desiredBlocks stays
        // empty and sync is skipped, so the walls placed on the previous tick remain as they are.
        boolean refreshVisual = (tick % 2 == 0);
        Set<BlockPos> desiredBlocks = new HashSet<>();
        BlockState visualState = resolveState(params);
        boolean checkDamage = (tick % Math.max(1, params.getInt("tickInterval", 5)) == 0);
        float thickness = Math.max(0.1F, params.getFloat("collisionThickness", 1.0F));
        float damage = params.getFloat("damagePerTick", 3.0F);
        String school = params.getString("school", "irons_spellbooks:evocation");
        // Corners are shared by two sides, so an entity standing there would show up in two line
        // sweeps; this set limits it to one hit per damage check.
        Set<LivingEntity> hitThisTick = new HashSet<>();

        for (int s = 0; s < 4; s++) {
            // The gapped side stays clear entirely — no wall blocks and no damage check.
            if (s == openSide) continue;

            Vec3 start = sideEndpoints[s][0];
            Vec3 end = sideEndpoints[s][1];

            if (refreshVisual) {
                // Sampling one point more than the side's length keeps adjacent samples under a
                // block apart; a 6-block side gives 7 segments and 8 points, both corners
                // included.
                int segments = 1 + (int) Math.round(start.m_82554_(end));
                for (int seg = 0; seg <= segments; seg++) {
                    Vec3 sample = start.m_82549_(end.m_82546_(start).m_82490_((double) seg / segments));
                    BlockPos ground = temp.snapToGround(sample, 2, 8);
                    for (int h = 0; h < wallHeight; h++) {
                        desiredBlocks.add(ground.m_6630_(h));
                    }
                }
            }

            if (checkDamage) {
                List<LivingEntity> onLine = SpellMakerUtil.gatherAlongLine(level,
                        start.m_82520_(0, wallHeight * 0.5, 0), end.m_82520_(0, wallHeight * 0.5, 0),
                        caster, thickness);
                for (LivingEntity le : onLine) {
                    // add returns false for an entity already hit on an earlier side this tick,
                    // which skips the second damage. The hurt cooldown is cleared before each hit,
                    // so checks closer together than it still land.
                    if (hitThisTick.add(le)) {
                        le.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, le, damage, school, params);
                    }
                }
            }
        }

        // Sync is passed the full wanted set for this tick, so when the open side rotates, the
        // positions that are no longer wanted are the ones left out of that set.
        if (refreshVisual) {
            temp.sync(desiredBlocks, visualState);
        }

        // The state is carried forward by rescheduling one tick later instead of looping, which
        // means the same TemporaryBlocks instance has to reach the final revert.
        DelayedTaskScheduler.schedule(() -> ringTick(level, caster, params, tick + 1, durationTicks, temp), 1);
    }

    private static BlockState resolveState(ParamValues params) {
        Item visualItem = SpellMakerUtil.resolveItem(params.getResourceLocation("wallBlockVisual", "minecraft:stone_bricks"));
        Block block = Block.m_49814_(visualItem);
        // Items that have no block form resolve to air, and those fall back to a fixed block so
        // the wall always shows up.
        if (block == Blocks.f_50016_) block = Blocks.f_50222_;
        return block.m_49966_();
    }
}
