/*
 * Runs a timed laser array: a ring of emitter points hangs above a spot chosen near an enemy and
 * spins around it. Each server tick, every emitter draws a beam to the nearest living entity, and
 * beams deal damage only on fire ticks. The ring centre is fixed at cast time. Each tick reads the
 * parameters again and schedules the next tick one tick later, until the duration runs out or the
 * caster is no longer alive.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Several "laser emitter" points ring around a cast point and continuously retarget
 * the nearest living entity, firing a damage beam along the way.
 */
public class OrbitalLaserArraySpellTemplate implements SpellMakerTemplate {

    /**
     * This constant is the upper bound of the emitterCount clamp.
     */
    private static final int MAX_EMITTERS = 12;

    @Override public String id() { return "orbital_laser_array"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Orbital Laser Array"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("emitterParticle", "minecraft:glow", "Emitter Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range for the Array Centre"),
                ParamDef.floatParam("arrayRadius", 4.0f, "Emitter Ring Radius"),
                ParamDef.floatParam("arrayHeight", 2.5f, "Emitter Ring Height Above Ground"),
                ParamDef.intParam("emitterCount", 6, "Number of Emitters (capped at 12)"),
                ParamDef.floatParam("spinSpeed", 8f, "Ring Spin Speed (deg/tick)"),
                ParamDef.floatParam("targetRange", 20f, "How Far an Emitter Looks for a Target"),
                ParamDef.intParam("durationTicks", 100, "Array Lifetime (ticks)"),
                ParamDef.intParam("fireIntervalTicks", 3, "Ticks Between Damage Ticks Per Beam"),
                ParamDef.floatParam("beamThickness", 0.4f, "Beam Collision Thickness"),
                ParamDef.floatParam("beamDamage", 3f, "Damage Per Beam Fire"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float aimRange = params.getFloat("aimRange", 16.0f);
        // The centre comes from the aim point found within aimRange, raised by arrayHeight, and
        // stays fixed for the array's whole life.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, aimRange).m_82520_(0, params.getFloat("arrayHeight", 2.5f), 0);
        int durationTicks = Math.max(1, params.getInt("durationTicks", 100));
        // The first tick runs immediately at tick 0.
        tick(level, caster, params, center, 0, durationTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, int tick, int durationTicks) {
        // The chain stops by simply not rescheduling; the array spawns no entities, so there is
        // nothing to remove.
        if (!caster.m_6084_() || tick >= durationTicks) return;

        // The count is clamped to 1–12; 0 or a negative value gives a single emitter, and 20 gives
        // 12.
        int emitterCount = Math.min(MAX_EMITTERS, Math.max(1, params.getInt("emitterCount", 6)));
        float arrayRadius = params.getFloat("arrayRadius", 4.0f);
        float spinSpeed = params.getFloat("spinSpeed", 8f);
        float targetRange = params.getFloat("targetRange", 20f);
        float beamThickness = params.getFloat("beamThickness", 0.4f);
        float beamDamage = params.getFloat("beamDamage", 3f);
        int fireInterval = Math.max(1, params.getInt("fireIntervalTicks", 3));
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions emitterParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("emitterParticle", "minecraft:glow"));
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("beamParticle", "minecraft:end_rod"));
        // With an interval of 3, damage lands on ticks 0, 3, 6 and so on, while beams are still
        // drawn every tick.
        boolean fireTick = tick % fireInterval == 0;
        // Each entity takes at most one beam hit per tick, even when several beams cross it.
        Map<UUID, Boolean> damagedThisTick = new HashMap<>();

        for (int e = 0; e < emitterCount; e++) {
            // spinSpeed is in degrees per tick and the emitters sit evenly apart: with 6 emitters
            // and a speed of 8, emitter 0 is at 80° on tick 10 and the others follow every 60°.
            double angle = Math.toRadians(tick * spinSpeed) + e * Math.PI * 2.0 / emitterCount;
            Vec3 emitterPos = center.m_82520_(Math.cos(angle) * arrayRadius, 0, Math.sin(angle) * arrayRadius);
            if (emitterParticle != null) {
                SpellParticles.send(level, emitterParticle, emitterPos.f_82479_, emitterPos.f_82480_, emitterPos.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
            }

            // Each emitter picks its own nearest target within targetRange of its current
            // position, so different emitters can aim at different entities.
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, emitterPos, targetRange, caster);
            // An emitter with no target in range shows only its own particles.
            if (target == null) continue;
            // Beams aim at the target's eye position.
            Vec3 targetPos = target.m_146892_();
            if (beamParticle != null) {
                // The line gets two particles per block, with at least 6: a 10-block beam gets 20
                // and a 2-block beam gets 6.
                SpellMakerUtil.spawnParticleLine(level, beamParticle, emitterPos, targetPos, Math.max(6, (int) (emitterPos.m_82554_(targetPos) * 2)));
            }
            // On non-fire ticks the beam is only drawn and deals no damage.
            if (!fireTick) continue;
            for (LivingEntity victim : SpellMakerUtil.gatherAlongLine(level, emitterPos, targetPos, caster, beamThickness)) {
                // putIfAbsent returns non-null when another beam already hit this entity this
                // tick. The hurt cooldown is cleared before each hit, so fires closer together
                // than it still land.
                if (damagedThisTick.putIfAbsent(victim.m_20148_(), Boolean.TRUE) != null) continue;
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, beamDamage, school, params);
            }
        }
        // Each tick gets a new damagedThisTick map, so the one-hit limit resets every tick.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, center, tick + 1, durationTicks), 1);
    }
}
