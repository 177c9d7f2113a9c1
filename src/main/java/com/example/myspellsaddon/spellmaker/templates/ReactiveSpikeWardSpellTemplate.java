/*
 * Arms a ward on the caster that checks every tick for living things nearby. When it finds one, it
 * raises a ring of spike columns and damages whatever lies between the caster and the ring. cast
 * starts watchTick, which carries the current tick and the tick its cooldown ends in each
 * rescheduled call rather than in fields. erupt builds the ring around the caster's position at
 * that moment, using groundSnap for each spike's base height and resolveState for the block they
 * show.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * DEFENSE. Arms a retaliation ward on the caster. While it lasts, if any living thing
 * comes within {@code triggerRadius}, the ward erupts: a ring of spikes rises around the
 * caster at {@code retaliateRadius}, each a column of frozen falling blocks, and everything
 * along the lines from the caster to the ring points takes damage once. After firing, the
 * ward waits {@code retriggerCooldownTicks} before it can fire again.
 */
public class ReactiveSpikeWardSpellTemplate implements SpellMakerTemplate {
    /* Upper caps for the ring size and spike height. */
    private static final int MAX_SPIKE_COUNT = 16;
    /**
     * These caps are used both to clamp the values in erupt and inside the parameter labels shown
     * for them.
     */
    private static final int MAX_SPIKE_HEIGHT = 5;

