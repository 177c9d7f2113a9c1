/*
 * Runs a ground-targeted spiral spell as a loop that reschedules itself every tick. cast finds the
 * ground point near an enemy, clamps the two phase lengths, spawns the beacon prop and calls tick
 * at elapsed 0. During the wind-up, each tick call draws the spiral outline. During the sweep, it
 * moves a beam sample outward along the same spiral and damages enemies near it. One lastHit map
 * is created per cast and shared by every tick call; it limits how often the same entity is hit.
 * The loop removes the prop and stops once elapsed passes windup + sweep.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sky Scythe: a beacon visual marks a ground point near the target while a spiral
 * is traced on the ground during the wind-up, then a vertical beam sweeps outward
 * along that spiral, damaging and igniting enemies it passes.
 */
public class SkyScytheSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "sky_scythe";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Sky Scythe";
    }

    /**
     * The template's own parameters come first, followed by the shared DoT parameters (requested
     * with false), one particle slot defaulting to flame, and the spell-only parameters. The keys
     * and defaults here must match the ones that cast and tick read.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:beacon", "Beacon Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 30f, "Cast Range"),
                ParamDef.intParam("windupTicks", 30, "Wind-Up (ticks)"),
                ParamDef.intParam("sweepTicks", 80, "Sweep Duration (ticks)"),
                ParamDef.floatParam("maxRadius", 10f, "Max Spiral Radius"),
                ParamDef.floatParam("turns", 3f, "Spiral Turns"),
                ParamDef.floatParam("beamWidth", 1.4f, "Beam Width"),
                ParamDef.floatParam("damage", 7f, "Beam Damage")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound-spell override applies, it replaces this template completely, so no prop is
        // spawned and nothing is scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        Vec3 ground = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 30f));
        // Wind-up is floored at 5 ticks and sweep at 10, so neither elapsed / windup nor (elapsed
        // - windup) / sweep in tick can divide by zero.
        int windup = Math.max(5, v.getInt("windupTicks", 30));
        int sweep = Math.max(10, v.getInt("sweepTicks", 80));

        // The last argument is windup + sweep + 10, which is ten ticks more than the loop runs;
        // tick also ends the prop itself when it finishes.
        SpellVisualProp main = SpellVisualProp.spawn(level,
                ground.m_82520_(0.0, 0.5, 0.0), v, "mainVisual", "minecraft:beacon", windup + sweep + 10);

        // Cast sound
        SpellMakerUtil.playSoundId(level, ground, "minecraft:block.beacon.activate", 1.5f, 0.8f);

        // Maps each hit entity's UUID to the elapsed value of its last hit. It belongs to this
        // cast only and is passed unchanged through every rescheduled tick.
        Map<UUID, Integer> lastHit = new HashMap<>();
        tick(level, caster, v, main, ground, lastHit, 0, windup, sweep);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp main,
                      Vec3 ground, Map<UUID, Integer> lastHit, int elapsed, int windup, int sweep) {
        // tick runs for elapsed 0 through windup + sweep inclusive, so the defaults 30 + 80 give
        // 111 calls. After that, the beacon prop is ended and no further call is scheduled.
        if (elapsed > windup + sweep) {
            main.m_146870_();
            return;
        }
        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:flame", ParticleTypes.f_123744_);
        if (elapsed < windup) {
            // ── Build-up phase ─────────────────────────────────────────────
            if (elapsed % 5 == 0) {
                double radius = Math.max(2f, v.getFloat("maxRadius", 10f));
                // Spiral outline at ground level
                for (int i = 0; i < 30; i++) {
                    double twist = i / 30.0;
                    double a = twist * Math.PI * 2.0 * v.getFloat("turns", 3f);
                    double r = radius * twist;
                    SpellParticles.send(level, ParticleTypes.f_123762_,
                            ground.f_82479_ + Math.cos(a) * r,
                            ground.f_82480_ + 0.1,
                            ground.f_82481_ + Math.sin(a) * r,
                            1, 0, 0, 0, 0);
                }
                // Pitch rises as the wind-up progresses
                SpellMakerUtil.playSoundId(level, ground, "minecraft:block.beacon.ambient",
                        1f, 0.6f + (elapsed / (float) windup));
            }
        } else {
            // ── Sweep phase ────────────────────────────────────────────────
            double progress = (elapsed - windup) / (double) sweep;
            // Uses the outline's formula with progress in place of twist, so the beam follows the
            // drawn path outward from the center. With windup 30 and sweep 80, elapsed 70 gives
            // progress 0.5 and a radius of 5 at maxRadius 10.
            double a = progress * Math.PI * 2.0 * v.getFloat("turns", 3f);
            double radius = Math.max(2f, v.getFloat("maxRadius", 10f)) * progress;
            Vec3 sample = ground.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);

            // Beam column from 16 blocks up down to the ground point
            SpellMakerUtil.spawnParticleLine(level, particle, sample.m_82520_(0, 16, 0), sample, 12);
            // Marker at the beam's ground point
            SpellParticles.send(level, ParticleTypes.f_123756_, sample.f_82479_, sample.f_82480_ + 0.2, sample.f_82481_,
                    1, 0.2, 0, 0.2, 0);

            String school = v.getString("school", "irons_spellbooks:fire");
            // The search radius is beamWidth + 0.5, which is 1.9 blocks at the defaults.
            for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, sample,
                    v.getFloat("beamWidth", 1.4f) + 0.5)) {
                // Skips an entity hit within the last 15 ticks; the -100 default lets the first
                // hit through. An entity hit at elapsed 40 is skipped until elapsed 55 and can be
                // hit again then.
                if (lastHit.getOrDefault(target.m_20148_(), -100) > elapsed - 15) {
                    continue;
                }
                lastHit.put(target.m_20148_(), elapsed);
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("damage", 7f), school, v);
                target.m_20254_(3);
                SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        v, particle);
            }

            // Sweep start: explosion sound at the center
            if (elapsed == windup) {
                SpellMakerUtil.playSoundId(level, ground, "minecraft:entity.generic.explode", 1.2f, 0.6f);
            }
            // Crackling at the beam's ground point
            if (elapsed % 6 == 0) {
                SpellMakerUtil.playSoundId(level, sample, "minecraft:block.fire.ambient", 1.5f, 0.8f);
            }
        }
        // Schedules the next call one tick later with elapsed + 1. Every other argument, including
        // lastHit and the prop, is passed forward unchanged.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, main, ground, lastHit, elapsed + 1, windup, sweep), 1);
    }
}
