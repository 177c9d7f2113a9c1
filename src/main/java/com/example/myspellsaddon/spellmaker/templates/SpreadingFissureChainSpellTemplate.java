/*
 * Casts a chain of ground eruptions that walks forward from the caster along a flattened look
 * direction. cast() fixes the start point, direction, count and delay once. eruptionTick then
 * handles one eruption and schedules itself for the next index through DelayedTaskScheduler. Each
 * eruption stacks frozen falling-block props on the ground-snapped point and schedules their
 * removal after a linger time. It then sends particles and damages every living entity within the
 * radius of the unsnapped point. The chain stops early if caster.m_6084_() turns false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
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

public class SpreadingFissureChainSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard upper bound on how many consecutive eruptions one cast can chain together, regardless
     * of what {@code eruptionCount} is configured.
     */
    private static final int MAX_ERUPTION_COUNT = 16;

    /** Hard cap on how many falling-block spikes one eruption can punch up, regardless of what
     *  {@code eruptionSpikeHeight} is configured. */
    private static final int MAX_SPIKE_HEIGHT = 5;

    @Override public String id() { return "spreading_fissure_chain"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Spreading Fissure Chain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("eruptionBlockVisual", "minecraft:magma_block", "Eruption Spike Block Visual"),
                ParamDef.particleParam("eruptionParticle", "minecraft:lava", "Eruption Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("eruptionCount", 8, "Eruptions in the Chain (capped at 16)"),
                ParamDef.floatParam("eruptionSpacing", 2.0f, "Distance Between Each Eruption"),
                ParamDef.intParam("eruptionDelayTicks", 4, "Ticks Between Each Eruption Firing"),
                ParamDef.floatParam("eruptionRadius", 1.8f, "Radius of Each Individual Eruption"),
                ParamDef.floatParam("eruptionDamage", 6.0f, "Damage Per Eruption"),
                ParamDef.intParam("eruptionSpikeHeight", 2, "How Many Blocks Tall Each Eruption Spike Punches Up (capped at 5)"),
                ParamDef.intParam("eruptionSpikeLingerTicks", 10, "How Long Each Spike Stays Up Before Sinking Back Down"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Only the first and third components of the caster's m_20154_() vector are kept and the
        // second is zeroed, so the chain runs level with the ground instead of following the
        // vertical aim.
        Vec3 look = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        // If the flattened vector measures below 0.0001, a fixed (0, 0, 1) direction is used
        // instead, so the chain still has a usable direction to normalize.
        if (look.m_82556_() < 0.0001) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // The first eruption sits 1.5 blocks ahead of the caster along the flattened direction.
        Vec3 startPos = caster.m_20182_().m_82549_(look.m_82490_(1.5));
        // Clamped to 1..16: a configured 0 still gives one eruption, and a configured 30 gives 16.
        int count = Math.min(MAX_ERUPTION_COUNT, Math.max(1, values.getInt("eruptionCount", 8)));
        // The delay is at least 1 tick, so each eruption is scheduled on a later tick than the one
        // before it.
        int delay = Math.max(1, values.getInt("eruptionDelayTicks", 4));

        // Starts the self-scheduling chain at index 0, and the whole chain is captured with these
        // fixed arguments.
        eruptionTick(level, caster, values, startPos, look, 0, count, delay);
    }

    /**
     * Handles eruption number index, then schedules index + 1 after delay ticks. The spacing,
     * radius, damage and spike values are read from values again on every step.
     */
    private void eruptionTick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 dir, int index, int count, int delay) {
        // An early return ends the chain. It returns once every eruption has run and also returns
        // as soon as caster.m_6084_() is false.
        if (!caster.m_6084_() || index >= count) return;
        // For example, with spacing 2 and index 3, the centre is 6 blocks past start, which puts
        // it 7.5 blocks from the caster.
        Vec3 hitCenter = start.m_82549_(dir.m_82490_(values.getFloat("eruptionSpacing", 2.0f) * index));
        // Spikes stand on the ground below the eruption point; particles and damage use the unsnapped point
        Vec3 groundPos = groundSnap(level, caster, hitCenter);
        BlockPos blockPos = BlockPos.m_274561_(groundPos.f_82479_, groundPos.f_82480_, groundPos.f_82481_);
        BlockState state = resolveState(values);

        // Clamped to 1..5 props per eruption; a configured 0 still produces one spike.
        int spikeHeight = Math.min(MAX_SPIKE_HEIGHT, Math.max(1, values.getInt("eruptionSpikeHeight", 2)));
        List<FallingBlockEntity> spikes = new ArrayList<>(spikeHeight);
        for (int h = 0; h < spikeHeight; h++) {
            // Props are stacked by offsetting blockPos with m_6630_(h) for h from 0 up to
            // spikeHeight - 1.
            spikes.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, blockPos.m_6630_(h), state));
        }
        int linger = Math.max(1, values.getInt("eruptionSpikeLingerTicks", 10));
        // The lambda captures this eruption's own spike list, so every eruption removes only the
        // props it created, linger ticks later (at least 1).
        DelayedTaskScheduler.schedule(() -> spikes.forEach(Entity::m_146870_), linger);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("eruptionParticle", "minecraft:lava"));
        if (particle != null) {
            // The burst rises with the spike height. For example, with height 2 it is sent 0.2 +
            // 0.6 = 0.8 above the centre, as 12 particles.
            SpellParticles.send(level, particle, hitCenter.f_82479_, hitCenter.f_82480_ + 0.2 + spikeHeight * 0.3, hitCenter.f_82481_, 12, 0.4, 0.3, 0.4, 0.03);
        }

        float radius = values.getFloat("eruptionRadius", 1.8f);
        float damage = values.getFloat("eruptionDamage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        // The caster is passed to gatherInRadius and also serves as both attacker and source in
        // applyDamage.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, hitCenter, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }

        // Scheduling happens even after the last eruption. The call that follows then returns at
        // the index check.
        DelayedTaskScheduler.schedule(
                () -> eruptionTick(level, caster, values, start, dir, index + 1, count, delay),
                delay
        );
    }

    /**
     * Traces a ClipContext against block colliders only, ignoring fluids, from 2 above to 8 below
     * the point. It returns the trace's point unless the result type is MISS, and on MISS the
     * unsnapped point is returned.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 approx) {
        HitResult trace = level.m_45547_(new ClipContext(
                approx.m_82520_(0, 2.0, 0), approx.m_82520_(0, -8.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return trace.m_6662_() != HitResult.Type.MISS ? trace.m_82450_() : approx;
    }

    private static BlockState resolveState(ParamValues values) {
        ResourceLocation id = values.getResourceLocation("eruptionBlockVisual", "minecraft:magma_block");
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        // If the item resolves to the Blocks.f_50016_ constant, Blocks.f_50450_ is substituted, so
        // the spikes always get a block other than that constant.
        if (block == Blocks.f_50016_) block = Blocks.f_50450_;
        return block.m_49966_();
    }
}
