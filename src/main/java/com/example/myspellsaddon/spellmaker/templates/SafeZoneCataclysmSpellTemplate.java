/*
 * Runs a one-tick-at-a-time countdown that redraws a safe circle and warning particles. When the
 * countdown ends, it damages and launches everything in the wider blast radius that stands outside
 * the circle. cast fixes the circle centre once, or leaves it null so the centre follows the
 * caster. countdownTick then reschedules itself through the delayed scheduler with an increasing
 * tick counter until that counter reaches the total and it calls detonate. If the caster dies
 * mid-countdown, the chain stops and no blast happens.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A "standing in the blast radius hurts you" boss flow condensed to one button
 * press: a circle (visible the whole countdown) marks the safe ground, either
 * on the caster or at a placed point, and once the countdown ends, everything
 * inside the cataclysm radius but outside the safe circle is damaged and
 * launched upward.
 */
public class SafeZoneCataclysmSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "safe_zone_cataclysm";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Safe Zone Cataclysm";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Safe Circle Particle"),
                ParamDef.particleParam("warningParticle", "minecraft:flame", "Doomed Area Warning Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.boolParam("safeZoneFollowsCaster", true, "Safe Circle Follows the Caster"),
                ParamDef.floatParam("range", 16f, "Placement Range (when not following the caster)"),
                ParamDef.floatParam("safeRadius", 3.5f, "Safe Circle Radius"),
                ParamDef.floatParam("blastRadius", 20f, "Cataclysm Radius"),
                ParamDef.intParam("countdownTicks", 80, "Countdown Before the Blast (ticks)"),
                ParamDef.floatParam("blastDamage", 30f, "Blast Damage"),
                ParamDef.floatParam("launchStrength", 0.9f, "Upward Launch Strength"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // A null centre is the marker for a zone that follows the caster. Otherwise the point near
        // the aimed enemy is snapped to the ground once and stays fixed.
        Vec3 zoneCenter = params.getBoolean("safeZoneFollowsCaster", true) ? null
                : SpellMakerUtil.groundSnap(level, caster,
                DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 16f)));

        // Tick 0 runs at once, so with countdownTicks 80 the blast lands on the 81st call, 80
        // ticks after the cast. The minimum of 1 guarantees at least one tick of warning.
        countdownTick(level, caster, params, zoneCenter, 0,
                Math.max(1, params.getInt("countdownTicks", 80)));
    }

    private void countdownTick(ServerLevel level, LivingEntity caster, ParamValues params,
                               Vec3 zoneCenter, int tick, int totalTicks) {
        if (!caster.m_6084_()) return;
        // Read live every tick: a follow-the-caster zone really does move with
        // the caster, so the last-moved position at blast time is the center.
        Vec3 center = zoneCenter != null ? zoneCenter : caster.m_20182_();
        // The safe radius is held to at least 1. The blast radius is held to at least 1 beyond it,
        // so the doomed band always has positive width. Example: safeRadius 3.5 with blastRadius
        // set to 2 becomes a blast radius of 4.5.
        float safeRadius = Math.max(1.0f, params.getFloat("safeRadius", 3.5f));
        float blastRadius = Math.max(safeRadius + 1.0f, params.getFloat("blastRadius", 20f));

        if (tick >= totalTicks) {
            detonate(level, caster, params, center, safeRadius, blastRadius);
            return;
        }

        // The ring is redrawn every other tick with at least 16 points. A 3.5 radius gives 28
        // points.
        if (tick % 2 == 0) {
            ParticleOptions option = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("particle", "minecraft:end_rod"));
            SpellMakerUtil.spawnParticleRing(level, option, center, safeRadius,
                    Math.max(16, (int) (safeRadius * 8)));
        }
        if (tick % 4 == 0) {
            ParticleOptions warnColor = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("warningParticle", "minecraft:flame"));
            if (warnColor != null) {
                // The number of warning dots grows as the countdown runs. At tick 40 of 80 it is 6
                // + 9 = 15 dots, and it peaks at 23 just before the blast.
                int dots = 6 + (int) (18 * (float) tick / totalTicks);
                for (int i = 0; i < dots; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                    // Each dot lands at a random angle and a random distance inside the band
                    // between the safe and blast radii, so none fall inside the safe circle.
                    double radius = safeRadius + level.f_46441_.m_188500_() * (blastRadius - safeRadius);
                    SpellParticles.send(level, warnColor,
                            center.f_82479_ + Math.cos(angle) * radius,
                            center.f_82480_ + 0.2,
                            center.f_82481_ + Math.sin(angle) * radius, 1, 0.1, 0.3, 0.1, 0.01);
                }
            }
        }
        if (tick % 20 == 0) {
            // The bell sounds every 20 ticks, and its pitch rises from 0.6 toward 1.4. At tick 40
            // of 80 the pitch is 1.0.
            float pitch = 0.6f + 0.8f * tick / totalTicks;
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.note_block.bell", 1.5f, pitch);
        }

        // Each tick schedules the next one a single tick later. The captured zoneCenter stays null
        // for a follow zone, so the live position is re-read each time.
        DelayedTaskScheduler.schedule(
                () -> countdownTick(level, caster, params, zoneCenter, tick + 1, totalTicks), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 center, float safeRadius, float blastRadius) {
        float damage = params.getFloat("blastDamage", 30f);
        float launch = params.getFloat("launchStrength", 0.9f);
        String school = params.getString("school", "irons_spellbooks:fire");

        double safeRadiusSq = safeRadius * safeRadius;
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, blastRadius, caster)) {
            double dx = target.m_20185_() - center.f_82479_;
            double dz = target.m_20189_() - center.f_82481_;
            // Only horizontal distance is compared, so the safe circle acts as a column: height
            // does not matter. Standing exactly on the rim counts as safe.
            if (dx * dx + dz * dz <= safeRadiusSq) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            // Adds upward velocity on top of the target's current motion. The flag set after it
            // marks the changed velocity to be sent to clients.
            target.m_5997_(0, launch, 0);
            target.f_19864_ = true;
        }

        // Forty smoke particles fill the doomed band using the same band sampling as the warning
        // dots.
        for (int i = 0; i < 40; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double radius = safeRadius + level.f_46441_.m_188500_() * (blastRadius - safeRadius);
            SpellParticles.send(level, ParticleTypes.f_123813_,
                    center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.5,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0.3, 0.3, 0.3, 0);
        }
        ParticleOptions burstColor = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:end_rod"));
        if (burstColor != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, params, burstColor);
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.generic.explode", 3.0f, 0.5f);
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.lightning_bolt.thunder", 2.0f, 0.8f);
    }
}