    @Override public String id() { return "reactive_spike_ward"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Reactive Spike Ward"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("spikeBlockVisual", "minecraft:amethyst_block", "Spike Block Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Spike Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("triggerRadius", 4.0F, "Radius That Triggers the Retaliation"),
            ParamDef.floatParam("retaliateRadius", 5.0F, "Radius the Retaliation Actually Hits"),
            ParamDef.intParam("spikeCount", 10, "Spikes in the Retaliation Ring (capped at " + MAX_SPIKE_COUNT + ")"),
            ParamDef.intParam("spikeHeight", 2, "Spike Height (capped at " + MAX_SPIKE_HEIGHT + ")"),
            ParamDef.intParam("spikeLingerTicks", 10, "How Long Each Spike Stays Up"),
            ParamDef.floatParam("collisionThickness", 1.0F, "Each Spike's Contact Sweep Thickness"),
            ParamDef.floatParam("damage", 6.0F, "Retaliation Damage"),
            ParamDef.intParam("retriggerCooldownTicks", 40, "Cooldown Before It Can Fire Again"),
            ParamDef.intParam("durationTicks", 200, "Total Ward Duration (ticks)")));
        // After the ward's own parameters come one particle slot and the spell-only group.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // A duration of zero or less becomes 1, so the watch loop makes exactly one check.
        int duration = Math.max(1, values.getInt("durationTicks", 200));
        // The first check runs at once during the cast, with no cooldown in force.
        watchTick(level, caster, values, 0, duration, 0);
    }

    /** Re-arming loop: each cycle re-checks whether anything is within trigger range. */
    private void watchTick(ServerLevel level, LivingEntity caster, ParamValues values, int tick, int duration, int cooldownUntil) {
        // Once this returns nothing is rescheduled; spikes already raised are still removed by
        // their own scheduled task.
        if (!caster.m_6084_() || tick >= duration) return;
        if (tick >= cooldownUntil) {
            float triggerRadius = values.getFloat("triggerRadius", 4.0F);
            // Any non-empty result inside triggerRadius around the caster fires the ward.
            if (!SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), triggerRadius, caster).isEmpty()) {
                erupt(level, caster, values);
                int cooldown = Math.max(1, values.getInt("retriggerCooldownTicks", 40));
                // With the default cooldown of 40, an eruption at tick 10 blocks new checks until
                // tick 50; the loop still runs each tick but skips the radius check.
                final int next = tick + cooldown;
                DelayedTaskScheduler.schedule(() -> watchTick(level, caster, values, tick + 1, duration, next), 1);
                return;
            }
        }
        // While cooling down, or when nothing was found, the loop goes on with cooldownUntil
        // unchanged.
        DelayedTaskScheduler.schedule(() -> watchTick(level, caster, values, tick + 1, duration, cooldownUntil), 1);
    }

    private void erupt(ServerLevel level, LivingEntity caster, ParamValues values) {
        // The ring centers on where the caster stands when it erupts, not where it was cast.
        Vec3 center = caster.m_20182_();
        // Spike count is held to 3..16 and height to 1..5, thickness to at least 0.1; radius and
        // damage are used as given.
        int spikeCount = Math.min(MAX_SPIKE_COUNT, Math.max(3, values.getInt("spikeCount", 10)));
        int spikeHeight = Math.min(MAX_SPIKE_HEIGHT, Math.max(1, values.getInt("spikeHeight", 2)));
        float retaliateRadius = values.getFloat("retaliateRadius", 5.0F);
        float collisionThickness = Math.max(0.1F, values.getFloat("collisionThickness", 1.0F));
        float damage = values.getFloat("damage", 6.0F);
        String school = values.getString("school", "irons_spellbooks:evocation");
        BlockState spikeState = resolveState(values);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        List<FallingBlockEntity> spikes = new ArrayList<>();
        // Lines from every spike meet at the caster, so this set keeps each target to one hit per
        // eruption.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < spikeCount; i++) {
            // With 10 spikes the ring points are 36 degrees apart, starting on the +x axis.
            double angle = Math.PI * 2.0 * i / spikeCount;
            Vec3 retaliatePoint = center.m_82520_(Math.cos(angle) * retaliateRadius, 0, Math.sin(angle) * retaliateRadius);
            Vec3 ground = groundSnap(level, caster, retaliatePoint);
            // The column's base is the block that contains the snapped ground point, and it stacks
            // upward from there.
            BlockPos base = BlockPos.m_274561_(ground.f_82479_, ground.f_82480_, ground.f_82481_);

            // A run of spikes from a single base block, extending up to spikeHeight.
            for (int h = 0; h < spikeHeight; h++) {
                spikes.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, base.m_6630_(h), spikeState));
            }
            // Eruption burst at the spike's tip.
            if (particle != null) {
                // The burst sits spikeHeight blocks above the ground point, at the column's top;
                // nothing is sent when no particle was resolved.
                SpellMakerUtil.sendParticleBurst(level, ground.f_82479_, ground.f_82480_ + spikeHeight, ground.f_82481_, values, particle);
            }

            // Direct retaliation hit along the caster-to-ring line.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, center, retaliatePoint, caster, collisionThickness)) {
                // The damage line uses the unsnapped ring point at the caster's height, so hits
                // follow a level line whatever the terrain under the spikes.
                if (hit.add(target)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
        int lingerTicks = Math.max(1, values.getInt("spikeLingerTicks", 10));
        // All columns from this eruption are removed together after at least 1 tick; if the
        // cooldown is shorter than the linger time, a later eruption can raise new columns before
        // these go.
        DelayedTaskScheduler.schedule(() -> spikes.forEach(Entity::m_146870_), lingerTicks);
    }

    /** Snaps {@code point} onto the first solid surface from 2 blocks above to 8 below it, else leaves it. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The downward clip spans only from 2 above to 8 below, so a ring point over a deeper drop
        // or under taller ground keeps its own height.
        HitResult ground = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return ground.m_6662_() == HitResult.Type.MISS ? point : ground.m_82450_();
    }

    private static BlockState resolveState(ParamValues values) {
        // An item with no block form gives air, which is swapped for a fixed fallback block so the
        // spikes are never air.
        var block = Block.m_49814_(SpellMakerUtil.resolveItem(values.getResourceLocation("spikeBlockVisual", "minecraft:amethyst_block")));
        if (block == Blocks.f_50016_) block = Blocks.f_152490_;
        return block.m_49966_();
    }
}
