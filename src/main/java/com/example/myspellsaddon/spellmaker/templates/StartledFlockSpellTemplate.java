/*
 * Spawns a clamped number of frozen falling-block props in front of the caster and moves them as a
 * swarm over two timed phases, each step scheduled one tick after the last through
 * DelayedTaskScheduler. cast builds the Mote list and starts scatter, which pushes each prop along
 * its own random heading. When the scatter ticks run out, scatter hands the same list to charge,
 * which steers each heading toward the living entity nearest the caster and damages what each move
 * crosses. Both phases remove every prop if the caster stops being alive, and charge also removes
 * them when its own ticks end.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Scatter-then-charge swarm.
 *
 * <p>A handful of frozen falling-block motes spawn in front of the caster and
 * scatter in random directions. Once the scatter phase ends they charge,
 * steering with a capped turn rate toward the living entity nearest the
 * caster, and damage each entity they pass through at most once.</p>
 */
public class StartledFlockSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on motes per cast, applied in cast.
     */
    private static final int MAX_MOTES = 10;

    /** One steering mote: its prop entity and current heading. */
    private static final class Mote {
        final FallingBlockEntity prop;
        /**
         * Always a unit vector: it starts as a normalized scatter direction and is only replaced
         * by steerToward's result, which is itself unit length. charge relies on this when it uses
         * the heading's length as the fallback distance.
         */
        Vec3 dir;

        Mote(FallingBlockEntity prop, Vec3 dir) {
            this.prop = prop;
            this.dir = dir;
        }
    }

    @Override public String id() { return "startled_flock"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Startled Flock"; }

    /**
     * Adds the shared spell-only parameters to this template's own list. For each key read below,
     * the default here matches the fallback that read passes.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:calcite", "Mote Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Flight Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("moteCount", 6, "Number of Motes (capped at " + MAX_MOTES + ")"),
                ParamDef.intParam("scatterTicks", 12, "How Long the Scatter Phase Lasts"),
                ParamDef.floatParam("scatterSpeed", 0.3f, "Scatter Speed (randomized per mote)"),
                ParamDef.floatParam("huntRadius", 20f, "Radius to Hunt For a Target Once Charging"),
                ParamDef.intParam("chargeTicks", 20, "How Long the Charge Phase Lasts"),
                ParamDef.floatParam("chargeSpeed", 0.7f, "Charge Speed"),
                ParamDef.floatParam("maxTurnDegrees", 30f, "Max Heading Turn Per Tick While Charging (prevents snap-turning)"),
                ParamDef.floatParam("collisionThickness", 1f, "Contact Radius"),
                ParamDef.floatParam("damage", 4f, "Damage Per Mote Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound-spell override applies, it replaces this cast entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // The look vector is flattened to the horizontal plane. When the caster looks almost
        // straight up or down, the flattened vector is near zero and cannot be normalized, so a
        // fixed +Z heading is used instead.
        Vec3 horizontalLook = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Motes start 2.5 blocks ahead of the caster horizontally and 1.3 blocks above its
        // position.
        Vec3 start = caster.m_20182_().m_82549_(horizontalLook.m_82490_(2.5)).m_82520_(0, 1.3, 0);

        BlockState visual = resolveState(params);
        // moteCount is clamped into 1..MAX_MOTES: 15 becomes 10, and 0 or a negative value becomes
        // 1.
        int count = Math.min(MAX_MOTES, Math.max(1, params.getInt("moteCount", 6)));
        List<Mote> motes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each mote gets a uniform random horizontal angle and a vertical component in
            // -0.3..0.3 before normalizing, so the scatter stays mostly level.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double up = (level.f_46441_.m_188500_() - 0.5) * 0.6;
            Vec3 scatterDir = new Vec3(Math.cos(angle), up, Math.sin(angle)).m_82541_();
            // Every prop spawns in the same block position; they separate only through their
            // different headings.
            FallingBlockEntity prop = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(start.f_82479_, start.f_82480_, start.f_82481_), visual);
            motes.add(new Mote(prop, scatterDir));
        }

        // A scatterTicks value below 1 is raised to 1, so at least one scatter step runs before
        // charging.
        scatter(level, caster, params, motes, 0, Math.max(1, params.getInt("scatterTicks", 12)));
    }

    /**
     * Runs one scatter step per call and reschedules itself with tick+1. The motes list is shared
     * by every call, so the props and headings carry straight into charge.
     */
    private void scatter(ServerLevel level, LivingEntity caster, ParamValues params,
                         List<Mote> motes, int tick, int totalTicks) {
        if (!caster.m_6084_()) {
            motes.forEach(m -> m.prop.m_146870_());
            return;
        }
        // On the call after the last scatter step, the chain switches to charge with a fresh
        // damaged set, so hits only begin in the charge phase.
        if (tick >= totalTicks) {
            charge(level, caster, params, motes, 0, Math.max(1, params.getInt("chargeTicks", 20)),
                    new HashSet<>());
            return;
        }
        float scatterSpeed = params.getFloat("scatterSpeed", 0.3f);
        for (Mote m : motes) {
            // Props that are no longer alive are skipped but stay in the list.
            if (!m.prop.m_6084_()) continue;
            // Speed is re-rolled per mote every tick, between 0.6 and 1.4 times scatterSpeed. With
            // the default 0.3, each step moves 0.18 to 0.42 blocks.
            double speed = scatterSpeed * (0.6 + level.f_46441_.m_188500_() * 0.8);
            Vec3 next = m.prop.m_20182_().m_82549_(m.dir.m_82490_(speed));
            m.prop.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        }
        DelayedTaskScheduler.schedule(
                () -> scatter(level, caster, params, motes, tick + 1, totalTicks), 1);
    }

    /**
     * Runs one charge step per call, rescheduled each tick until totalTicks. damaged is a single
     * set shared by all motes and all ticks, so an entity hit by one mote is not damaged again by
     * any mote in this cast.
     */
    private void charge(ServerLevel level, LivingEntity caster, ParamValues params,
                        List<Mote> motes, int tick, int totalTicks, Set<LivingEntity> damaged) {
        if (!caster.m_6084_() || tick >= totalTicks) {
            motes.forEach(m -> m.prop.m_146870_());
            return;
        }
        float huntRadius = params.getFloat("huntRadius", 20f);
        // The target is re-picked every tick as the living entity nearest the caster, not the
        // mote, so the swarm can switch targets mid-charge. It is null when no entity is within
        // huntRadius.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), huntRadius, caster);
        float chargeSpeed = params.getFloat("chargeSpeed", 0.7f);
        float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 1f));
        float damage = params.getFloat("damage", 4f);
        float maxTurnDegrees = params.getFloat("maxTurnDegrees", 30f);
        String school = params.getString("school", "irons_spellbooks:evocation");

        for (Mote m : motes) {
            if (!m.prop.m_6084_()) continue;
            Vec3 from = m.prop.m_20182_();
            // With no target, the desired vector is just the current heading, so the mote keeps
            // flying straight and dist is 1.
            Vec3 toTarget = target != null
                    ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(from)
                    : from.m_82549_(m.dir).m_82546_(from);
            double dist = toTarget.m_82553_();
            // A mote almost at the target's mid-height point keeps its heading instead of dividing
            // by a near-zero distance.
            Vec3 desired = dist < 0.0001 ? m.dir : toTarget.m_82490_(1.0 / dist);
            // Steer toward the desired heading at a capped per-tick turn rate.
            m.dir = steerToward(m.dir, desired, maxTurnDegrees);

            // Travel is capped at chargeSpeed; otherwise it stops 0.1 short of the target point,
            // with a 0.02 floor. At dist 0.5 the mote moves 0.4; at dist 0.05 it moves 0.02. The
            // move follows the steered heading, which may still point away from the target.
            double travel = Math.min(chargeSpeed, Math.max(0.02, dist - 0.1));
            Vec3 to = from.m_82549_(m.dir.m_82490_(travel));
            m.prop.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
            // Entities are gathered along the whole segment from the old to the new position, not
            // only at the end point.
            for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
                // Set.add returns false for an entity already damaged, which enforces the
                // one-hit-per-cast rule.
                if (damaged.add(hit)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
                }
            }
        }
        DelayedTaskScheduler.schedule(
                () -> charge(level, caster, params, motes, tick + 1, totalTicks, damaged), 1);
    }

    /**
     * Rotates {@code current} toward {@code desired} by at most {@code maxDegrees},
     * using Rodrigues' rotation formula around the axis perpendicular to both.
     */
    private static Vec3 steerToward(Vec3 current, Vec3 desired, double maxDegrees) {
        // The dot product of the two unit headings is clamped to [-1, 1] because rounding can push
        // it slightly outside, where acos returns NaN.
        double dot = Math.max(-1.0, Math.min(1.0, current.m_82526_(desired)));
        double angle = Math.toDegrees(Math.acos(dot));
        // Within the turn limit the heading jumps straight to desired. With the default 30, a
        // 20-degree gap returns desired, while a 90-degree gap rotates by exactly 30 degrees.
        if (angle <= maxDegrees || angle < 0.0001) return desired;

        Vec3 axis = current.m_82537_(desired);
        // A near-zero cross product here means the headings point in opposite directions and there
        // is no unique axis, so the heading is left unchanged for this tick.
        if (axis.m_82556_() < 1e-8) return current;
        axis = axis.m_82541_();

        double theta = Math.toRadians(maxDegrees);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        Vec3 term1 = current.m_82490_(cos);
        Vec3 term2 = axis.m_82537_(current).m_82490_(sin);
        Vec3 term3 = axis.m_82490_(axis.m_82526_(current) * (1.0 - cos));
        // Normalizing keeps the returned heading unit length, as the Mote heading requires.
        return term1.m_82549_(term2).m_82549_(term3).m_82541_();
    }

    /**
     * Resolves the blockVisual item to a block and returns that block's default state,
     * substituting a fixed fallback block for one specific result.
     */
    private static BlockState resolveState(ParamValues params) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
                params.getResourceLocation("blockVisual", "minecraft:calcite")));
        if (block == Blocks.f_50016_) block = Blocks.f_152497_;
        return block.m_49966_();
    }
}
