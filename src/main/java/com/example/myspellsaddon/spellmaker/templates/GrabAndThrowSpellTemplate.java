/*
 * Grabs one living entity and hurls it in three scheduled stages: cast picks the nearest one
 * within grabRange, nudges it and schedules launch after the wind-up. launch sets its velocity
 * from the look direction captured at cast time. track then runs once per tick, damaging whatever
 * is near the flying target, until it counts as landed or MAX_FLIGHT_TICKS is reached. impact hits
 * the thrown target for full damage and others in the crater radius for 60%. Each stage returns
 * silently if the caster or target fails m_6084_().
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Grab & throw (combo): grab the nearest foe, brief wind-up, then hurl them along
 * the caster's look direction. The flight is tracked tick-by-tick; any foe the
 * thrown target BOWLS THROUGH takes {@code passThroughDamage}; the flight ends when
 * the target lands or stops, with a crater of {@code impactDamage} on the thrown
 * target and a reduced share on everything around it.
 */
public class GrabAndThrowSpellTemplate implements SpellMakerTemplate {

    /** Safety cap on the tick-stepped flight (2s at 20tps). */
    private static final int MAX_FLIGHT_TICKS = 40;

    @Override public String id() { return "grab_and_throw"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Grab & Throw"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList so the shared slot and spell-only params can be appended;
        // defaults match the getter fallbacks used later.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Throw Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:explosion", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("grabRange", 4.0f, "Grab Range"),
                ParamDef.intParam("windupTicks", 6, "Wind-Up Before the Throw"),
                ParamDef.floatParam("throwSpeed", 1.6f, "Throw Speed (blocks/tick)"),
                ParamDef.floatParam("throwLift", 0.35f, "Upward Angle on the Throw"),
                ParamDef.floatParam("passThroughDamage", 5.0f, "Damage to Things It Bowls Through"),
                ParamDef.floatParam("passThroughRadius", 1.2f, "Bowl-Through Contact Radius"),
                ParamDef.floatParam("impactDamage", 10.0f, "Damage on the Thrown Enemy at the End"),
                ParamDef.floatParam("impactRadius", 3.0f, "End-Impact Crater Radius"),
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
        // When tryBoundSpellOverride reports true, the grab never happens.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // Only one target is ever grabbed per cast.
        LivingEntity target = SpellMakerUtil.findNearestLiving(
                level, caster.m_20182_(), v.getFloat("grabRange", 4.0f), caster);
        if (target == null) return; // nothing to grab — the cast is a no-op

        Vec3 dir = caster.m_20154_(); // captured at cast time, used after the wind-up
        // The grabbed target's motion is set to (0, 0.05, 0), giving a slight lift during the
        // wind-up.
        target.m_20334_(0, 0.05, 0);
        target.f_19864_ = true;

        // Clamped to at least 1 so the launch is always scheduled at least one tick after the
        // grab.
        int windup = Math.max(1, v.getInt("windupTicks", 6));
        DelayedTaskScheduler.schedule(() -> launch(level, caster, v, target, dir), windup);
    }

    private void launch(ServerLevel level, LivingEntity caster, ParamValues v,
                        LivingEntity target, Vec3 dir) {
        // If either side fails m_6084_() during the wind-up, the throw is dropped entirely and no
        // damage is dealt.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // A floor of 0.1 keeps the throw from starting motionless, which would read as landed as
        // soon as the tick > 2 guard allows.
        float speed = Math.max(0.1f, v.getFloat("throwSpeed", 1.6f));
        float lift = v.getFloat("throwLift", 0.35f);
        // Lift is added to the middle component before normalising, so the vector has length 1
        // before scaling; a level look (1, 0, 0) with lift 0.35 becomes about (0.944, 0.330, 0),
        // and at speed 1.6 about (1.51, 0.53, 0).
        Vec3 throwDir = new Vec3(dir.f_82479_, dir.f_82480_ + lift, dir.f_82481_).m_82541_();
        target.m_20256_(throwDir.m_82490_(speed));
        target.f_19864_ = true;
        track(level, caster, v, target, 0);
    }

    private void track(ServerLevel level, LivingEntity caster, ParamValues v,
                       LivingEntity target, int tick) {
        // Hitting MAX_FLIGHT_TICKS returns without calling impact, so a throw that never lands
        // deals no crater damage.
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_FLIGHT_TICKS) return;

        // Parameters are reread on every flight tick.
        float passDamage = v.getFloat("passThroughDamage", 5.0f);
        float passRadius = v.getFloat("passThroughRadius", 1.2f);
        String school = v.getString("school", "irons_spellbooks:nature");

        // the contact trail — bowl-through damage and trail particles
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:crit"));
        Vec3 at = target.m_20182_();
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, v, particle);
        }
        // applyDamage is called once per tick for each entity in passRadius, so a foe that stays
        // in contact for three ticks is hit three times; the thrown target itself is skipped.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, at, passRadius, caster)) {
            if (e == target) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, passDamage, school, v);
        }

        // Counts as landed when the m_165925_ measure of the motion drops below 0.02 or when
        // m_20096_() is true.
        boolean landed = target.m_20184_().m_165925_() < 0.02 || target.m_20096_();
        // Landing is ignored for ticks 0, 1 and 2, so a target still reading as slow or grounded
        // just after launch is not ended at once.
        if (landed && tick > 2) {
            impact(level, caster, v, target);
            return;
        }
        // Flight continues with the next tick one tick later.
        DelayedTaskScheduler.schedule(() -> track(level, caster, v, target, tick + 1), 1);
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target) {
        float impactDamage = v.getFloat("impactDamage", 10.0f);
        float impactRadius = v.getFloat("impactRadius", 3.0f);
        String school = v.getString("school", "irons_spellbooks:nature");
        ParticleOptions pp = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("impactParticle", "minecraft:explosion"));

        // The crater is centred on the target's position when it is judged landed.
        Vec3 at = target.m_20182_();
        if (pp != null) {
            SpellParticles.send(level, pp, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 12,
                    impactRadius * 0.3, 0.2, impactRadius * 0.3, 0.05);
        }
        // The thrown target takes full impactDamage; with the default 10, others within
        // impactRadius take 10 * 0.6 = 6.
        SpellMakerUtil.applyDamage(level, caster, caster, target, impactDamage, school, v);
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, at, impactRadius, caster)) {
            // Skipped so the thrown target is not hit a second time at the reduced share.
            if (e == target) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, impactDamage * 0.6f, school, v);
        }
    }
}
