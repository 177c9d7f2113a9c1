/*
 * Flies a homing bolt from the caster through a chain of targets, one leg per target. cast finds a
 * first living entity near the chest-height start point and aims straight at it. homeToward then
 * advances the bolt one HomingStepUtil step per scheduled tick and emits trail particles. On
 * arrival, homeToward damages an area around the bolt, adds the target to a copied hit set and
 * starts a new leg toward an unhit entity. Each chain step adds damagePerHit to the damage. A leg
 * ends silently on timeout or when the caster or target dies.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Trick shot: a bolt that homes onto each enemy in turn, hitting it and immediately locking onto the next. */
public class ChainHomingRicochetSpellTemplate implements SpellMakerTemplate {
    public String id() { return "chain_homing_ricochet"; }
    public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    public String displayName() { return "Chain Homing Ricochet"; }

    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Bolt Particle"),
                ParamDef.particleParam("chainParticle", "minecraft:crit", "Chain Hit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("acquireRange", 20F, "Target Acquire Range"),
                ParamDef.floatParam("boltSpeed", 1.8F, "Bolt Speed (Blocks/Tick)"),
                ParamDef.floatParam("turnStrength", 0.35F, "Turn Strength (0-1)"),
                ParamDef.intParam("maxLegTicks", 30, "Max Ticks Per Leg"),
                ParamDef.intParam("maxChainHits", 6, "Max Chain Hits"),
                ParamDef.floatParam("baseDamage", 4F, "Base Hit Damage"),
                ParamDef.floatParam("damagePerHit", 2.5F, "Extra Damage Per Chain Hit"),
                ParamDef.floatParam("collisionRadius", 1.3F, "Bolt Collision Thickness")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        ParticleOptions chainParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("chainParticle", "minecraft:crit"));
        // The bolt starts 1.2 blocks above the caster's feet. Targets are aimed at 1 block above
        // their feet, both here and in each homing step.
        Vec3 start = caster.m_20182_().m_82520_(0, 1.2, 0);
        // This exclusion set is empty and separate from the hit set, so the first target joins the
        // hit set only on arrival.
        LivingEntity firstTarget = acquireNext(level, caster, start, params.getFloat("acquireRange", 20F), new HashSet<>());
        if (firstTarget == null) return;
        Vec3 initialDirection = firstTarget.m_20182_().m_82520_(0, 1, 0).m_82546_(start).m_82541_();
        homeToward(level, caster, params, start, initialDirection, firstTarget, new HashSet<>(), boltParticle, chainParticle, 0, 0);
    }

    private void homeToward(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 position, Vec3 direction,
                            LivingEntity target, Set<LivingEntity> hit, ParticleOptions boltParticle, ParticleOptions chainParticle,
                            int chainIndex, int legTicks) {
        // A dead target ends the bolt outright, with no retargeting mid-leg.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        HomingStepUtil.Step step = HomingStepUtil.step(position, direction, target.m_20182_().m_82520_(0, 1, 0),
                params.getFloat("boltSpeed", 1.8F), params.getFloat("turnStrength", 0.35F));
        Vec3 next = step.position;
        if (boltParticle != null)
            SpellParticles.send(level, boltParticle, next.f_82479_, next.f_82480_, next.f_82481_, 8, 0.1, 0.1, 0.1, 0.01);
        if (step.arrived) {
            // Damage grows linearly with chain position. With the defaults, hit 1 deals 4, hit 2
            // deals 6.5 and hit 6 deals 4 + 5 * 2.5 = 16.5.
            float damage = params.getFloat("baseDamage", 4F) + chainIndex * params.getFloat("damagePerHit", 2.5F);
            if (chainParticle != null)
                SpellParticles.send(level, chainParticle, next.f_82479_, next.f_82480_, next.f_82481_, 22, 0.3, 0.3, 0.3, 0.03);
            // Damage is dealt to an area of radius collisionRadius at the arrival point, so
            // bystanders near the target can be hurt too.
            BranchingParticleUtil.damageArea(level, caster, next, params.getFloat("collisionRadius", 1.3F), damage,
                    params.getString("school", "irons_spellbooks:lightning"));
            // A copy is taken per leg, so each scheduled continuation carries its own snapshot of
            // targets already reached.
            Set<LivingEntity> hitSoFar = new HashSet<>(hit);
            hitSoFar.add(target);
            // maxChainHits counts arrivals and is clamped to at least 1. With 6, the chain stops
            // after the sixth arrival.
            if (chainIndex + 1 >= Math.max(1, params.getInt("maxChainHits", 6))) return;
            // The search centres on the arrival point. Only targets actually reached are excluded,
            // so an entity hurt only by the area damage can still be chosen.
            LivingEntity nextTarget = acquireNext(level, caster, next, params.getFloat("acquireRange", 20F), hitSoFar);
            if (nextTarget == null) return;
            Vec3 newDirection = nextTarget.m_20182_().m_82520_(0, 1, 0).m_82546_(next).m_82541_();
            DelayedTaskScheduler.schedule(() -> homeToward(level, caster, params, next, newDirection, nextTarget,
                    hitSoFar, boltParticle, chainParticle, chainIndex + 1, 0), 1);
            return;
        }
        // With maxLegTicks 30, a leg takes up to 31 steps (legTicks 0 to 30) and then gives up
        // without dealing damage.
        if (legTicks >= Math.max(1, params.getInt("maxLegTicks", 30))) return;
        // The step's updated heading is fed back so the turn builds up over the leg, and the hit
        // set passes through unchanged.
        DelayedTaskScheduler.schedule(() -> homeToward(level, caster, params, next, step.heading, target, hit,
                boltParticle, chainParticle, chainIndex, legTicks + 1), 1);
    }

    /**
     * Returns the first match in the order the level query yields, not the nearest. Any living
     * entity other than the caster qualifies. The box is a cube of half-width range, so its
     * corners reach beyond range.
     */
    private LivingEntity acquireNext(ServerLevel level, LivingEntity caster, Vec3 from, double range, Set<LivingEntity> exclude) {
        return level.m_6443_(LivingEntity.class,
                        new AABB(from.f_82479_ - range, from.f_82480_ - range, from.f_82481_ - range, from.f_82479_ + range, from.f_82480_ + range, from.f_82481_ + range),
                        e -> e != caster && e.m_6084_() && !exclude.contains(e)).stream().findFirst().orElse(null);
    }
}
