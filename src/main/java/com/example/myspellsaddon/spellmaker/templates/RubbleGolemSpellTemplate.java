/*
 * Builds a summoned golem out of a column of frozen falling-block props that walks over the
 * ground, crushes what it touches and then collapses in a damaging burst. cast stacks the props
 * just ahead of the caster and starts walk. walk advances one step at a time, re-queuing itself
 * through DelayedTaskScheduler with the new position, heading, step count and a crushed set that
 * every step shares. Each step steers toward the nearest living target within huntRadius, adds a
 * random wobble and snaps to the ground with groundSnap. collapse ends the walk by removing every
 * prop and, if the caster still lives, dealing 1.5 times the crush damage in a radius.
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

public class RubbleGolemSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on the walk length, whatever maxSteps is set to: a configured 100 still yields
     * 40 steps.
     */
    private static final int MAX_STEPS = 40;

    @Override
    public String id() {
        return "rubble_golem";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Rubble Golem";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the spell-only params are
        // appended after it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobblestone", "Golem Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Step Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("huntRadius", 20.0F, "Radius to Hunt For a Target"),
                ParamDef.intParam("golemHeight", 3, "Golem Height in Blocks"),
                ParamDef.intParam("maxSteps", 25, "Max Steps Before Collapsing (capped at 40)"),
                ParamDef.floatParam("stepLength", 0.8F, "Distance Covered Per Step"),
                ParamDef.floatParam("wobbleDegrees", 35.0F, "Random Heading Wobble Per Step (degrees)"),
                ParamDef.intParam("stepIntervalTicks", 4, "Ticks Between Steps"),
                ParamDef.floatParam("collisionThickness", 1.2F, "Crush Contact Radius"),
                ParamDef.floatParam("damage", 5.0F, "Crush Damage"),
                ParamDef.floatParam("collapseRadius", 3.0F, "Final Collapse Burst Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, no golem is spawned at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // If the caster looks straight up or down, the horizontal part is near zero and cannot be
        // normalized, so the golem heads along +Z instead.
        Vec3 heading = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Start the golem a couple of blocks out from the caster.
        Vec3 start = groundSnap(level, caster, caster.m_20182_().m_82549_(heading.m_82490_(2.0)));
        BlockState state = resolveState(params);
        // Zero or negative heights still give a one-block golem.
        int golemHeight = Math.max(1, params.getInt("golemHeight", 3));
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int i = 0; i < golemHeight; i++) {
            // Prop i sits i blocks above the snapped start, and walk relies on this index as the
            // height offset when it moves the props.
            BlockPos cell = BlockPos.m_274561_(start.f_82479_, start.f_82480_ + i, start.f_82481_);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, cell, state));
        }

        // maxSteps is clamped to the range 1 to 40, so 0 becomes 1 and 60 becomes 40. The new
        // HashSet is the crushed set that all steps of this walk share.
        walk(level, caster, params, props, start, heading, golemHeight, 0, Math.min(MAX_STEPS, Math.max(1, params.getInt("maxSteps", 25))), new HashSet<>());
    }

    /** One step of the golem's walk; reschedules itself until the steps run out, the caster dies or the props are gone. */
    private void walk(ServerLevel level, LivingEntity caster, ParamValues params, List<FallingBlockEntity> props,
                      Vec3 pos, Vec3 heading, int golemHeight, int step, int maxSteps, Set<LivingEntity> crushed) {
        // The walk ends when the caster is dead, when the step budget is used up, or when every
        // prop has been removed. The collapse then happens at the last position reached.
        if (!caster.m_6084_() || step >= maxSteps || props.stream().noneMatch(Entity::m_6084_)) {
            collapse(level, caster, params, props, pos);
            return;
        }

        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, params.getFloat("huntRadius", 20.0F), caster);
        // With no target in range, the golem keeps its previous heading.
        Vec3 toward = target != null ? target.m_20182_().m_82546_(pos) : heading;
        Vec3 flatToward = new Vec3(toward.f_82479_, 0, toward.f_82481_);
        // A target straight above or below gives a zero horizontal vector, so the old heading is
        // kept.
        Vec3 desired = flatToward.m_82556_() < 0.0001 ? heading : flatToward.m_82541_();
        // Randomly wobble the heading each step.
        double wobble = Math.toRadians((level.f_46441_.m_188500_() * 2.0 - 1.0) * params.getFloat("wobbleDegrees", 35.0F));
        // Rotates the desired direction about the vertical axis by the wobble angle, which is
        // uniform in plus or minus wobbleDegrees. With 35 this gives a turn of up to 35 degrees
        // either way. The result is normalized again.
        Vec3 newHeading = new Vec3(
                desired.f_82479_ * Math.cos(wobble) - desired.f_82481_ * Math.sin(wobble),
                0,
                desired.f_82479_ * Math.sin(wobble) + desired.f_82481_ * Math.cos(wobble)
        ).m_82541_();
        // The step length has a floor of 0.1, so the golem always moves. The new point is dropped
        // onto the ground below it.
        Vec3 newPos = groundSnap(level, caster, pos.m_82549_(newHeading.m_82490_(Math.max(0.1F, params.getFloat("stepLength", 0.8F)))));

        for (int i = 0; i < props.size(); i++) {
            FallingBlockEntity prop = props.get(i);
            // Dead props are skipped, but the index still counts, so each surviving prop keeps its
            // own height slot.
            if (prop.m_6084_()) {
                prop.m_6034_(newPos.f_82479_, newPos.f_82480_ + i, newPos.f_82481_);
            }
        }

        float collisionThickness = Math.max(0.1F, params.getFloat("collisionThickness", 1.2F));
        float damage = params.getFloat("damage", 5.0F);
        String school = params.getString("school", "irons_spellbooks:nature");
        // Contact is tested around the middle of the column: a golem 3 blocks tall checks 1.5
        // above its feet.
        List<LivingEntity> crushable = SpellMakerUtil.gatherInRadius(level, newPos.m_82520_(0, golemHeight * 0.5, 0), collisionThickness, caster);
        for (LivingEntity living : crushable) {
            // Set.add returns false for an entity already present, so each entity takes crush
            // damage at most once per walk, even if it is touched on several steps.
            if (crushed.add(living)) {
                SpellMakerUtil.applyDamage(level, caster, caster, living, damage, school, params);
            }
        }

        // Compares squared distances: with a thickness of 1.2, a target within 1.44 squared blocks
        // of the new position ends the walk early in a collapse.
        if (target != null && newPos.m_82557_(target.m_20182_()) <= collisionThickness * collisionThickness) {
            collapse(level, caster, params, props, newPos);
            return;
        }

        // A floor of one tick between steps keeps a zero or negative interval from running a step
        // with no delay.
        int delay = Math.max(1, params.getInt("stepIntervalTicks", 4));
        // The next step gets this step's position and heading, so the walk is a chain of scheduled
        // tasks rather than stack recursion.
        DelayedTaskScheduler.schedule(() -> walk(level, caster, params, props, newPos, newHeading, golemHeight, step + 1, maxSteps, crushed), delay);
    }

    /** Clear the frozen props and, if the caster is still alive, let a final burst hurt everything nearby. */
    private void collapse(ServerLevel level, LivingEntity caster, ParamValues params, List<FallingBlockEntity> props, Vec3 pos) {
        // The props are removed before the caster check, so they are cleared even when the caster
        // has died.
        props.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) {
            return;
        }

        float collapseRadius = params.getFloat("collapseRadius", 3.0F);
        // The default damage of 5 becomes 7.5. The burst ignores the crushed set, so entities that
        // were already crushed can be hit again.
        float collapseDamage = params.getFloat("damage", 5.0F) * 1.5F;
        String school = params.getString("school", "irons_spellbooks:nature");
        List<LivingEntity> burst = SpellMakerUtil.gatherInRadius(level, pos, collapseRadius, caster);
        for (LivingEntity living : burst) {
            SpellMakerUtil.applyDamage(level, caster, caster, living, collapseDamage, school, params);
        }
    }

    /** Snap a point to the ground below it, or leave it unchanged if nothing is hit. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray runs from 2 blocks above the point to 8 below, against block colliders only and
        // ignoring fluids. A point more than 8 blocks above the ground is left where it is.
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster
        ));
        return hit.m_6662_() == HitResult.Type.MISS ? point : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues params) {
        var item = SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:cobblestone"));
        Block block = Block.m_49814_(item);
        // If the item resolves to the block compared here, a fixed substitute block is used
        // instead, so the props never take that state.
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50652_;
        }

        return block.m_49966_();
    }
}
