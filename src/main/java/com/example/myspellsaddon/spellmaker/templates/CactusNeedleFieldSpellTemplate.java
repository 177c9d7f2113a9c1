/*
 * Raises a square grid of needle pillars around a ground point near an aimed enemy, then punctures
 * living things close to each pillar in timed pulses. cast builds the grid from stacked frozen
 * falling-block props and records each tile's ground centre. It then hands both lists to tick,
 * which reschedules itself every tick through DelayedTaskScheduler. When the clamped duration runs
 * out or the caster dies, tick discards every needle prop.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Cactus Needle Field — a grid of needle pillars that punctures nearby enemies in pulses until it clears. */
public class CactusNeedleFieldSpellTemplate implements SpellMakerTemplate {

    /**
     * These cap the grid side length and the field lifetime. At 8 tiles a side and the default max
     * height of 3, the field can hold up to 192 props.
     */
    private static final int MAX_GRID = 8;
    private static final int MAX_DURATION_TICKS = 200;

    @Override
    public String id() { return "cactus_needle_field"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }

    @Override
    public String displayName() { return "Cactus Needle Field"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cactus", "Needle Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Puncture Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.intParam("gridSize", 5, "Field Width/Depth in Tiles (capped at 8)"),
                ParamDef.floatParam("spacing", 1.0f, "Distance Between Needles (1 = fully packed impossible field, higher = spread out)"),
                ParamDef.intParam("minHeight", 1, "Min Needle Height"),
                ParamDef.intParam("maxHeight", 3, "Max Needle Height"),
                ParamDef.intParam("durationTicks", 120, "Duration Before Clearing (capped at 200)"),
                ParamDef.floatParam("collisionThickness", 0.7f, "Per-Needle Puncture Radius"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Puncture Pulses"),
                ParamDef.floatParam("damage", 3.0f, "Puncture Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 anchor = groundSnap(level, caster, DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 16.0f)));
        BlockState state = resolveState(v);
        // The grid side is clamped to 1..MAX_GRID and the spacing to at least 1 block, so
        // neighbouring tiles stand at least a block apart.
        int gridSize = Math.min(MAX_GRID, Math.max(1, v.getInt("gridSize", 5)));
        float spacing = Math.max(1.0f, v.getFloat("spacing", 1.0f));
        int minH = Math.max(1, v.getInt("minHeight", 1));
        // A maxHeight below minHeight is raised to minHeight, which gives pillars of one fixed
        // height.
        int maxH = Math.max(minH, v.getInt("maxHeight", 3));

        List<FallingBlockEntity> needles = new ArrayList<>();
        List<Vec3> tileCenters = new ArrayList<>();
        for (int x = 0; x < gridSize; x++) {
            for (int z = 0; z < gridSize; z++) {
                // Tiles are centred on the anchor: with gridSize 5, the offsets run from -2 to 2
                // times the spacing. Each tile is ground-snapped on its own, so the field follows
                // uneven terrain.
                Vec3 tile = groundSnap(level, caster, new Vec3(
                        anchor.f_82479_ + (x - (gridSize - 1) / 2.0) * spacing,
                        anchor.f_82480_,
                        anchor.f_82481_ + (z - (gridSize - 1) / 2.0) * spacing));
                tileCenters.add(tile);
                // The height is random from minH to maxH inclusive, because the bound passed to
                // nextInt is exclusive.
                int height = minH + level.f_46441_.m_188503_(maxH - minH + 1);
                for (int y = 0; y < height; y++) {
                    // Spawns one frozen block prop per height level, stacked upward from the
                    // tile's ground block.
                    needles.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                            BlockPos.m_274561_(tile.f_82479_, tile.f_82480_ + y, tile.f_82481_), state));
                }
            }
        }
        // The duration is clamped to 1..MAX_DURATION_TICKS before the loop starts at tick 0.
        tick(level, caster, v, needles, tileCenters, 0, Math.min(MAX_DURATION_TICKS,
                Math.max(1, v.getInt("durationTicks", 120))));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      List<FallingBlockEntity> needles,
                      List<Vec3> tileCenters, int t, int max) {
        if (!caster.m_6084_() || t >= max) {
            needles.forEach(Entity::m_146870_);
            return;
        }
        int interval = Math.max(1, v.getInt("tickIntervalTicks", 15));
        // Pulses fire on tick 0 and then every interval ticks; an interval below 1 is treated as
        // 1.
        if (t % interval == 0) {
            float r = Math.max(0.1f, v.getFloat("collisionThickness", 0.7f));
            float dmg = v.getFloat("damage", 3.0f);
            String school = v.getString("school", "irons_spellbooks:nature");
            ParticleOptions p = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
            for (Vec3 tile : tileCenters) {
                // Each tile is checked separately, half a block above its ground. A target within
                // the radius of several tiles is therefore damaged once per such tile in the same
                // pulse.
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, tile.m_82520_(0, 0.5, 0), r, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, dmg, school, v);
                    if (p != null) SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + 0.3, target.m_20189_(), v, p);
                }
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, needles, tileCenters, t + 1, max), 1);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // Casts a vertical ray from 2 blocks above the point to 8 below, hitting block collision
        // shapes and ignoring fluids. On a miss, the point is returned unchanged.
        HitResult hit = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? point : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues v) {
        var item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:cactus"));
        // An item with no block form maps to air, which is swapped for a fixed default block so
        // the needles stay visible.
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50128_;
        return block.m_49966_();
    }
}
