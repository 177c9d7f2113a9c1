/*
 * Grows ground-hugging vines from a point near an enemy, one step per tick, branching into extra
 * heads. cast finds the root point and a flat starting heading, then hands off to grow. grow
 * advances a head, snaps it to the ground, draws the segment, damages and slows whatever is within
 * the contact radius, and may fork a new head. It then schedules itself for the next tick. Every
 * head of one cast shares a single counter array that limits how many heads are created.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Capped vine growth: heads advance tick by tick, veering randomly and
 *  branching up to a capped number of heads, each stopping after a segment limit. */
public class CreepingVinesSpellTemplate implements SpellMakerTemplate {
    /**
     * Hard ceiling on heads per cast, whatever maxHeads is set to.
     */
    private static final int MAX_HEADS_CAP = 10;

    /**
     * Hard ceiling on steps per head, whatever segmentsPerHead is set to.
     */
    private static final int MAX_SEGMENTS_PER_HEAD = 60;

    @Override public String id() { return "creeping_vines"; }

    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override public String displayName() { return "Creeping Vines"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.particleParam("vineParticle", "minecraft:spore_blossom_air", "Vine Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range for the Vine Root"),
                ParamDef.floatParam("growPerTick", 0.7f, "Blocks the Head Advances Per Tick"),
                ParamDef.floatParam("wander", 0.25f, "How Much the Head Turns Randomly Per Tick"),
                ParamDef.intParam("segmentsPerHead", 30, "Segments Before a Head Stops"),
                ParamDef.intParam("maxHeads", 4, "Max Simultaneous Crawlers (capped at 10)"),
                ParamDef.intParam("branchIntervalTicks", 8, "Ticks Between Branch Attempts"),
                ParamDef.floatParam("vineThickness", 1f, "Vine Contact Radius"),
                ParamDef.floatParam("damage", 3f, "Thorn Damage Per Contact"),
                ParamDef.floatParam("rootSlow", 0.4f, "Velocity Kept by a Rooted Target (0-1)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // The root is chosen by DrawnSpellUtil from enemies within aimRange. Growth starts there,
        // not at the caster.
        Vec3 root = DrawnSpellUtil.enemyFeetPoint(level, entity, values.getFloat("aimRange", 16f));

        // Initial heading follows the caster's horizontal look direction.
        final Vec3 look = entity.m_20154_();
        Vec3 heading = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves a near-zero flat vector that cannot be
        // normalized, so the heading falls back to +Z.
        if (heading.m_82556_() < 1.0E-4) heading = new Vec3(0, 0, 1);
        heading = heading.m_82541_();

        // The starting head begins at segment 0, and the shared counter starts at 1 to count this
        // head.
        grow(level, entity, values, root, heading, 0, new int[] {1});
    }

    /** Advance one head a growth-sized step, paint the vine, damage what it touches,
     *  occasionally fork a new head, and reschedule itself next tick. */
    private void grow(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 head, Vec3 heading, int segment, int[] headCount) {
        // Every head stops growing once the caster dies, because no further steps are scheduled.
        if (!caster.m_6084_()) return;

        // The segment limit is clamped to 1..60 and is counted separately for each head.
        int maxSegments = Math.min(MAX_SEGMENTS_PER_HEAD, Math.max(1, values.getInt("segmentsPerHead", 30)));
        if (segment >= maxSegments) return;

        float growth = values.getFloat("growPerTick", 0.7f);
        float wander = values.getFloat("wander", 0.25f);
        float thickness = values.getFloat("vineThickness", 1f);
        float damage = values.getFloat("damage", 3f);
        float rootSlow = values.getFloat("rootSlow", 0.4f);
        String school = values.getString("school", "irons_spellbooks:nature");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("vineParticle", "minecraft:spore_blossom_air"));

        // Veer along the ground.
        double turn = (level.f_46441_.m_188500_() - 0.5) * 2.0 * wander;
        // Rotates the heading about the vertical axis by the turn angle and keeps it flat and unit
        // length.
        Vec3 next = new Vec3(
                heading.f_82479_ * Math.cos(turn) - heading.f_82481_ * Math.sin(turn), 0,
                heading.f_82479_ * Math.sin(turn) + heading.f_82481_ * Math.cos(turn)).m_82541_();
        Vec3 nextHead = head.m_82549_(next.m_82490_(growth));

        // Casts a ray from 2 blocks above to 4 blocks below the new point. The vine sits 0.1 above
        // any hit, and on a miss it keeps the unsnapped point, which may float or sink.
        HitResult ground = level.m_45547_(new ClipContext(
                nextHead.m_82520_(0, 2, 0), nextHead.m_82520_(0, -4, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (ground.m_6662_() != HitResult.Type.MISS) nextHead = ground.m_82450_().m_82520_(0, 0.1, 0);

        // Paint the vine segment and bite whoever it touches.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, head, nextHead, 4);
        // Runs every step, so a target standing in a vine's path can be hit by several consecutive
        // segments or by several heads.
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, nextHead, thickness, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, values);
            // Keep only part of the target's horizontal velocity to root it.
            hit.m_20256_(hit.m_20184_().m_82542_(rootSlow, 1.0, rootSlow));
            // Marks the entity so the changed velocity is sent to clients.
            hit.f_19864_ = true;
        }

        // Periodically fork a sub-head while under the head cap.
        int branchEvery = Math.max(1, values.getInt("branchIntervalTicks", 8));
        int maxHeads = Math.min(MAX_HEADS_CAP, Math.max(1, values.getInt("maxHeads", 4)));
        // A fork is only attempted on nonzero multiples of the interval, below the head cap, and
        // with 60% chance. With interval 8 and 30 segments, attempts happen at segments 8, 16 and
        // 24.
        if (segment > 0 && segment % branchEvery == 0
                && headCount[0] < maxHeads && level.f_46441_.m_188501_() < 0.6f) {
            // The counter rises before the fork runs and is never lowered, so maxHeads limits the
            // total heads created per cast, not how many grow at once.
            headCount[0]++;
            // The fork splits 50° to the left or right of the current heading, chosen at random.
            double fork = Math.toRadians(50) * (level.f_46441_.m_188499_() ? 1 : -1);
            Vec3 forkHeading = new Vec3(
                    next.f_82479_ * Math.cos(fork) - next.f_82481_ * Math.sin(fork), 0,
                    next.f_82479_ * Math.sin(fork) + next.f_82481_ * Math.cos(fork)).m_82541_();
            Vec3 forkStart = nextHead;
            // The fork starts at segment 0, so it gets a full segment budget of its own. It shares
            // headCount so later forks see the increased total.
            DelayedTaskScheduler.schedule(() ->
                    grow(level, caster, values, forkStart, forkHeading, 0, headCount), 1);
        }

        // Main head carries on next tick.
        Vec3 continueFrom = nextHead;
        // The main head continues next tick from the snapped point, using the turned heading as
        // its new direction.
        DelayedTaskScheduler.schedule(() ->
                grow(level, caster, values, continueFrom, next, segment + 1, headCount), 1);
    }
}
