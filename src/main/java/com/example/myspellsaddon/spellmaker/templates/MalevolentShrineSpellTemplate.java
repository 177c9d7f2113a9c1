/*
 * Runs a timed damage zone as a chain of one-tick tasks. cast plays the opening sound and calls
 * domainTick once with ticksElapsed 0, and each domainTick does its work and then schedules the
 * next call with ticksElapsed + 1. The fixed center, the ParamValues and the duration travel
 * through lambda arguments rather than fields, because the class has no fields and each cast keeps
 * its own state. On every tick the dome is drawn on even ticks, gathered entities are pushed at
 * the boundary when trapping is on, and cleaves land on the slash interval.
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
 * The Cleaving Domain — SIGNATURE category: a dome forms around the caster's
 * position, optionally keeps enemies inside by pushing them back at the
 * boundary, and cleaves everything inside at a fixed interval on a
 * self-rescheduling tick loop until the duration ends or the caster dies.
 */
public class MalevolentShrineSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "malevolent_shrine";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SIGNATURE;
    }

    @Override
    public String displayName() {
        return "Cleaving Domain";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Cleave Particle"),
                ParamDef.particleParam("domeParticle", "minecraft:crimson_spore", "Dome Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("radius", 10.0f, "Domain Radius"),
                ParamDef.intParam("durationTicks", 120, "Domain Duration (ticks)"),
                ParamDef.intParam("slashIntervalTicks", 5, "Ticks Between Cleaves"),
                ParamDef.floatParam("slashDamage", 3.0f, "Cleave Damage"),
                ParamDef.boolParam("trapInside", true, "Enemies Can't Leave the Domain"),
                ParamDef.floatParam("pushBackStrength", 0.6f, "Boundary Push-Back Strength")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The center is captured once here and passed unchanged through every domainTick, so every
        // tick works around this same point.
        Vec3 center = caster.m_20182_();
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.warden.emerge", 1.0f, 0.8f);
        // The duration is clamped to at least 1 so that at least one tick can run; a duration of
        // 120 produces calls for ticksElapsed 0 through 119.
        domainTick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 120)));
    }

    private void domainTick(ServerLevel level, LivingEntity caster, ParamValues p,
                            Vec3 center, int ticksElapsed, int durationTicks) {
        // This check runs before any work. Because nothing is rescheduled after this return, the
        // chain ends here for good.
        if (!caster.m_6084_() || ticksElapsed >= durationTicks) return;

        // The radius is re-read and clamped on every tick; a setting of 1 becomes 2.
        float radius = Math.max(2.0f, p.getFloat("radius", 10.0f));

        // Dome shell — random points on the upper hemisphere
        if (ticksElapsed % 2 == 0) {
            // The dome particle is resolved on every even tick. A null result skips the dome but
            // not trapping or cleaving.
            ParticleOptions domeParticle = SpellMakerUtil.resolveParticle(
                    p.getResourceLocation("domeParticle", "minecraft:crimson_spore"));
            if (domeParticle != null) {
                for (int i = 0; i < 40; i++) {
                    double theta = level.f_46441_.m_188500_() * Math.PI * 2;
                    double phi = Math.acos(level.f_46441_.m_188500_());
                    // px, py and pz place each point at distance radius from center, with theta as
                    // the angle around the vertical axis and phi as the angle down from it.
                    double px = center.f_82479_ + radius * Math.sin(phi) * Math.cos(theta);
                    double py = center.f_82480_ + radius * Math.cos(phi);
                    double pz = center.f_82481_ + radius * Math.sin(phi) * Math.sin(theta);
                    SpellParticles.send(level, domeParticle,
                            px, py, pz, 1, 0, 0, 0, 0);
                }
            }
        }

        // The 1.5-block margin lets entities just past the boundary be pushed back; a radius of 10
        // gathers entities out to 11.5.
        List<LivingEntity> inside = SpellMakerUtil.gatherInRadius(level, center, radius + 1.5, caster);
        boolean trap = p.getBoolean("trapInside", true);

        if (trap) {
            float pushStrength = p.getFloat("pushBackStrength", 0.6f);
            for (LivingEntity living : inside) {
                Vec3 offset = living.m_20182_().m_82546_(center);
                Vec3 horiz = new Vec3(offset.f_82479_, 0, offset.f_82481_);
                double dist = horiz.m_82553_();
                // Only entities whose horizontal distance exceeds radius - 0.7 are pushed, which
                // is 9.3 for a radius of 10. The second check skips a near-zero horizontal vector,
                // which has no direction to push along.
                if (dist > radius - 0.7 && horiz.m_82556_() > 1.0E-4) {
                    // Shove back toward the center at the boundary
                    Vec3 push = horiz.m_82541_().m_82490_(-pushStrength);
                    // Horizontal motion is replaced by the push. The vertical component of
                    // m_20184_() is kept only when it is not negative; otherwise it is set to 0.
                    living.m_20334_(push.f_82479_, Math.max(0, living.m_20184_().f_82480_), push.f_82481_);
                    living.f_19864_ = true;
                }
            }
        }

        // The interval is clamped to at least 1 so the modulo never divides by zero. With 5,
        // cleaves fall on ticks 0, 5, 10 and so on, giving 24 cleaves over 120 ticks.
        int slashInterval = Math.max(1, p.getInt("slashIntervalTicks", 5));
        if (ticksElapsed % slashInterval == 0) {
            float slashDamage = p.getFloat("slashDamage", 3.0f);
            String school = p.getString("school", "irons_spellbooks:blood");
            ParticleOptions slashParticle = SpellMakerUtil.resolveParticle(
                    p.getResourceLocation("particle", "minecraft:sweep_attack"));

            for (LivingEntity living : inside) {
                // This re-filters to the true radius, so entities in the 1.5-block margin are
                // pushed but never cleaved.
                if (living.m_20182_().m_82554_(center) > radius) continue;
                living.f_19802_ = 0;   // reset i-frames so every cleave lands
                SpellMakerUtil.applyDamage(level, caster, caster, living, slashDamage, school, p);

                if (slashParticle != null) {
                    // Slash line across each victim in a random direction
                    double sweepTheta = level.f_46441_.m_188500_() * Math.PI * 2;
                    Vec3 victimTop = living.m_20182_().m_82520_(0, living.m_20206_() * 0.5, 0);
                    // The slash runs from victimTop minus outward to victimTop plus outward, so it
                    // is centred on the victim.
                    Vec3 outward = new Vec3(Math.cos(sweepTheta), level.f_46441_.m_188500_() - 0.5, Math.sin(sweepTheta)).m_82490_(1.2);
                    SpellMakerUtil.spawnParticleLine(level, slashParticle,
                            victimTop.m_82546_(outward), victimTop.m_82549_(outward), 3);
                }
            }

            // The sound plays on every fourth cleave; with an interval of 5 that is ticks 0, 20,
            // 40 and so on.
            if (ticksElapsed % (slashInterval * 4) == 0) {
                SpellMakerUtil.playSoundId(level, center, "minecraft:entity.player.attack.sweep",
                        1.2f, 0.7f + level.f_46441_.m_188501_() * 0.6f);
            }
        }

        // Each tick schedules only the next one, with a delay of 1, so the loop advances one step
        // per scheduler tick without building a call stack. The same p is reused, so every value
        // is read from it again on each tick.
        DelayedTaskScheduler.schedule(
                () -> domainTick(level, caster, p, center, ticksElapsed + 1, durationTicks), 1);
    }
}
