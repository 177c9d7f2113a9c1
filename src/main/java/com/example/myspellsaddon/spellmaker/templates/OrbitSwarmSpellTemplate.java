/*
 * Animates a ring of particle motes around the caster, then launches them one at a time at nearby
 * living targets. The cast clamps the inputs and starts a recursive tick loop. That loop draws the
 * unlaunched motes and launches those whose peel time has come. A per-cast launched array is
 * shared by every scheduled orbit step. Each launched mote runs its own independent flight loop,
 * one homing step per tick, until it arrives and deals damage, its caster or target dies, or it
 * reaches its lifetime cap.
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

/**
 * Spellmaker template: {@code orbit_swarm}.
 *
 * <p>A swarm of particle motes circles the caster. After {@code orbitTicks}, the motes peel off one by one,
 * {@code peelStaggerTicks} apart; each peeled mote picks the nearest living target and homes in on it,
 * dealing damage on arrival.
 */
public class OrbitSwarmSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on motes per cast, regardless of what the player configured. */
    private static final int MAX_MOTES = 16;
    /** Hard lifetime cap per mote. */
    private static final int MAX_LIFETIME_TICKS = 120;

    @Override public String id() { return "orbit_swarm"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Orbit Swarm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("moteParticle", "minecraft:end_rod", "Mote Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("moteCount", 6, "Number of Motes (capped at 16)"),
                ParamDef.floatParam("orbitRadius", 2.2f, "Orbit Radius Around Caster"),
                ParamDef.floatParam("orbitSpinSpeed", 18.0f, "Orbit Spin Speed (deg/tick)"),
                ParamDef.intParam("orbitTicks", 20, "Ticks Motes Orbit Before Any Peel"),
                ParamDef.intParam("peelStaggerTicks", 5, "Ticks Between Each Mote Launching"),
                ParamDef.floatParam("acquireRange", 16.0f, "Range to Find a Mote's Target"),
                ParamDef.floatParam("speed", 1.0f, "Mote Homing Speed (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.4f, "Turn Strength (0-1)"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Mote"),
                // Damage Over Time
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The mote count is held between 1 and MAX_MOTES. Orbit time may be 0, which makes mote 0
        // peel on the first tick. Stagger is at least 1, so no two motes peel on the same tick.
        int moteCount = Math.min(MAX_MOTES, Math.max(1, p.getInt("moteCount", 6)));
        orbit(level, caster, p, moteCount, Math.max(0, p.getInt("orbitTicks", 20)),
                Math.max(1, p.getInt("peelStaggerTicks", 5)), new boolean[moteCount], 0);
    }

    /**
     * Runs once per tick. The launched array persists across calls, so each mote is handled
     * exactly once on its peel tick and skipped afterwards.
     */
    private void orbit(ServerLevel level, LivingEntity caster, ParamValues p, int moteCount, int orbitTicks,
                       int peelStaggerTicks, boolean[] launched, int tick) {
        // If the caster dies, motes still orbiting are simply dropped, with no launch and no
        // damage.
        if (!caster.m_6084_()) return;

        int remaining = 0;
        float orbitRadius = p.getFloat("orbitRadius", 2.2f);
        float orbitSpinSpeed = p.getFloat("orbitSpinSpeed", 18.0f);
        ParticleOptions pr = SpellMakerUtil.resolveParticle(p.getResourceLocation("moteParticle", "minecraft:end_rod"));
        // The ring is centred at 60% of the caster's height above their position, and its centre
        // follows the caster every tick.
        Vec3 anchor = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.6, 0.0);

        for (int i = 0; i < moteCount; i++) {
            if (launched[i]) continue;
            // Mote i peels at tick orbitTicks + i * peelStaggerTicks. With the defaults 20 and 5,
            // mote 0 leaves at tick 20 and mote 5 at tick 45.
            if (tick >= orbitTicks + i * peelStaggerTicks) {
                launched[i] = true;
                // Each mote searches for its own target at the moment it peels, so different motes
                // can go for different entities. If none is found, the mote is still marked
                // launched and just disappears.
                LivingEntity target = SpellMakerUtil.findNearestLiving(level, anchor, p.getFloat("acquireRange", 16.0f), caster);
                if (target != null) {
                    // This is the same angle formula used for drawing, so the launch starts at the
                    // mote's drawn horizontal position. For example, at tick 10 and 18 deg/tick
                    // the ring has turned 180 degrees, and with 6 motes each one is offset a
                    // further 60 degrees times its index.
                    double angle = Math.toRadians(tick * orbitSpinSpeed) + (Math.PI * 2 * i / moteCount);
                    Vec3 start = anchor.m_82520_(Math.cos(angle) * orbitRadius, 0.0, Math.sin(angle) * orbitRadius);
                    Vec3 initialHeading = target.m_146892_().m_82546_(start).m_82541_();
                    fly(level, caster, p, target, start, initialHeading, 0);
                }
            } else {
                // Remaining counts only motes still orbiting after this tick's peels; it decides
                // whether the loop continues.
                remaining++;
                double angle = Math.toRadians(tick * orbitSpinSpeed) + (Math.PI * 2 * i / moteCount);
                // The vertical bob uses twice the angle, so each mote rises and falls 0.3 blocks
                // twice per revolution.
                Vec3 pos = anchor.m_82520_(Math.cos(angle) * orbitRadius, Math.sin(angle * 2) * 0.3, Math.sin(angle) * orbitRadius);
                if (pr != null) SpellParticles.send(level, pr, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.02, 0.02, 0.02, 0.005);
            }
        }

        // Once every mote has peeled, the orbit loop stops; launched motes keep flying under their
        // own fly loops.
        if (remaining == 0) return;
        DelayedTaskScheduler.schedule(
                () -> orbit(level, caster, p, moteCount, orbitTicks, peelStaggerTicks, launched, tick + 1), 1);
    }

    /**
     * One homing step per tick. The tick count is per mote and starts at 0 when the mote peels, so
     * each mote gets up to MAX_LIFETIME_TICKS of flight.
     */
    private void fly(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target,
                     Vec3 position, Vec3 heading, int ticks) {
        if (!caster.m_6084_() || !target.m_6084_() || ticks >= MAX_LIFETIME_TICKS) return;

        // Speed has a floor of 0.05 blocks per tick, so a zero or negative setting still moves the
        // mote.
        double speed = Math.max(0.05f, p.getFloat("speed", 1.0f));
        float turnStrength = p.getFloat("turnStrength", 0.4f);
        ParticleOptions pr = SpellMakerUtil.resolveParticle(p.getResourceLocation("moteParticle", "minecraft:end_rod"));
        HomingStepUtil.Step step = HomingStepUtil.step(position, heading, target.m_146892_(), speed, turnStrength);
        if (pr != null) SpellParticles.send(level, pr, step.position.f_82479_, step.position.f_82480_, step.position.f_82481_, 2, 0.02, 0.02, 0.02, 0.005);
        // Arrival deals the damage once and ends this mote, because the method returns without
        // rescheduling.
        if (step.arrived) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    p.getFloat("damage", 5.0f), p.getString("school", "irons_spellbooks:evocation"), p);
            return;
        }
        // The next step continues from this step's position and heading, so turning builds up over
        // ticks.
        DelayedTaskScheduler.schedule(
                () -> fly(level, caster, p, target, step.position, step.heading, ticks + 1), 1);
    }
}
