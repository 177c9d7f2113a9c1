/*
 * Flies a bomb prop that homes in on the densest group of enemies and detonates with damage that
 * rises with the number caught. cast spawns the prop at the cast origin and starts fly with an
 * initial velocity and no target. fly advances one step per scheduled tick, passing position,
 * velocity and target on to the next call. Every fifth step it asks densest for a new aim point,
 * and it steers toward the target or falls under gravity when there is none. It explodes on
 * reaching the target, on entering a block with a non-empty shape, or when the fuse runs out.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A bomb that steers toward the largest nearby cluster of enemies, exploding all the harder on a crowd. */
public class CrowdSeekerSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "crowd_seeker"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Crowd Seeker"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Bomb Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("seekRange", 24f, "Seek Range"),
                ParamDef.floatParam("clusterRadius", 3.5f, "Cluster Radius"),
                ParamDef.floatParam("speed", 0.7f, "Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 8f, "Base Damage"),
                ParamDef.floatParam("bonusPerEnemy", 2f, "Bonus Damage per Enemy Caught"),
                ParamDef.floatParam("blastRadius", 3.5f, "Blast Radius"),
                ParamDef.intParam("fuseTicks", 120, "Max Flight (ticks)")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // The fuse is at least 10 ticks, and the prop's spawn argument is 10 ticks longer than the
        // fuse.
        int fuseTicks = Math.max(10, v.getInt("fuseTicks", 120));
        SpellVisualProp bomb = SpellVisualProp.spawn(level, origin, v, "mainVisual", "minecraft:fire_charge", fuseTicks + 10);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:item.firecharge.use", 1f, 0.8f);
        // The initial velocity is the look vector scaled by the raw speed setting plus a 0.3
        // upward kick. This speed is not floored, unlike the 0.2 minimum used while steering.
        fly(level, caster, v, bomb, origin, caster.m_20154_().m_82490_(v.getFloat("speed", 0.7f)).m_82520_(0, 0.3, 0), null, 0, fuseTicks);
    }

    /**
     * Returns the averaged position of the largest cluster within seekRange of from, lifted by
     * half the chosen candidate's m_20206_ value, or null when no enemies are found. Each
     * candidate counts every candidate within clusterRadius of it, itself included, so the cost
     * grows with the square of the enemy count. Example: A and B within 3.5 of each other and C
     * alone give counts 2, 2 and 1. The nearer of A and B to from wins the tie, and the aim point
     * is the mean of A and B.
     */
    private Vec3 densest(ServerLevel level, LivingEntity caster, Vec3 from, ParamValues v) {
        // The cluster radius is floored at 1.
        double clusterRadius = Math.max(1.0f, v.getFloat("clusterRadius", 3.5f));
        List<LivingEntity> candidates = DrawnSpellUtil.enemiesNear(level, caster, from, v.getFloat("seekRange", 24f));
        Vec3 best = null;
        int bestCount = 0;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            Vec3 centroid = Vec3.f_82478_;
            int count = 0;
            for (LivingEntity other : candidates) {
                if (other.m_20270_(candidate) <= clusterRadius) {
                    centroid = centroid.m_82549_(other.m_20182_());
                    count++;
                }
            }
            double dist = candidate.m_20238_(from);
            // A tie in count goes to the candidate with the smaller m_20238_ value from the bomb's
            // position.
            if (count > bestCount || (count == bestCount && dist < bestDist)) {
                bestCount = count;
                bestDist = dist;
                // count is at least 1 here, because it must exceed bestCount, which starts at 0,
                // so the divisor is never zero.
                best = centroid.m_82490_(1.0 / count).m_82520_(0, candidate.m_20206_() * 0.5, 0);
            }
        }
        return best;
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp bomb,
                     Vec3 pos, Vec3 velocity, Vec3 target, int elapsed, int fuseTicks) {
        // If the caster check fails, the bomb is removed without exploding.
        if (!caster.m_6084_()) { bomb.m_146870_(); return; }
        // Retargeting runs at elapsed 0, 5, 10 and so on, and a search that finds nothing keeps
        // the previous target.
        if (elapsed % 5 == 0) {
            Vec3 found = densest(level, caster, pos, v);
            if (found != null) target = found;
        }
        double speed = Math.max(0.2f, v.getFloat("speed", 0.7f));
        Vec3 newVelocity;
        if (target != null) {
            Vec3 wanted = target.m_82546_(pos).m_82541_().m_82490_(speed);
            // Steering blends 80% of the current velocity with 20% of the desired one and then
            // rescales to speed. Turns are therefore gradual, and speed stays constant while a
            // target exists.
            newVelocity = velocity.m_82490_(0.8).m_82549_(wanted.m_82490_(0.2)).m_82541_().m_82490_(speed);
        } else {
            // Without a target the bomb coasts, and its velocity loses 0.03 vertically per tick
            // with no speed cap.
            newVelocity = velocity.m_82520_(0, -0.03, 0);
        }
        Vec3 next = pos.m_82549_(newVelocity);
        bomb.place(next, newVelocity);
        if (elapsed % 2 == 0) {
            SpellParticles.send(level, SpellFx.particle(v, "particle", "minecraft:flame", ParticleTypes.f_123744_), next.f_82479_, next.f_82480_, next.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
        }
        // blocked is true when the block at next has a non-empty shape, so the bomb detonates at
        // the surface it enters.
        boolean blocked = !level.m_8055_(BlockPos.m_274446_(next)).m_60812_(level, BlockPos.m_274446_(next)).m_83281_();
        boolean reachedTarget = target != null && next.m_82554_(target) < 1.2;
        if (reachedTarget || blocked || elapsed >= fuseTicks) {
            bomb.m_146870_();
            double blastRadius = Math.max(1.0f, v.getFloat("blastRadius", 3.5f));
            int caught = DrawnSpellUtil.enemiesNear(level, caster, next, blastRadius).size();
            // Damage is the base plus bonusPerEnemy for each enemy beyond the first in the blast.
            // With defaults, 4 caught gives 8 + 2 × 3 = 14, while 0 or 1 caught gives 8.
            SpellFx.explode(level, caster, v, next, blastRadius, v.getFloat("damage", 8f) + v.getFloat("bonusPerEnemy", 2f) * Math.max(0, caught - 1), v.getString("school", "irons_spellbooks:fire"), 0.6);
            return;
        }
        // target may be reassigned above, so a final copy is captured for the scheduled lambda.
        Vec3 finalTarget = target;
        DelayedTaskScheduler.schedule(() -> fly(level, caster, v, bomb, next, newVelocity, finalTarget, elapsed + 1, fuseTicks), 1);
    }
}
