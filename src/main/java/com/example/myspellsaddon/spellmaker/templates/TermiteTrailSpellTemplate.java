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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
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
 * <b>Termite Trail</b> — SUMMON. Spawns several "termites": ground-hugging trails of
 * FallingBlockEntity props that fan out in different directions from the caster.
 * Each termite:
 * <ol>
 *     <li>Looks for the nearest living target within {@code huntRadius} on every step.</li>
 *     <li>Advances one step every {@code stepIntervalTicks}, steering toward that target
 *         with a random wobble of up to {@code wobbleDegrees} mixed in, so the trail
 *         drifts while still homing. Every step leaves a block segment that lingers for
 *         {@code segmentLingerTicks} and damages anything along the line just crawled.</li>
 *     <li>Stops once it runs out of steps or the caster is no longer alive.</li>
 * </ol>
 * {@code blockVisual} governs what the trail segments look like.
 */
public class TermiteTrailSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the per-termite step count; wanderSteps is clamped into 1..40, so a termite
     * never schedules more than 40 steps.
     */
    private static final int MAX_STEPS = 40;
    /**
     * termiteCount is clamped into 1..6 before the spawn loop.
     */
    private static final int MAX_TERMITES = 6;

    @Override public String id() { return "termite_trail"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Termite Trail"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mud", "Trail Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("termiteCount", 3, "Number of Termites, Each Crawling a Different Direction (capped at 6)"),
                ParamDef.floatParam("fanSpreadDegrees", 90.0f, "Initial Spread Between Termites"),
                ParamDef.floatParam("huntRadius", 20.0f, "Radius Each Termite Hunts For Its Own Target"),
                ParamDef.intParam("wanderSteps", 20, "Number of Steps Per Termite (capped at 40)"),
                ParamDef.floatParam("stepLength", 0.9f, "Distance Covered Per Step"),
                ParamDef.floatParam("wobbleDegrees", 55.0f, "Random Wobble Mixed Into the Homing Turn Each Step"),
                ParamDef.intParam("stepIntervalTicks", 3, "Ticks Between Steps"),
                ParamDef.intParam("segmentLingerTicks", 25, "How Long Each Trail Segment Stays"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Trail Contact Thickness"),
                ParamDef.floatParam("damage", 3.0f, "Damage Per Segment Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 eyeDir = caster.m_20154_();
        Vec3 flat = new Vec3(eyeDir.f_82479_, 0.0, eyeDir.f_82481_);
        // Looking straight up or down leaves almost no horizontal component, so the heading falls
        // back to +Z instead of normalising a near-zero vector.
        Vec3 baseDir = flat.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        int count = Math.min(MAX_TERMITES, Math.max(1, v.getInt("termiteCount", 3)));
        double fan = Math.toRadians(v.getFloat("fanSpreadDegrees", 90.0f));
        int steps = Math.min(MAX_STEPS, Math.max(1, v.getInt("wanderSteps", 20)));

        for (int i = 0; i < count; i++) {
            // Spreads the termites evenly over the fan centred on the look direction; with 3
            // termites frac is -0.5, 0 and 0.5, so a 90 degree fan gives headings of -45, 0 and
            // +45 degrees before jitter.
            double frac = count == 1 ? 0.0 : (i / (double) (count - 1) - 0.5);
            // Small extra per-spawn jitter on top of the fan so two termites spawned close
            // together don't end up on perfectly identical headings.
            double jitter = (level.f_46441_.m_188500_() - 0.5) * Math.toRadians(15.0);
            double yaw = frac * fan + jitter;
            double cos = Math.cos(yaw), sin = Math.sin(yaw);
            // Rotates baseDir about the vertical axis by yaw, keeping the heading flat on the
            // ground plane.
            Vec3 heading = new Vec3(baseDir.f_82479_ * cos - baseDir.f_82481_ * sin, 0.0,
                    baseDir.f_82479_ * sin + baseDir.f_82481_ * cos).m_82541_();

            // Each termite starts one block out along its own heading, not at the caster's feet.
            Vec3 start = caster.m_20182_().m_82549_(heading.m_82490_(1.0));
            Vec3 groundStart = groundSnap(level, caster, start);
            wander(level, caster, v, groundStart, heading, 0, steps);
        }
    }

    /**
     * Runs one step and schedules the next, so a termite lives as a chain of delayed tasks; step
     * counts up from 0 and the chain stops once step reaches maxSteps or the caster dies.
     */
    private void wander(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 pos, Vec3 heading, int step, int maxSteps) {
        if (!caster.m_6084_() || step >= maxSteps) return;

        // Re-acquire the nearest current living target every step (it may have moved or
        // died) — this naturally gives up / picks a new one if the original is gone
        // rather than locking onto a dead/despawned one for the rest of the walk.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, v.getFloat("huntRadius", 20.0f), caster);
        Vec3 towardTarget = target != null ? target.m_20182_().m_82546_(pos) : heading;
        Vec3 groundDir = new Vec3(towardTarget.f_82479_, 0.0, towardTarget.f_82481_);
        // A target standing almost directly above or below gives no usable ground direction, so
        // the previous heading is kept.
        Vec3 desired = groundDir.m_82556_() < 1.0e-4 ? heading : groundDir.m_82541_();
        // Small random jitter every single step — the "wander" part of this, on top of
        // plain homing — so the path zig-zags even while it's broadly closing on its target.
        double wander = Math.toRadians((level.f_46441_.m_188500_() * 2.0 - 1.0) * v.getFloat("wobbleDegrees", 55.0f));
        double cos = Math.cos(wander), sin = Math.sin(wander);
        Vec3 newHeading = new Vec3(desired.f_82479_ * cos - desired.f_82481_ * sin, 0.0,
                desired.f_82479_ * sin + desired.f_82481_ * cos).m_82541_();

        // Step length has a floor of 0.1 so a zero or negative setting still makes progress; the
        // new point is snapped back onto the ground.
        Vec3 moved = groundSnap(level, caster,
                pos.m_82549_(newHeading.m_82490_(Math.max(0.1f, v.getFloat("stepLength", 0.9f)))));

        // Leave a trail segment at the new position; it is removed after the linger time.
        BlockState segState = resolveState(v);
        List<FallingBlockEntity> segment = new ArrayList<>();
        segment.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                BlockPos.m_274561_(moved.f_82479_, moved.f_82480_, moved.f_82481_), segState));

        float segR = Math.max(0.1f, v.getFloat("collisionThickness", 0.6f));
        float damage = v.getFloat("damage", 3.0f);
        String school = v.getString("school", "irons_spellbooks:nature");
        // Guards against one entity being hit twice if the line gather returns it more than once;
        // the set is fresh each step, so the same mob can still be hit again on a later step.
        Set<LivingEntity> hit = new HashSet<>();
        // Damage is taken along the segment from the previous point to the new one, not only at
        // the placed block.
        for (LivingEntity h : SpellMakerUtil.gatherAlongLine(level, pos, moved, caster, segR)) {
            if (hit.add(h)) SpellMakerUtil.applyDamage(level, caster, caster, h, damage, school, v);
        }

        int linger = Math.max(1, v.getInt("segmentLingerTicks", 25));
        // The segment list is captured by the removal task, so the prop is removed linger ticks
        // later whether or not the termite is still walking.
        DelayedTaskScheduler.schedule(() -> segment.forEach(Entity::m_146870_), linger);

        int stepInterval = Math.max(1, v.getInt("stepIntervalTicks", 3));
        // The interval has a floor of 1 tick, so a step is never scheduled in the same tick.
        DelayedTaskScheduler.schedule(() -> wander(level, caster, v, moved, newHeading, step + 1, maxSteps), stepInterval);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 pos) {
        // Casts from 2 blocks above down to 8 below; if nothing is hit in that span the point is
        // returned unchanged and the trail may float or sink.
        HitResult ground = level.m_45547_(new ClipContext(pos.m_82520_(0.0, 2.0, 0.0), pos.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return ground.m_6662_() != HitResult.Type.MISS ? ground.m_82450_() : pos;
    }

    private static BlockState resolveState(ParamValues v) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:mud"));
        Block block = Block.m_49814_(item);
        // An item with no block form maps to Blocks.f_50016_, which is swapped for
        // Blocks.f_220864_ so the segment still has a visible state.
        return (block == Blocks.f_50016_ ? Blocks.f_220864_ : block).m_49966_();
    }
}
