/*
 * Sweeps a horizontal blade in a circle around the caster, advancing one angle step per scheduled
 * call. cast clamps the step counts and starts sweep at step 0. Each step rebuilds the blade from
 * the caster's current point, draws it, damages the entities along it that are off cooldown, and
 * schedules the next step. The hitTimes map, keyed by UUID, is shared by every step of one cast
 * and stores the step of each entity's last hit.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pinwheel Slash — a horizontal blade that spins around the caster,
 * damaging enemies it touches as it sweeps a full rotation (or however
 * many rotations the "rotations" param asks for).
 *
 * The blade moves one step per tick and re-checks for contact at every
 * step, with a per-entity hit cooldown.
 */
public class PinwheelSlashSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "pinwheel_slash"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Pinwheel Slash"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("reach", 4f, "Blade Length"),
                ParamDef.floatParam("heightOffset", 1f, "Blade Height Above Caster Feet"),
                ParamDef.intParam("sweepTicks", 20, "Ticks for One Full Rotation"),
                ParamDef.intParam("rotations", 1, "Number of Full Rotations"),
                ParamDef.floatParam("slashThickness", 0.4f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 4f, "Damage Per Contact"),
                ParamDef.intParam("hitCooldownTicks", 8, "Per-Entity Hit Cooldown"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // A sweepTicks below 1 becomes 1, which keeps the modulo and division in sweep valid.
        // rotations is clamped to 1..8, so 20 steps and 3 rotations give 60 steps.
        int stepsPerRotation = Math.max(1, params.getInt("sweepTicks", 20));
        int totalSteps = stepsPerRotation * Math.max(1, Math.min(8, params.getInt("rotations", 1)));
        sweep(level, caster, params, 0, totalSteps, stepsPerRotation, new HashMap<>());
    }

    private void sweep(ServerLevel level, LivingEntity caster, ParamValues params, int step, int totalSteps,
                       int stepsPerRotation, Map<UUID, Integer> hitTimes) {
        // Stops once step reaches totalSteps or the caster fails m_6084_, so steps run from 0 to
        // totalSteps - 1.
        if (!caster.m_6084_() || step >= totalSteps) return;
        // These params are read again on every step rather than once in cast.
        float reach = params.getFloat("reach", 4f);
        float thickness = params.getFloat("slashThickness", 0.4f);
        float damage = params.getFloat("damage", 4f);
        int cooldown = Math.max(0, params.getInt("hitCooldownTicks", 8));
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:sweep_attack"));

        // The center is rebuilt from caster.m_20182_() each step, so the blade follows the caster
        // as it moves.
        Vec3 center = caster.m_20182_().m_82520_(0, params.getFloat("heightOffset", 1f), 0);
        // The angle wraps every stepsPerRotation steps. With 20 steps, step 5 and step 25 both
        // give pi/2, which puts the tip at center plus (0, 0, reach).
        double theta = 2.0 * Math.PI * (step % stepsPerRotation) / stepsPerRotation;
        Vec3 tip = center.m_82549_(new Vec3(Math.cos(theta) * reach, 0, Math.sin(theta) * reach));

        // A null particle only skips the drawn line; damage below still applies.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, center, tip, 6);
        // The entities returned between center and tip at the given thickness are the hit
        // candidates for this step.
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, center, tip, caster, thickness)) {
            Integer lastHit = hitTimes.get(t.m_20148_());
            // An entity hit at step 3 with cooldown 8 can be hit again from step 11; a cooldown of
            // 0 allows a hit every step. The hurt cooldown is cleared so those rehits still land.
            if (lastHit != null && step - lastHit < cooldown) continue;
            t.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, params);
            // Only an actual hit records its step, so a skipped contact keeps the earlier value
            // and the cooldown still counts from the last real hit.
            hitTimes.put(t.m_20148_(), step);
        }
        // hitTimes passes on unchanged, so cooldowns carry across rotations as well as steps.
        DelayedTaskScheduler.schedule(() -> sweep(level, caster, params, step + 1, totalSteps,
                stepsPerRotation, hitTimes), 1);
    }
}
