/*
 * Bounces an orb between the caster and one chosen target, striking the target on each arrival and
 * speeding up on each return to the caster. cast picks the living entity nearest the aim point and
 * gives up if there is none. Otherwise it launches orbTick from the caster's m_146892_ point,
 * heading toward the target. orbTick moves the orb speed blocks per call and reschedules itself
 * one tick later, flipping direction on arrival. The volley count, speed and elapsed ticks travel
 * as arguments rather than fields, so each cast's chain is independent. The chain stops after the
 * last volley, when either entity fails m_6084_, or once elapsed passes MAX_TICKS.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DeadMansVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Caps each cast's chain: every scheduled call adds one to elapsed, so an orb that never
     * arrives, for example against a target outrunning it, still stops after 600 calls.
     */
    private static final int MAX_TICKS = 600;

    @Override public String id() { return "dead_mans_volley"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Dead Man's Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Orb Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 24f, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 6f, "Radius Around the Aimed Point to Find the Target"),
                ParamDef.intParam("volleys", 5, "Hits on the Target"),
                ParamDef.floatParam("startSpeed", 0.6f, "Starting Orb Speed (blocks/tick)"),
                ParamDef.floatParam("speedGrowth", 0.15f, "Speed Added Each Return"),
                ParamDef.floatParam("baseDamage", 5f, "First Hit Damage"),
                ParamDef.floatParam("damageGrowth", 0.5f, "Damage Multiplier Added Per Volley (0.5 = +50%)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 24f)),
                params.getFloat("searchRadius", 6f), caster);
        // With no target found there is no sound and no orb.
        if (target == null) return;

        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.blaze.shoot", 1f, 1.4f);
        orbTick(level, caster, params, target, caster.m_146892_(), true, 0,
                params.getFloat("startSpeed", 0.6f), 0);
    }

    private void orbTick(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target,
                         Vec3 pos, boolean toward, int returnsSoFar, float speed, int elapsed) {
        if (!caster.m_6084_() || !target.m_6084_() || elapsed > MAX_TICKS) return;

        LivingEntity destination = toward ? target : caster;
        // The destination is read again each call, so the orb homes on a moving entity, aiming at
        // 0.6 of its m_20206_ above its m_20182_ point.
        Vec3 destPoint = destination.m_20182_().m_82520_(0, destination.m_20206_() * 0.6, 0);

        Vec3 delta = destPoint.m_82546_(pos);
        double dist = delta.m_82553_();

        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:electric_spark"));
        if (particle != null) {
            SpellParticles.send(level, particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.12, 0.12, 0.12, 0.02);
        }

        // The arrival threshold is at least one step length, so an orb within speed of the
        // destination counts as arrived instead of stepping past it and oscillating.
        if (dist <= Math.max(0.8, speed)) {
            if (toward) {
                int totalVolleys = Math.max(1, params.getInt("volleys", 5));
                // Damage grows linearly with completed returns; with base 5 and growth 0.5 the
                // hits deal 5, 7.5, 10, 12.5 and 15.
                float dmg = params.getFloat("baseDamage", 5f) * (1f + params.getFloat("damageGrowth", 0.5f) * returnsSoFar);
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, dmg, params.getString("school", "irons_spellbooks:lightning"), params);
                if (particle != null) {
                    SpellMakerUtil.sendParticleBurst(level, destPoint.f_82479_, destPoint.f_82480_, destPoint.f_82481_, params, particle);
                }
                SpellMakerUtil.playSoundId(level, destPoint, "minecraft:entity.lightning_bolt.impact", 0.6f, 1f + returnsSoFar * 0.15f);
                // returnsSoFar is 0 on the first hit, so with volleys = 5 the fifth hit
                // (returnsSoFar 4) ends the chain without sending the orb back.
                if (returnsSoFar + 1 >= totalVolleys) return;
                int nextReturns = returnsSoFar + 1;
                // The return counter increments when a hit happens, while the speed only increases
                // on the caster leg, so the first return still travels at startSpeed.
                DelayedTaskScheduler.schedule(() -> orbTick(level, caster, params, target, destPoint, false, nextReturns, speed, elapsed + 1), 1);
            } else {
                // Speed grows once per round trip: with defaults the outgoing legs run at 0.6,
                // 0.75, 0.9, 1.05 and 1.2 blocks per tick.
                float nextSpeed = speed + params.getFloat("speedGrowth", 0.15f);
                SpellMakerUtil.playSoundId(level, destPoint, "minecraft:entity.player.attack.knockback", 0.8f, 1.2f);
                DelayedTaskScheduler.schedule(() -> orbTick(level, caster, params, target, destPoint, true, returnsSoFar, nextSpeed, elapsed + 1), 1);
            }
            return;
        }

        // Scaling delta by speed/dist makes the step exactly speed long; dist is above max(0.8,
        // speed) here, so the division is never by zero.
        Vec3 next = pos.m_82549_(delta.m_82490_(speed / dist));
        DelayedTaskScheduler.schedule(() -> orbTick(level, caster, params, target, next, toward, returnsSoFar, speed, elapsed + 1), 1);
    }
}
