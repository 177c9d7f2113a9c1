/*
 * Rolls a whole-number multiplier once in cast, multiplies baseDamage by it, and passes the result
 * to travel. travel draws and scans one segment per call, then reschedules itself one tick later.
 * Origin, direction, damage and roll stay fixed for the whole flight, while traveled grows by
 * speed each step and one UUID set carries every target already hit. The flight ends once traveled
 * reaches range, or when the caster check fails.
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
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Gamble Bolt — rolls a random power multiplier between 1 and
 * `maxMultiplier` on every cast, scaling the bolt's damage by whatever
 * comes up.
 *
 * The bolt travels step-by-step, one segment per tick, rather than as an
 * instant line.
 */
public class GambleBoltSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "gamble_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Gamble Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Bolt Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("baseDamage", 4.0f, "Base Damage (before the roll)"),
            ParamDef.intParam("maxMultiplier", 5, "Highest Possible Multiplier (roll is 1..this)"),
            ParamDef.floatParam("range", 22.0f, "Bolt Range"),
            ParamDef.floatParam("speed", 1.3f, "Bolt Speed (blocks/tick)"),
            ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The floor of 1 keeps the random bound positive; with maxMultiplier 1, every roll is 1.
        int maxMultiplier = Math.max(1, params.getInt("maxMultiplier", 5));
        int roll = 1 + level.f_46441_.m_188503_(maxMultiplier); // 1..maxMultiplier
        // With baseDamage 4 and a roll of 3, each target hit takes 12.
        float scaledDamage = params.getFloat("baseDamage", 4.0f) * roll;

        Vec3 eye = caster.m_146892_();
        Vec3 dir = caster.m_20154_().m_82541_();
        // The path is anchored to the position and direction captured here, so the bolt does not
        // follow the caster's later movement.
        travel(level, caster, params, eye, dir, scaledDamage, roll, 0.0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues params,
                        Vec3 origin, Vec3 dir, float damage, int roll, double traveled, Set<UUID> hit) {
        if (!caster.m_6084_()) return;
        float range = params.getFloat("range", 22.0f);
        // A range of 0 or less ends the flight before any segment is drawn.
        if (traveled >= range) return;

        // The 0.05 floor makes traveled rise on every step, so the flight always reaches range and
        // stops.
        float speed = Math.max(0.05f, params.getFloat("speed", 1.3f));
        float thickness = params.getFloat("boltThickness", 0.4f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));

        // The last segment is cut to end exactly at range. With range 22 and speed 1.3, the 17th
        // step runs from 20.8 to 22.0 instead of 22.1, and the following call returns at once.
        double next = Math.min(range, traveled + speed);
        Vec3 from = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 to = origin.m_82549_(dir.m_82490_(next));

        if (particle != null) {
            // Higher rolls spawn a denser particle segment, as a
            // tiny visual cue for roughly how big the roll was.
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 3 + roll);
        }

        List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness);
        for (LivingEntity target : hits) {
            // Because the same set is passed to every segment, an entity crossed by several
            // segments is damaged only once.
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            }
        }

        DelayedTaskScheduler.schedule(() -> travel(level, caster, params, origin, dir, damage, roll, next, hit), 1);
    }
}
