/*
 * Hooks one entity with a line test from the cast origin along the facing vector, then pulls it
 * toward the caster by adding velocity once per tick through DelayedTaskScheduler. The reel ends
 * when either entity's m_6084_ is false, after MAX_REEL_TICKS attempts, or when the target comes
 * within arrivalRadius. Only that last case triggers radialSlash, which damages each entity along
 * 16 spokes around the caster once. Caster, target and ParamValues are carried between ticks in
 * lambda captures, and tick counts the attempts.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Combo spell: hooks the first entity along the caster's look line, reels it in
 * tick by tick, and once it is within the arrival radius performs a radial slash
 * around the caster.
 */
public class ReelAndRendSpellTemplate implements SpellMakerTemplate {

    /**
     * Allows at most 60 attempts (ticks 0 to 59), so a target that never reaches arrivalRadius is
     * released without a slash.
     */
    private static final int MAX_REEL_TICKS = 60;

    @Override public String id() { return "reel_and_rend"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Reel & Rend"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:crit", "Line Particle"),
                ParamDef.particleParam("slashParticle", "minecraft:sweep_attack", "Radial Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("hookRange", 16.0f, "Hook Cast Range"),
                ParamDef.floatParam("hookThickness", 0.6f, "Hook Line Thickness"),
                ParamDef.floatParam("reelStrength", 0.5f, "Reel-In Force Per Tick"),
                ParamDef.floatParam("arrivalRadius", 3.0f, "Distance That Triggers the Slash"),
                ParamDef.floatParam("slashReach", 3.5f, "Radial Slash Reach"),
                ParamDef.floatParam("slashThickness", 0.5f, "Slash Collision Thickness"),
                ParamDef.floatParam("slashDamage", 12.0f, "Radial Slash Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 start = SpellMakerUtil.castOrigin(caster);
        // The end point lies hookRange blocks along the normalized facing vector, 16 by default.
        Vec3 end = start.m_82549_(caster.m_20154_().m_82541_().m_82490_(p.getFloat("hookRange", 16.0f)));

        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("lineParticle", "minecraft:crit"));
        if (lineParticle != null) {
            // Draws two particles per block, at least 8, so the default 16-block line gets 32.
            SpellMakerUtil.spawnParticleLine(level, lineParticle, start, end,
                    Math.max(8, (int) (start.m_82554_(end) * 2)));
        }

        List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, start, end, caster,
                p.getFloat("hookThickness", 0.6f));
        if (hit.isEmpty()) return;
        // Only the first entity in the returned list is reeled; when none is found, the cast ends
        // after drawing the line.
        LivingEntity target = hit.get(0);

        reel(level, caster, p, target, 0);
    }

    private void reel(ServerLevel level, LivingEntity caster, ParamValues p,
                      LivingEntity target, int tick) {
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_REEL_TICKS) return;

        float strength = p.getFloat("reelStrength", 0.5f);
        float arrival = p.getFloat("arrivalRadius", 3.0f);

        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("lineParticle", "minecraft:crit"));
        // pull points from the target's position to the caster's, and its length is the distance
        // compared with arrivalRadius.
        Vec3 pull = caster.m_20182_().m_82546_(target.m_20182_());
        if (lineParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, lineParticle,
                    caster.m_146892_(),
                    target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), 6);
        }

        // Arrival is checked before any force is applied, so a target already within 3 blocks on
        // the first tick is slashed at once.
        if (pull.m_82553_() <= arrival) {
            radialSlash(level, caster, p);
            return;
        }

        // The force has length reelStrength and is added to the existing motion, so it builds up
        // over ticks. Its vertical part is halved, so a straight-up pull of 0.5 adds 0.25.
        Vec3 force = pull.m_82541_().m_82490_(strength);
        target.m_20256_(target.m_20184_().m_82520_(force.f_82479_, force.f_82480_ * 0.5, force.f_82481_));
        target.f_19864_ = true;

        // Schedules the next attempt one tick later with the counter incremented.
        DelayedTaskScheduler.schedule(
                () -> reel(level, caster, p, target, tick + 1),
                1);
    }

    private void radialSlash(ServerLevel level, LivingEntity caster, ParamValues p) {
        float reach = p.getFloat("slashReach", 3.5f);
        float thickness = p.getFloat("slashThickness", 0.5f);
        float damage = p.getFloat("slashDamage", 12.0f);
        String school = p.getString("school", "irons_spellbooks:nature");

        ParticleOptions slashParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("slashParticle", "minecraft:sweep_attack"));

        // The slash ring is centered half of m_20206_ above m_20182_ and lies in the horizontal
        // plane only.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        int segments = 16;
        // hit records damaged entities, so one touched by several spokes takes slashDamage once.
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 prev = null;

        // Walks 17 points for 16 segments, and the last point repeats angle 0, closing the ring.
        // Particles follow the chords between neighbouring points, while damage tests spokes from
        // the center starting at i = 1. Those spokes still cover all 16 directions, since i = 16
        // repeats i = 0. With reach 3.5, each chord is about 1.37 blocks.
        for (int i = 0; i <= segments; i++) {
            double angle = i * Math.PI * 2.0d / segments;
            Vec3 edge = center.m_82520_(Math.cos(angle) * reach, 0, Math.sin(angle) * reach);

            if (prev != null) {
                if (slashParticle != null) {
                    SpellMakerUtil.spawnParticleLine(level, slashParticle, prev, edge, 4);
                }
                for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, center, edge, caster, thickness)) {
                    if (hit.add(t)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
                    }
                }
            }
            prev = edge;
        }
    }
}
