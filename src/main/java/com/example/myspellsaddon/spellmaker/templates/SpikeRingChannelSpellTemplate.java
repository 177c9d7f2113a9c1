/*
 * Runs a channeled attack: cast clamps the duration and starts channelTick, which reschedules
 * itself every tick and calls pulseRing on each interval boundary while the caster is alive. Each
 * pulse builds a ring of short columns of frozen falling-block props around the caster's current
 * position, with each spike snapped to the ground. It then sends a particle burst above each
 * spike, damages entities within the ring radius, and schedules that pulse's props for discard
 * after a linger delay. Parameters are read again on every tick and pulse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// A channeled spell: while the caster stays alive, a ring of spikes punches up around them every tickInterval ticks.
public class SpikeRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * cast clamps channelTicks into 1 to 200.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound for the column height of each spike in pulseRing.
     */
    private static final int MAX_SPIKE_HEIGHT = 5;

    @Override
    public String id() {
        return "spike_ring_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Spike Ring Channel";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("spikeBlockVisual", "minecraft:amethyst_block", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                ParamDef.floatParam("ringRadius", 5.0f, "Ring Radius Around the Caster"),
                ParamDef.intParam("ringSteps", 16, "Spikes Per Pulse"),
                ParamDef.intParam("spikeHeight", 2, "How Many Blocks Tall Each Spike Punches Up (capped at 5)"),
                ParamDef.intParam("spikeLingerTicks", 10, "How Long Each Spike Stays Up Before Sinking Back Down"),
                ParamDef.floatParam("damagePerPulse", 4.0f, "Damage Per Pulse")
        ));
        // One particle slot is added before the shared spell-only parameters.
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // For example, channelTicks 500 becomes 200 and 0 becomes 1.
        int total = Math.min(MAX_CHANNEL_TICKS, Math.max(1, params.getInt("channelTicks", 100)));
        // Starting at elapsed 0 makes the first pulse fire at once, because 0 is a multiple of
        // every interval.
        channelTick(level, caster, params, 0, total);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues params, int elapsed, int total) {
        // Once this returns, no further task is scheduled; spikes already placed are still removed
        // by their own delayed discard.
        if (!caster.m_6084_() || elapsed >= total) {
            return;
        }
        int interval = Math.max(1, params.getInt("tickInterval", 20));
        // With total 100 and interval 20, pulses fire at elapsed 0, 20, 40, 60 and 80, five in
        // all.
        if (elapsed % interval == 0) {
            pulseRing(level, caster, params);
        }
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, params, elapsed + 1, total), 1);
    }

    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues params) {
        float ringRadius = params.getFloat("ringRadius", 5.0f);
        // At least four spikes per ring, and spikeHeight is held between 1 and 5.
        int ringSteps = Math.max(4, params.getInt("ringSteps", 16));
        int spikeHeight = Math.min(MAX_SPIKE_HEIGHT, Math.max(1, params.getInt("spikeHeight", 2)));
        float damage = params.getFloat("damagePerPulse", 4.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        // The centre is read when the pulse fires, so each ring forms around wherever the caster
        // is standing at that moment.
        Vec3 center = caster.m_20182_();
        BlockState state = resolveState(params);
        ResourceLocation particleId = params.getResourceLocation("particle", "minecraft:crit");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(particleId);

        List<FallingBlockEntity> spawned = new ArrayList<>();
        for (int i = 0; i < ringSteps; i++) {
            // Angles are evenly spaced from the +x side; with 16 steps, neighbouring spikes are
            // π/8 apart.
            double angle = (Math.PI * 2.0 * i) / ringSteps;
            Vec3 horizontal = center.m_82520_(Math.cos(angle) * ringRadius, 0, Math.sin(angle) * ringRadius);
            horizontal = groundSnap(level, caster, horizontal);
            BlockPos anchor = BlockPos.m_274561_(horizontal.f_82479_, horizontal.f_82480_, horizontal.f_82481_);
            // Keep all spawned FallingBlockEntities in a list so we can remove them manually.
            for (int h = 0; h < spikeHeight; h++) {
                spawned.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, anchor.m_6630_(h), state));
            }
            // A null particle skips only the burst; spikes and damage still happen.
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, horizontal.f_82479_, horizontal.f_82480_ + spikeHeight, horizontal.f_82481_, params, particle);
            }
        }

        int linger = Math.max(1, params.getInt("spikeLingerTicks", 10));
        // Each pulse discards only its own list, so overlapping pulses do not remove each other's
        // spikes.
        DelayedTaskScheduler.schedule(() -> spawned.forEach(Entity::m_146870_), linger);

        // Damage reaches every entity gathered within ringRadius of the centre, not only those
        // touching a spike.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, ringRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
        }
    }

    /**
     * Casts a ray from 2 blocks above the point to 8 below, against block collision shapes and
     * ignoring fluids; a hit returns the hit location, and a miss keeps the point. A point at y 70
     * over ground whose top is at 66 snaps to y 66.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 horizontal) {
        HitResult hit = level.m_45547_(new ClipContext(
                horizontal.m_82520_(0, 2, 0),
                horizontal.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster
        ));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : horizontal;
    }

    /**
     * A result equal to the compared block after converting the item is replaced with a fixed
     * fallback block.
     */
    private static BlockState resolveState(ParamValues params) {
        ResourceLocation rl = params.getResourceLocation("spikeBlockVisual", "minecraft:amethyst_block");
        Item item = SpellMakerUtil.resolveItem(rl);
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_152490_;
        }
        return block.m_49966_();
    }
}
