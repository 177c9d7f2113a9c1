/*
 * Scatters holes at random around a ground point near the caster's aim, then runs each hole as a
 * chain of tasks on DelayedTaskScheduler. cast picks each hole's position and a random first
 * delay. pop runs one round and schedules the next round. rise spawns the spike props one per step
 * into a list that a discard task in pop later empties. Every round rereads its timings from the
 * same ParamValues, and all holes stop at their next round once the caster is no longer alive.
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

/**
 * Popup spikes: holes are scattered around the aim point, and each hole repeatedly pops a
 * spike up, keeps it up for a while and removes it again, with a random gap between pops.
 * <p>
 * Spikes are built from frozen falling-block props stacked one block per step while rising.
 * Damage is dealt once per pop, to anything near the spike's middle, when it finishes rising.
 */
public class PopupSpikesSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bounds applied in cast and repeated in the parameter labels; holeCount and
     * roundsPerHole are clamped into 1..cap, so a request for 50 holes spawns 10.
     */
    private static final int MAX_HOLES = 10;
    private static final int MAX_ROUNDS = 5;

    @Override public String id() { return "popup_spikes"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Popup Spikes"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:iron_block", "Spike Block Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Pop Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("aimRange", 16f, "Aim Range"),
            ParamDef.floatParam("fieldRadius", 6f, "Radius Holes Are Scattered Within"),
            ParamDef.intParam("holeCount", 6, "Number of Holes (capped at " + MAX_HOLES + ")"),
            ParamDef.intParam("roundsPerHole", 3, "Pops Per Hole (capped at " + MAX_ROUNDS + ")"),
            ParamDef.intParam("spikeHeight", 2, "Spike Height in Blocks"),
            ParamDef.intParam("initialStaggerTicks", 30, "Max Random Delay Before a Hole's First Pop"),
            ParamDef.intParam("riseTicks", 3, "Ticks the Spike Takes to Pop Up"),
            ParamDef.intParam("activeTicks", 8, "How Long the Spike Stays Up and Dangerous"),
            ParamDef.intParam("retractTicks", 3, "Ticks the Spike Takes to Retract"),
            ParamDef.intParam("gapTicksMin", 15, "Min Gap Before the Same Hole Pops Again"),
            ParamDef.intParam("gapTicksMax", 40, "Max Gap Before the Same Hole Pops Again"),
            ParamDef.floatParam("spikeRadius", 1.1f, "Spike Contact Radius"),
            ParamDef.floatParam("popDamage", 6f, "Damage Dealt While a Spike Is Up"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 centre = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 16f));
        BlockState state = resolveState(v);
        int holeCount = Math.min(MAX_HOLES, Math.max(1, v.getInt("holeCount", 6)));
        int roundsPerHole = Math.min(MAX_ROUNDS, Math.max(1, v.getInt("roundsPerHole", 3)));
        float fieldRadius = v.getFloat("fieldRadius", 6f);
        int initialStagger = Math.max(0, v.getInt("initialStaggerTicks", 30));
        for (int h = 0; h < holeCount; h++) {
            // The angle is uniform over a full turn and the distance uniform in [0, fieldRadius),
            // so holes fall more densely near the centre than an even spread over the disc would
            // give.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = level.f_46441_.m_188500_() * fieldRadius;
            // The point is lifted 2 blocks before snapping, so groundSnap casts from 4 above to 6
            // below the aim height and can also find ground that rises toward the hole.
            Vec3 base = groundSnap(level, caster,
                centre.m_82520_(Math.cos(angle) * dist, 2.0, Math.sin(angle) * dist));
            // A hole's first pop lands between 1 and initialStagger + 1 ticks after the cast
            // (1..31 with the default 30), so holes start out of step; the leading 1 keeps the
            // delay above zero even when the stagger is 0.
            int stagger = 1 + level.f_46441_.m_188503_(initialStagger + 1);
            DelayedTaskScheduler.schedule(() -> pop(level, caster, v, state, base, 0, roundsPerHole), stagger);
        }
    }

    private void pop(ServerLevel level, LivingEntity caster, ParamValues v, BlockState state, Vec3 base,
                     int roundIndex, int roundsPerHole) {
        // Ends this hole's chain once every round has run or the caster has died; nothing is
        // rescheduled after this return.
        if (!caster.m_6084_() || roundIndex >= roundsPerHole) return;
        // Each timing is floored at 1 so a zero or negative setting can't collapse the schedule or
        // divide by zero in rise.
        int riseTicks = Math.max(1, v.getInt("riseTicks", 3));
        int activeTicks = Math.max(1, v.getInt("activeTicks", 8));
        int retractTicks = Math.max(1, v.getInt("retractTicks", 3));
        int spikeHeight = Math.max(1, v.getInt("spikeHeight", 2));
        // Shared by the rise steps, which append props to it, and the discard task, which removes
        // every prop in it.
        List<FallingBlockEntity> blocks = new ArrayList<>();
        rise(level, v, state, base, blocks, 0, spikeHeight, riseTicks);
        // The hit check runs once, riseTicks after the pop starts, centred at half the spike
        // height above the base, and is skipped if the caster has died in the meantime.
        DelayedTaskScheduler.schedule(() -> {
            if (!caster.m_6084_()) return;
            float radius = v.getFloat("spikeRadius", 1.1f);
            float damage = v.getFloat("popDamage", 6f);
            String school = v.getString("school", "irons_spellbooks:evocation");
            ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:crit"));
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, base.f_82479_,
                    base.f_82480_ + spikeHeight * 0.5, base.f_82481_, v, particle);
            }
            Vec3 tip = base.m_82520_(0, spikeHeight * 0.5, 0);
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, tip, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
            }
        }, riseTicks);
        // Props are discarded activeTicks after the last rise step (at least riseTicks), and
        // retractTicks only lengthens the wait before the next pop.
        DelayedTaskScheduler.schedule(() -> blocks.forEach(Entity::m_146870_),
            Math.max(riseTicks, spikeHeight) + activeTicks);

        int gapMin = Math.max(1, v.getInt("gapTicksMin", 15));
        // gapMax is raised to at least gapMin so the random bound below is never under 1.
        int gapMax = Math.max(gapMin, v.getInt("gapTicksMax", 40));
        // The next round waits for the full rise, active and retract time plus a random gap in
        // gapMin..gapMax; with the defaults that is 3 + 8 + 3 + 15..40, so 29 to 54 ticks.
        int nextDelay = riseTicks + activeTicks + retractTicks
            + (gapMin + level.f_46441_.m_188503_(gapMax - gapMin + 1));
        DelayedTaskScheduler.schedule(
            () -> pop(level, caster, v, state, base, roundIndex + 1, roundsPerHole), nextDelay);
    }

    private void rise(ServerLevel level, ParamValues v, BlockState state, Vec3 base,
                      List<FallingBlockEntity> blocks, int index, int total, int riseTicks) {
        if (index >= total) return;
        // BlockPos floors the coordinates, so each prop sits in the block column containing base,
        // one block higher per index.
        blocks.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
            BlockPos.m_274561_(base.f_82479_, base.f_82480_ + index, base.f_82481_), state));
        // The height splits riseTicks into equal steps of at least one tick. The last prop spawns
        // at (total - 1) * step, which stays below max(riseTicks, total), so pop's discard task
        // always runs after it. Example: riseTicks 3 and height 2 give step 1, props at ticks 0
        // and 1, damage at 3 and discard at 11.
        int step = Math.max(1, riseTicks / total);
        DelayedTaskScheduler.schedule(
            () -> rise(level, v, state, base, blocks, index + 1, total, riseTicks), step);
    }

    /** Drops a point onto the ground under it, or keeps it if no ground is found. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray runs from 2 above to 8 below the point against block collision shapes only, so
        // fluids don't stop it and a hole under water lands on the floor beneath.
        HitResult hit = level.m_45547_(new ClipContext(
            point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster));
        // On a miss the lifted point is kept as it is, so the spike can stand in the air.
        return hit.m_6662_() == HitResult.Type.MISS ? point : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues v) {
        var item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:iron_block"));
        Block b = Block.m_49814_(item);
        // Block.byItem gives air for an item with no block form; that case is replaced with a
        // fixed fallback block.
        if (b == Blocks.f_50016_) b = Blocks.f_50075_;
        return b.m_49966_();
    }
}
