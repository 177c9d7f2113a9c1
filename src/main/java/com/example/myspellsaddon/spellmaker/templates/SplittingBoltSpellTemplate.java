/*
 * Casts a bolt from the caster that advances one segment per tick, damaging each living entity it
 * crosses at most once per cast. Each step measures distance from a fixed origin, draws particles
 * on the new segment, damages entities along it, and stops on a block hit or at the range limit.
 * When the bolt first passes the split distance it schedules two children turned by the split
 * angle about the vertical axis from that point; the children cannot split again. Parent and
 * children share one hit set and one step-depth budget.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bolt that advances one segment per tick and splits into a forked pair once it has travelled
 * the split distance, using {@link DelayedTaskScheduler} to run each next step a tick later
 * rather than recursing synchronously within the same call stack.
 *
 * Only a bound spell can replace the ability; there is no entity override.
 */
public class SplittingBoltSpellTemplate implements SpellMakerTemplate {
    /**
     * Step budget for the whole bolt: children inherit the parent's depth plus one, so the parent
     * and its forks together never take more than 60 steps along any one branch.
     */
    private static final int MAX_BOLT_STEPS = 60;

    @Override public String id() { return "splitting_bolt"; }
    @Override public String displayName() { return "Splitting Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20.0f, "Range Per Bolt"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("splitDistance", 6.0f, "Distance Before the Bolt Forks"),
                ParamDef.floatParam("splitAngleDegrees", 25.0f, "Angle Each Child Diverges By"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 dir = caster.m_20154_().m_82541_();
        // Starts at distance 0 with splitting allowed and an empty hit set that the whole cast
        // will share.
        bolt(level, caster, params, caster.m_146892_(), dir, 0.0, 0, true, new HashSet<>());
    }

    private void bolt(ServerLevel level, LivingEntity caster, ParamValues params,
                      Vec3 origin, Vec3 dir, double distance, int depth, boolean canSplit, Set<LivingEntity> alreadyHit) {
        // Checked before anything is drawn, so a dead caster or an exhausted step budget ends the
        // branch silently.
        if (!caster.m_6084_() || depth >= MAX_BOLT_STEPS) return;
        float range = params.getFloat("range", 20.0f);
        // Speed and thickness are floored at 0.05 so a zero or negative setting still moves and
        // still collides.
        float speed = Math.max(0.05f, params.getFloat("boltSpeed", 1.4f));
        float thickness = Math.max(0.05f, params.getFloat("collisionThickness", 0.5f));
        float splitDistance = params.getFloat("splitDistance", 6.0f);
        ParticleOptions particle =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));

        // Distances are measured from the fixed origin and capped at range; with speed 1.4 and
        // range 20 the steps end at 1.4, 2.8, 4.2 and so on up to 20.
        double nextDistance = Math.min(range, distance + speed);
        Vec3 segStart = origin.m_82549_(dir.m_82490_(distance));
        Vec3 segEnd = origin.m_82549_(dir.m_82490_(nextDistance));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, segStart, segEnd, 3);
        }
        float damage = params.getFloat("damage", 6.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, segStart, segEnd, caster, thickness)) {
            // Set.add returns false for entities already hit, so an entity is damaged at most once
            // even if both children pass through it.
            if (alreadyHit.add(hit)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
            }
        }

        HitResult block = level.m_45547_(new ClipContext(segStart, segEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The block check runs after damage, so entities on the final segment are still hit before
        // a wall stops the bolt.
        if (block.m_6662_() != HitResult.Type.MISS || nextDistance >= range) return;
        // With speed 1.4 and split distance 6, the fifth step reaches 7.0, which is the first to
        // pass 6, so the fork happens there.
        if (canSplit && nextDistance >= splitDistance) {
            // Spawn two children rotated left and right around the vertical axis, then stop this
            // parent -- each child starts a fresh run from the split point and cannot split again.
            double splitAngle = Math.toRadians(params.getFloat("splitAngleDegrees", 25.0f));
            // Both child directions rotate only x and z by plus or minus the split angle and keep
            // y, so a unit direction stays unit length.
            Vec3 left = new Vec3(
                    dir.f_82479_ * Math.cos(splitAngle) - dir.f_82481_ * Math.sin(splitAngle),
                    dir.f_82480_,
                    dir.f_82479_ * Math.sin(splitAngle) + dir.f_82481_ * Math.cos(splitAngle));
            Vec3 right = new Vec3(
                    dir.f_82479_ * Math.cos(-splitAngle) - dir.f_82481_ * Math.sin(-splitAngle),
                    dir.f_82480_,
                    dir.f_82479_ * Math.sin(-splitAngle) + dir.f_82481_ * Math.cos(-splitAngle));
            // Children start where this segment ended, at distance 0, so each child gets its own
            // full range from the fork point.
            Vec3 childOrigin = origin.m_82549_(dir.m_82490_(nextDistance));
            // Both children are scheduled for the next tick with canSplit false and the shared hit
            // set.
            DelayedTaskScheduler.schedule(() -> bolt(level, caster, params, childOrigin, left, 0, depth + 1, false, alreadyHit), 1);
            DelayedTaskScheduler.schedule(() -> bolt(level, caster, params, childOrigin, right, 0, depth + 1, false, alreadyHit), 1);
            return;
        }
        // Continues the same bolt next tick from the same origin, one speed-length further along.
        DelayedTaskScheduler.schedule(() -> bolt(level, caster, params, origin, dir, nextDistance, depth + 1, canSplit, alreadyHit), 1);
    }
}
