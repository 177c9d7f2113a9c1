/*
 * Launches a homing bolt from the caster toward the nearest living entity in range, then damages
 * it and heals the caster on arrival. cast finds the target and starts fly. fly advances the bolt
 * one HomingStepUtil step per tick, draws particles at the new position, and then either calls
 * impact on arrival or reschedules itself one tick later through DelayedTaskScheduler. The bolt's
 * position and heading exist only as arguments passed into each scheduled lambda, so every cast is
 * an independent chain that ends on arrival, when either entity stops being alive, or at
 * MAX_LIFETIME_TICKS.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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

/** Fires a single homing bolt at the nearest enemy that heals the caster for part of its damage. */
public class VampiricBoltSpellTemplate implements SpellMakerTemplate {
    /** Maximum flight time (10 seconds) before a bolt fizzles. */
    private static final int MAX_LIFETIME_TICKS = 200;

    @Override
    public String id() {
        return "vampiric_bolt";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TARGET_REQUIRED;
    }

    @Override
    public String displayName() {
        return "Vampiric Bolt";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<ParamDef>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:witch", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("acquireRange", 20.0F, "Enemy Acquire Range"),
                ParamDef.floatParam("speed", 0.9F, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.3F, "Turn Strength (0-1)"),
                ParamDef.floatParam("damage", 12.0F, "Damage"),
                ParamDef.floatParam("lifestealPercent", 0.6F, "Lifesteal Percent (0-1)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues vars) {
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, vars)) {
            return;
        }

        // The search is centred on the caster's position and limited to acquireRange, 20 blocks by
        // default.
        float acquireRange = vars.getFloat("acquireRange", 20.0F);
        LivingEntity foe = SpellMakerUtil.findNearestLiving(world, caster.m_20182_(), acquireRange, caster);
        // With no entity in range, the cast does nothing at all: no bolt, no particles, no
        // healing.
        if (foe == null) {
            return;
        }
        // The first flight step runs during the cast itself, with tick 0.
        fly(world, caster, vars, foe, caster.m_146892_(), caster.m_20154_(), 0);
    }

    private void fly(ServerLevel world, LivingEntity caster, ParamValues vars, LivingEntity target,
                     Vec3 pos, Vec3 heading, int tick) {
        // If either side stops being alive mid-flight, the bolt vanishes without impact or
        // healing.
        if (!caster.m_6084_() || !target.m_6084_()) {
            return;
        }
        // With the 200-tick cap and the default speed of 0.9, a bolt covers at most about 180
        // blocks (200 steps times 0.9) before fizzling.
        if (tick >= MAX_LIFETIME_TICKS) {
            return; // fizzle
        }

        double speed = vars.getFloat("speed", 0.9F);
        float turnStrength = vars.getFloat("turnStrength", 0.3F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                vars.getResourceLocation("boltParticle", "minecraft:witch"));

        // Each step aims at the target's current position, so a moving target is tracked.
        // turnStrength limits how far the heading can bend toward it per step.
        HomingStepUtil.Step next = HomingStepUtil.step(
                pos, heading, target.m_146892_(), speed, turnStrength);

        // Particles are drawn at the new position before the arrival check, so the impact tick
        // also shows a puff.
        if (particle != null) {
            SpellParticles.send(world, particle,
                    next.position.f_82479_, next.position.f_82480_, next.position.f_82481_,
                    3, 0.05, 0.05, 0.05, 0.01);
        }

        // Impact happens on the same tick arrival is reported; no further step is scheduled.
        if (next.arrived) {
            impact(world, caster, vars, target);
            return;
        }

        // Recurse next tick with the freshly-advanced pos + heading.
        DelayedTaskScheduler.schedule(
                () -> fly(world, caster, vars, target, next.position, next.heading, tick + 1), 1);
    }

    private void impact(ServerLevel world, LivingEntity caster, ParamValues vars, LivingEntity target) {
        float damage = vars.getFloat("damage", 12.0F);
        float lifesteal = vars.getFloat("lifestealPercent", 0.6F);

        // The heal after this call is computed from the configured damage, not from health
        // actually removed: at the defaults, 12 damage times 0.6 heals 7.2.
        SpellMakerUtil.applyDamage(world, caster, caster, target, damage,
                vars.getString("school", "irons_spellbooks:blood"), vars);

        // Heal the caster for a fraction of what was dealt.
        caster.m_5634_(damage * lifesteal);
    }
}
