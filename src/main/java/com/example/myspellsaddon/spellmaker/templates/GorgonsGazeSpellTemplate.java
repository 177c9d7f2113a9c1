/*
 * Runs a boss spell in two timed phases driven by DelayedTaskScheduler: cast starts windupTick,
 * which reschedules itself one tick later until the wind-up count is reached and then calls gaze
 * once. gaze reads its parameters at that moment and keeps the targets in radius whose look
 * direction points toward the caster's eye. It damages each kept target and applies three timed
 * effects. When pinning is on, each hit target gets its own pinTick chain that re-anchors it every
 * tick for the petrify duration. Each chain stops early when its entity's m_6084_() check fails.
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

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Gorgon's gaze (boss): a wind-up telegraph around the caster's eyes, then every
 * target in range that is looking at the caster is damaged and petrified with
 * <b>Slowness + Mining Fatigue + Weakness</b> for a duration, and (PIN) optionally
 * anchored in place by cancelling its movement.
 */
public class GorgonsGazeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gorgons_gaze"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Gorgon's Gaze"; }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared
        // particle-slot and spell-only params are appended after; the defaults here match the
        // fallbacks passed to the getters in cast and gaze.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:witch", "Gaze Wind-Up Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("windupTicks", 30, "Wind-Up Before the Gaze Lands (ticks)"),
                ParamDef.floatParam("radius", 16.0f, "Gaze Radius"),
                ParamDef.floatParam("facingAngleDegrees", 60.0f, "Counts as 'Looking at You' Within (degrees)"),
                ParamDef.boolParam("requireLineOfSight", true, "Walls Block the Gaze"),
                ParamDef.floatParam("damage", 6.0f, "Petrify Damage"),
                ParamDef.intParam("petrifyTicks", 80, "Petrify Duration (ticks)"),
                ParamDef.intParam("slownessAmplifier", 4, "Slowness Amplifier While Petrified"),
                ParamDef.boolParam("pinInPlace", true, "Pin Petrified Targets in Place"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When tryBoundSpellOverride reports true, the whole template cast is skipped.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Wind-up is clamped to at least 1, so the t / windup divisions in windupTick never divide
        // by zero; windupTicks 0 still gives one telegraph tick (t = 0) before the gaze at t = 1.
        windupTick(level, caster, v, 0, Math.max(1, v.getInt("windupTicks", 30)));
    }

    private void windupTick(ServerLevel level, LivingEntity caster, ParamValues v, int t, int windup) {
        // Checked before every step, so if the caster fails m_6084_() mid wind-up the chain ends
        // and the gaze never fires.
        if (!caster.m_6084_()) return;
        // Reaching windup fires the gaze and returns without rescheduling, which ends the chain.
        if (t >= windup) { gaze(level, caster, v); return; }

        // On every other tick, three points a third of a turn apart are sent at the eye's height,
        // rotating 0.6 radians per tick.
        if (t % 2 == 0) {
            ParticleOptions particle = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("particle", "minecraft:witch"));
            if (particle != null) {
                // The ring shrinks linearly from 2.9 at t = 0 toward 0.4; with windup 30, t = 15
                // gives 2.5 * 0.5 + 0.4 = 1.65.
                double radius = 2.5 * (1.0 - (double) t / windup) + 0.4;
                double ang = t * 0.6;
                Vec3 c = caster.m_146892_();
                for (int s = 0; s < 3; s++) {
                    double a = ang + s * (Math.PI * 2.0 / 3.0);
                    SpellParticles.send(level, particle, c.f_82479_ + Math.cos(a) * radius, c.f_82480_,
                            c.f_82481_ + Math.sin(a) * radius,
                            1, 0, 0, 0, 0);
                }
            }
        }
        // A sound plays every 10 ticks and its pitch rises with progress, e.g. t = 20 of 30 gives
        // 0.8 + 0.8 * 20 / 30 ≈ 1.33.
        if (t % 10 == 0) {
            SpellMakerUtil.playSoundId(level, caster.m_20182_(),
                    "minecraft:entity.elder_guardian.ambient", 0.8f, 0.8f + 0.8f * t / windup);
        }
        // The next step is scheduled one tick ahead with the same ParamValues, so gaze reads
        // whatever values it holds when it finally fires.
        DelayedTaskScheduler.schedule(() -> windupTick(level, caster, v, t + 1, windup), 1);
    }

    private void gaze(ServerLevel level, LivingEntity caster, ParamValues v) {
        float radius = v.getFloat("radius", 16.0f);
        // The angle is clamped to 1..180 degrees; at 180 cosFov is -1 and the facing test passes
        // for any direction, while the default 60 gives cosFov 0.5.
        float fov = Math.max(1.0f, Math.min(180.0f, v.getFloat("facingAngleDegrees", 60.0f)));
        double cosFov = Math.cos(Math.toRadians(fov));
        boolean los = v.getBoolean("requireLineOfSight", true);
        float damage = v.getFloat("damage", 6.0f);
        String school = v.getString("school", "irons_spellbooks:nature");
        // Duration is at least 1 tick and the amplifier at least 0; the same duration drives all
        // three effects and the pin chain.
        int petrify = Math.max(1, v.getInt("petrifyTicks", 80));
        int slowness = Math.max(0, v.getInt("slownessAmplifier", 4));
        boolean pin = v.getBoolean("pinInPlace", true);

        Vec3 eye = caster.m_146892_();
        SpellMakerUtil.playSoundId(level, caster.m_20182_(),
                "minecraft:entity.elder_guardian.curse", 1.2f, 0.7f);
        SpellParticles.send(level, ParticleTypes.f_123747_, eye.f_82479_, eye.f_82480_, eye.f_82481_, 1, 0, 0, 0, 0);

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            // A near-zero squared length of this vector means the two eye points coincide, and the
            // target is skipped before the facing test would use it.
            Vec3 toEye = eye.m_82546_(target.m_146892_());
            if (toEye.m_82556_() < 1.0E-4) continue; // at the gaze point
            // The score is the cosine of the angle between the target's look and the direction to
            // the caster's eye; with fov 60, a target looking 70 degrees off scores about 0.34 <
            // 0.5 and is skipped.
            if (target.m_20154_().m_82541_().m_82526_(toEye.m_82541_()) < cosFov) continue;
            // Driven by the "Walls Block the Gaze" parameter: when it is on, a target whose
            // m_142582_(caster) check is false is skipped.
            if (los && !target.m_142582_(caster)) continue;

            // Damage lands before the effects, once per kept target.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            // the carrier stack: slowness + mining fatigue + weakness
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, petrify, slowness, false, true));
            // The second and third effects use fixed amplifiers 2 and 1; only the first takes the
            // configured slowness amplifier.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, petrify, 2, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, petrify, 1, false, true));

            // The particle is resolved again for each target; a null result skips the burst but
            // not the damage or effects.
            ParticleOptions particle = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("particle", "minecraft:witch"));
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, target.m_20185_(),
                        target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), v, particle);
            }

            // The anchor is the target's position at the moment of the hit, and the pin lasts the
            // same petrify ticks as the effects.
            if (pin) pinTick(level, target, target.m_20182_(), 0, petrify);
        }
    }

    /** Re-anchor movement to zero for the petrify window. */
    private void pinTick(ServerLevel level, LivingEntity e, Vec3 anchor, int t, int total) {
        // With petrify 80 the chain runs t = 0..79, ending earlier if the entity fails m_6084_().
        if (!e.m_6084_() || t >= total) return;
        // Motion is zeroed except the middle component, which keeps only non-positive values, so
        // the target can keep falling but cannot rise.
        e.m_20334_(0, Math.min(0, e.m_20184_().f_82480_), 0);
        // Once the m_82557_ measure from the anchor exceeds 0.25, the target is moved back to the
        // anchor's outer coordinates while keeping its own m_20186_() value.
        if (e.m_20182_().m_82557_(anchor) > 0.25) {
            e.m_6021_(anchor.f_82479_, e.m_20186_(), anchor.f_82481_);
        }
        e.f_19864_ = true;
        // Block particles every fifth tick, spread in proportion to the entity's m_20205_() and
        // m_20206_() values.
        if (t % 5 == 0) {
            SpellParticles.send(level, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                    e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(),
                    4, e.m_20205_() * 0.4, e.m_20206_() * 0.3, e.m_20205_() * 0.4, 0);
        }
        DelayedTaskScheduler.schedule(() -> pinTick(level, e, anchor, t + 1, total), 1);
    }
}
