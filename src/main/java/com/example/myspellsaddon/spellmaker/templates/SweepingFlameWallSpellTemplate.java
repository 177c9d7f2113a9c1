/*
 * Runs a wall of short-lived block columns that starts ahead of the caster and slides sideways
 * over time, with particles along it and periodic contact damage. cast works out a horizontal
 * forward axis and a sideways axis from the caster's look, places the start anchor, then starts
 * sweepTick at tick 0. Each sweepTick step redraws and damages at the current offset and then
 * schedules itself with tick + 1 and a delay of 1. The chain stops once the caster fails m_6084_
 * or the tick reaches the duration. All wall settings are read again from the same ParamValues on
 * every step.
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
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A wall of block columns appears ahead of the caster and sweeps sideways,
 * damaging anything it touches.
 */
public class SweepingFlameWallSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper limit for wallPointCount. The loop places pointCount + 1 columns, so at most 13.
     */
    private static final int MAX_WALL_POINTS = 12;
    /**
     * Upper limit on blocks per column, which bounds how many falling-block props one redraw
     * spawns.
     */
    private static final int MAX_WALL_HEIGHT = 5;

    @Override
    public String id() {
        return "sweeping_flame_wall";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Sweeping Flame Wall";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("wallBlockVisual", "minecraft:magma_block", "Wall Block Visual"),
            ParamDef.particleParam("particle", "minecraft:flame", "Wall Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("spawnDistance", 6f, "How Far Ahead of the Caster the Wall Starts"),
            ParamDef.floatParam("wallLength", 10f, "Total Wall Length"),
            ParamDef.intParam("wallPointCount", 6, "Block Columns Along the Wall (capped at 12)"),
            ParamDef.intParam("wallHeight", 2, "Blocks Tall Each Column Is (capped at 5)"),
            ParamDef.floatParam("wallThickness", 1.5f, "Wall Contact Thickness"),
            ParamDef.floatParam("sweepSpeed", 0.15f, "Sideways Sweep Speed (blocks/tick)"),
            ParamDef.intParam("sweepDurationTicks", 80, "Total Sweep Duration (ticks)"),
            ParamDef.intParam("tickInterval", 2, "Ticks Between Each Damage Check"),
            ParamDef.floatParam("damagePerTick", 3f, "Damage Per Check to Anything the Wall Touches"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // If a bound spell takes over the cast, no wall is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The look vector with its vertical component set to zero, so the wall stays level even
        // when the caster looks up or down.
        Vec3 horizontalLook = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        // If the flattened look is almost zero, for example when looking straight up, the fixed
        // axis (0, 0, 1) is used instead.
        Vec3 forward = horizontalLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : horizontalLook.m_82541_();
        // Rotates forward a quarter turn in the horizontal plane by swapping its two horizontal
        // components and negating one. This gives the direction the wall slides.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        float spawnDistance = p.getFloat("spawnDistance", 6f);
        Vec3 startAnchor = caster.m_20182_().m_82549_(forward.m_82490_(spawnDistance));
        // Clamped to at least 1 so the first step always runs.
        int sweepDurationTicks = Math.max(1, p.getInt("sweepDurationTicks", 80));

        sweepTick(level, caster, p, startAnchor, forward, right, 0,
                Math.max(1, p.getInt("tickInterval", 2)), sweepDurationTicks);
    }

    private void sweepTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 startAnchor,
                           Vec3 forward, Vec3 right, int tick, int tickInterval, int sweepDurationTicks) {
        // Ending here also stops all further scheduling, so the sweep ends early if the caster
        // fails m_6084_.
        if (!caster.m_6084_() || tick >= sweepDurationTicks) return;

        // The wall slides along right by sweepSpeed × tick. With the defaults, the last step (tick
        // 79) is 11.85 blocks from the start anchor.
        Vec3 anchor = startAnchor.m_82549_(right.m_82490_(p.getFloat("sweepSpeed", 0.15f) * tick));
        float wallLength = p.getFloat("wallLength", 10f);
        // Clamped to 2–12. Example: 1 becomes 2, 20 becomes 12.
        int pointCount = Math.min(MAX_WALL_POINTS, Math.max(2, p.getInt("wallPointCount", 6)));
        int wallHeight = Math.min(MAX_WALL_HEIGHT, Math.max(1, p.getInt("wallHeight", 2)));

        // Built with the same formula as right, so the wall lies across the forward axis, centred
        // on the anchor.
        Vec3 wallRight = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 wallStart = anchor.m_82546_(wallRight.m_82490_(wallLength / 2.0));
        Vec3 wallEnd = anchor.m_82549_(wallRight.m_82490_(wallLength / 2.0));

        // Re-solidify the wall fresh every other tick so it looks alive as it sweeps
        if (tick % 2 == 0) {
            BlockState state = resolveState(p);
            List<FallingBlockEntity> spawned = new ArrayList<>();
            // The loop includes i == pointCount, so both ends get a column. With the defaults that
            // is 7 columns spaced 10/6 ≈ 1.67 blocks apart.
            for (int i = 0; i <= pointCount; i++) {
                // Each column position is moved to the ground under it before its blocks are
                // stacked.
                Vec3 point = groundSnap(level, caster, wallStart.m_82549_(wallEnd.m_82546_(wallStart).m_82490_((double) i / pointCount)));
                BlockPos base = BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
                for (int h = 0; h < wallHeight; h++) {
                    spawned.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, base.m_6630_(h), state));
                }
            }
            // This batch is removed after a delay of 4, while a new batch appears every second
            // step. Removal does not depend on the sweep still running.
            DelayedTaskScheduler.schedule(() -> spawned.forEach(FallingBlockEntity::m_146870_), 4);
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:flame"));
        // An unresolved particle skips only the visuals; damage still runs.
        if (particle != null) {
            // The particle line is drawn at half the wall height, using two points per column gap.
            SpellMakerUtil.spawnParticleLine(level, particle, wallStart.m_82520_(0, wallHeight * 0.5, 0),
                    wallEnd.m_82520_(0, wallHeight * 0.5, 0), pointCount * 2);
        }

        // Damage runs only on ticks that are multiples of tickInterval; the HashSet keeps one
        // check from damaging the same entity twice. The hurt cooldown is cleared before each hit,
        // so checks closer together than the cooldown still land.
        if (tick % tickInterval == 0) {
            // Thickness is floored at 0.3, so a zero or negative setting still gives the wall
            // contact width.
            float thickness = Math.max(0.3f, p.getFloat("wallThickness", 1.5f));
            float damage = p.getFloat("damagePerTick", 3f);
            String school = p.getString("school", "irons_spellbooks:fire");
            Set<LivingEntity> hit = new HashSet<>();
            for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, wallStart, wallEnd, caster, thickness)) {
                if (hit.add(e)) {
                    e.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
                }
            }
        }

        // Every step reschedules itself; there is no loop. Each call carries the same startAnchor
        // and axes, so the path is fixed at cast time.
        DelayedTaskScheduler.schedule(() -> sweepTick(level, caster, p, startAnchor, forward, right,
                tick + 1, tickInterval, sweepDurationTicks), 1);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // Casts a ray from 2 above the point to 8 below it against block colliders, ignoring
        // fluids.
        HitResult hit = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // If the ray misses, for example over a drop deeper than 8, the column stays at the
        // unsnapped height.
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues p) {
        Item item = SpellMakerUtil.resolveItem(p.getResourceLocation("wallBlockVisual", "minecraft:magma_block"));
        // Turns the chosen item into its block. If that block is Blocks.f_50016_, Blocks.f_50450_
        // is used in its place.
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50450_;
        return block.m_49966_();
    }
}
