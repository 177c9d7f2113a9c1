/*
 * Casts a boulder that travels along the ground in the caster's horizontal facing direction and
 * hurts each living entity it touches at most once per cast. cast flattens the look vector and
 * snaps a start point 1.5 blocks ahead onto the ground. It then spawns a frozen falling-block prop
 * there and hands off to roll. roll moves the prop one step per tick by rescheduling itself
 * through DelayedTaskScheduler, carrying the position, the distance so far and the shared hit set
 * from call to call. The prop is discarded once the caster or prop is dead or the distance cap is
 * reached.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A single boulder that rolls forward along the ground in the caster's facing
 * direction, damaging each mob in its path once. The boulder is a frozen
 * falling block that is moved manually every tick.
 */
public class RollingBoulderSpellTemplate implements SpellMakerTemplate {
    /**
     * Hard cap on travelDistance: cast clamps the parameter into 1..20, so a configured 50 still
     * stops after 20 blocks.
     */
    private static final int MAX_DISTANCE = 20;

    @Override public String id() { return "rolling_boulder"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Rolling Boulder"; }

    @Override
    public List<ParamDef> params() {
        // The defaults here mirror the fallbacks passed to each getX call in cast and roll, and
        // the shared spell-only parameters are appended after the template's own.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mossy_cobblestone",
                        "Boulder Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("travelDistance", 14, "Travel Distance (capped at 20)"),
                ParamDef.floatParam("travelSpeed", 0.7f, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Boulder Contact Thickness"),
                ParamDef.floatParam("damage", 7f, "Crush Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",
                        60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",
                        10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override reports true, it replaces this cast entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        // Dropping the vertical component keeps the roll level. Looking straight up or down leaves
        // a near-zero vector, which falls back to +Z so the boulder still has a direction to move
        // in.
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (dir.m_82556_() < 0.0001) {
            dir = new Vec3(0, 0, 1);
        } else {
            dir = dir.m_82541_();
        }
        // The start point is 1.5 blocks ahead of the caster's feet, so the prop begins outside the
        // caster.
        Vec3 lead = caster.m_20182_().m_82549_(dir.m_82490_(1.5));
        Vec3 start = groundSnap(level, caster, lead);
        BlockState state = resolveState(values);
        // The prop goes in the block containing the snapped point, e.g. start (3.7, 64.0, -2.2)
        // gives block (3, 64, -3).
        BlockPos fallPos = BlockPos.m_274561_(start.f_82479_, start.f_82480_, start.f_82481_);
        FallingBlockEntity boulder = SpellMakerUtil.spawnFrozenFallingBlockProp(level, fallPos, state);

        // Clamps to 1..MAX_DISTANCE: 0 becomes 1, 14 stays 14 and 30 becomes 20.
        int maxDistance = Math.min(MAX_DISTANCE, Math.max(1, values.getInt("travelDistance", 14)));
        roll(level, caster, values, boulder, start, dir, 0, maxDistance, new HashSet<>());
    }

    private void roll(ServerLevel level, LivingEntity caster, ParamValues values,
            FallingBlockEntity boulder, Vec3 position, Vec3 dir, double traveled,
            int maxDistance, Set<LivingEntity> hit) {
        // Stops when the caster dies, the prop is gone or the distance is reached; the prop is
        // discarded only if it is still alive.
        if (!caster.m_6084_() || !boulder.m_6084_() || traveled >= maxDistance) {
            if (boulder.m_6084_()) boulder.m_146870_();
            return;
        }

        // The step is at least 0.1, so a zero or negative speed still ends the roll. With the
        // default 0.7 and 14 blocks, the roll takes about 20 ticks.
        double step = Math.max(0.1, values.getFloat("travelSpeed", 0.7f));
        // Clamped to maxDistance, so the final pass hands exactly maxDistance to the stop check.
        double newTraveled = Math.min(maxDistance, traveled + step);
        // Each new point is ground-snapped on its own, so the boulder follows slopes and drops
        // within the probe range.
        Vec3 next = groundSnap(level, caster, position.m_82549_(dir.m_82490_(step)));
        boulder.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);

        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.0f));
        float damage = values.getFloat("damage", 7f);
        String school = values.getString("school",
                "irons_spellbooks:nature");
        // Entities are gathered along the whole segment from the old position to the new one, so a
        // fast step still sweeps the gap between ticks.
        List<LivingEntity> hitNow = SpellMakerUtil.gatherAlongLine(level, position, next, caster, thickness);
        for (LivingEntity entity : hitNow) {
            // hit persists across ticks, so an entity caught by several segments is damaged only
            // by the first.
            if (!hit.add(entity)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, entity, damage, school, values);
        }

        // Reschedules one tick later with the new position and distance. values, dir and hit are
        // shared by reference by every tick of this cast.
        DelayedTaskScheduler.schedule(() -> roll(
                level, caster, values, boulder, next, dir, newTraveled, maxDistance, hit), 1);
    }

    /**
     * Casts a collider ray from 2 blocks above the point to 8 below, ignoring fluids. For example,
     * pos y 70 over a surface at y 66 returns y 66. A miss returns pos unchanged, so over a drop
     * deeper than 8 blocks the boulder keeps its height.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 pos) {
        Vec3 top = pos.m_82520_(0, 2.0, 0);
        Vec3 bottom = pos.m_82520_(0, -8.0, 0);
        HitResult hit = level.m_45547_(new ClipContext(top, bottom,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? pos : hit.m_82450_();
    }

    /**
     * Maps the blockVisual item to its block form. An item with no block form gives air, which is
     * swapped for a fixed fallback block so the prop stays visible.
     */
    private static BlockState resolveState(ParamValues values) {
        ResourceLocation itemId = values.getResourceLocation("blockVisual",
                "minecraft:mossy_cobblestone");
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(itemId));
        if (block == Blocks.f_50016_) block = Blocks.f_50079_;
        return block.m_49966_();
    }
}
