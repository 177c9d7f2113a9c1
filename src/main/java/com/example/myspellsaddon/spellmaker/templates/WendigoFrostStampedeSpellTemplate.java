/*
 * Fans a number of spikes horizontally across a cone centred on the caster's facing. Each spike
 * runs its own chain that reschedules itself every tick. A chain moves its tip out from a locked
 * origin along a locked direction, linearly over the charge duration, and leaves a trail of
 * particles. It damages each entity near the tip once, using a per-spike struck set. On the final
 * tick it deals impale damage to everything at the tip and stops. Spikes do not share struck sets,
 * so one entity can take charge damage from several spikes.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** 冰霜鹿角冲锋：在施法者前方水平扇形内放出多枚鹿角，各自沿固定方向向前突进；途中碰到的生物各受一次冲刺伤害，
 *  突进结束时在角尖处造成最终穿刺伤害。每根鹿角的起点和方向在施法时锁定（不随施法者移动或转向改变）。
 *  扇面宽度、突进距离/时长、各段伤害与粒子均可调。 */
public class WendigoFrostStampedeSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on spikes, since each one runs its own per-tick chain.
     */
    private static final int MAX_SPIKE_COUNT = 32;

    @Override public String id() { return "wendigo_frost_stampede"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Wendigo Frost Stampede"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("antlerParticle", "minecraft:snowflake", "Antler Trail Particle"),
                ParamDef.particleParam("impaleParticle", "minecraft:crit", "Impale Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("spikeCount", 7, "Antler Spike Count"),
                ParamDef.floatParam("coneAngleDegrees", 70.0F, "Spread Cone Angle"),
                ParamDef.floatParam("chargeDistance", 8.0F, "Distance Each Antler Charges Forward"),
                ParamDef.intParam("chargeDurationTicks", 12, "Charge Duration Before Impale (ticks)"),
                ParamDef.floatParam("chargeDamage", 2.0F, "Damage to Anything Struck While Charging"),
                ParamDef.floatParam("impaleDamage", 10.0F, "Final Impale Damage"),
                ParamDef.floatParam("collisionRadius", 1.0F, "Antler Tip Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // One block above the caster's feet, fixed at cast time and captured by every spike.
        Vec3 origin = caster.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        Vec3 look = caster.m_20154_();
        // atan2(z, x) gives the horizontal heading of the look vector; pitch is ignored, so spikes
        // always travel level.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        int spikeCount = Math.min(MAX_SPIKE_COUNT, Math.max(1, v.getInt("spikeCount", 7)));
        double cone = Math.toRadians(v.getFloat("coneAngleDegrees", 70.0F));
        int duration = Math.max(1, v.getInt("chargeDurationTicks", 12));
        for (int i = 0; i < spikeCount; i++) {
            // t spreads evenly from 0 to 1. With 7 spikes in a 70° cone they sit at -35°, -23.3°,
            // …, +35° from the heading. A single spike uses 0.5 to fly straight ahead and avoid
            // dividing by zero.
            double t = spikeCount == 1 ? 0.5D : (double) i / (spikeCount - 1);
            double angle = baseAngle - cone / 2.0D + cone * t;
            // A unit vector in the horizontal plane built from the spike's angle.
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Each spike gets a fresh struck set, so per-spike hit tracking is independent.
            charge(level, caster, v, origin, direction, duration, 0, new HashSet<>());
        }
    }

    /**
     * Called for ticks 0 through duration inclusive, so duration + 1 calls in all, with the last
     * one doing the impale.
     */
    private void charge(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin, Vec3 direction,
                        int duration, int ticks, Set<LivingEntity> struck) {
        // If the caster dies, the chain is dropped without an impale.
        if (!caster.m_6084_()) return;
        float progress = (float) ticks / duration;
        // Progress is ticks/duration, capped at 1. With duration 12 and distance 8, tick 3 puts
        // the tip 2 blocks out; at tick 0 the tip sits at the origin.
        Vec3 tip = origin.m_82549_(direction.m_82490_(v.getFloat("chargeDistance", 8.0F) * Math.min(1.0F, progress)));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("antlerParticle", "minecraft:snowflake"));
        if (particle != null) {
            SpellParticles.send(level, particle, tip.f_82479_, tip.f_82480_, tip.f_82481_, 6, 0.15D, 0.15D, 0.15D, 0.01D);
        }
        float tipRadius = v.getFloat("collisionRadius", 1.0F);
        String school = v.getString("school", "irons_spellbooks:ice");
        // The impale ignores the struck set, so entities already hit while charging are hit again
        // here.
        if (ticks >= duration) {
            float impaleDamage = v.getFloat("impaleDamage", 10.0F);
            ParticleOptions impale = SpellMakerUtil.resolveParticle(v.getResourceLocation("impaleParticle", "minecraft:crit"));
            if (impale != null) {
                SpellParticles.send(level, impale, tip.f_82479_, tip.f_82480_, tip.f_82481_, 14, 0.2D, 0.2D, 0.2D, 0.03D);
            }
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, tip, tipRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, impaleDamage, school, v);
            }
            return;
        }
        float chargeDamage = v.getFloat("chargeDamage", 2.0F);
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, tip, tipRadius, caster)) {
            // Set.add returns false for an entity already in the set, which limits charge damage
            // to once per entity per spike.
            if (struck.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, chargeDamage, school, v);
            }
        }
        // Origin, direction and the struck set carry forward unchanged; only the tick count
        // advances.
        DelayedTaskScheduler.schedule(() -> charge(level, caster, v, origin, direction,
                duration, ticks + 1, struck), 1);
    }
}
