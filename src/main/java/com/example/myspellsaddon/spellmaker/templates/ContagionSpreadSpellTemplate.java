/*
 * Keeps one set of infected entities that a chain of scheduled spreadTick calls shares: cast
 * infects the first target, and every later infection comes from spreadTick calling infect for
 * entities near an infected source. The set is passed by reference into each rescheduled call, so
 * every tick sees all earlier infections. infect is the only place that adds to the set, and it
 * also deals the initial damage and applies the contagion effect, so each entity is hit once per
 * cast.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Contagion Spread — infects the nearest living target; every check interval, each living infected
 * entity infects others within the spread radius, until spreadDurationTicks has elapsed.
 *
 * The spread runs as one scheduled task per tick and stops rescheduling once the duration is up.
 */
public class ContagionSpreadSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "contagion_spread"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CURSES; }

    @Override
    public String displayName() { return "Contagion Spread"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> ps = new ArrayList<>(List.of(
                ParamDef.particleParam("infectParticle", "minecraft:witch", "Infection Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("initialRange", 14.0f, "Range to Find the First Infected Target"),
                ParamDef.floatParam("spreadRadius", 4.0f, "Radius an Infected Target Can Spread the Contagion Within"),
                ParamDef.intParam("checkIntervalTicks", 10, "Ticks Between Each Spread Check"),
                ParamDef.intParam("spreadDurationTicks", 100, "Total Duration the Contagion Can Keep Spreading"),
                ParamDef.floatParam("initialDamage", 4.0f, "Damage Dealt the Instant a Target Gets Infected"),
                ParamDef.mobEffectParam("contagionEffect", "minecraft:poison", "Contagion Effect"),
                ParamDef.intParam("contagionAmplifier", 1, "Contagion Effect Amplifier"),
                ParamDef.intParam("contagionDurationTicks", 80, "Contagion Effect Duration on Each Infected Target (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the override call returns true, the cast ends here, before any target search or
        // scheduling.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float initialRange = p.getFloat("initialRange", 14.0f);
        LivingEntity start = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), initialRange, caster);
        // With no target in range, nothing is infected and no spread task is ever scheduled.
        if (start == null) return;

        // This one instance is shared by every scheduled spreadTick. Entities stay in it after
        // they die, so they are never infected twice.
        Set<LivingEntity> infected = new HashSet<>();
        infect(level, caster, p, start, infected);

        // Values below 1 are raised to 1, so at least the tick-0 check runs. Example: duration 100
        // and interval 10 give checks at elapsed 0, 10, …, 90, ten in all, and elapsed 100 stops
        // the chain.
        final int duration = Math.max(1, p.getInt("spreadDurationTicks", 100));
        // Elapsed starts at 0, a multiple of any interval, so the first spread check runs at once,
        // inside this cast call.
        spreadTick(level, caster, p, infected, 0, Math.max(1, p.getInt("checkIntervalTicks", 10)), duration);
    }

    private void spreadTick(ServerLevel level, LivingEntity caster, ParamValues p,
                            Set<LivingEntity> infected, int elapsed, int interval, int duration) {
        if (!caster.m_6084_() || elapsed >= duration) return; // the spread window has ended

        // The interval was clamped to at least 1 in cast, so this modulo never divides by zero.
        if (elapsed % interval == 0) {
            float spreadRadius = p.getFloat("spreadRadius", 4.0f);
            // Loops over a copy because infect adds to the set mid-loop, which would break
            // iteration of the HashSet itself. Entities infected during this check only act as
            // sources from the next check on, so the contagion moves at most one hop per check.
            for (LivingEntity source : new ArrayList<>(infected)) {
                // Dead sources stay in the set but no longer spread.
                if (!source.m_6084_()) continue;
                for (LivingEntity near : SpellMakerUtil.gatherInRadius(level, source.m_20182_(), spreadRadius, caster)) {
                    // infect adds to the set right away, so an entity within reach of two sources
                    // in the same check is still infected only once.
                    if (!infected.contains(near)) {
                        infect(level, caster, p, near, infected);
                    }
                }
            }
        }
        // Runs every tick; spreading only happens on check-interval ticks.
        DelayedTaskScheduler.schedule(() ->
                spreadTick(level, caster, p, infected, elapsed + 1, interval, duration), 1);
    }

    private void infect(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target,
                        Set<LivingEntity> infected) {
        infected.add(target);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("infectParticle", "minecraft:witch"));
        if (particle != null) {
            SpellParticles.send(level, particle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    10, 0.3, 0.3, 0.3, 0.02);
        }
        String school = p.getString("school", "irons_spellbooks:nature");
        SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("initialDamage", 4.0f), school, p);
        MobEffect contagion = SpellMakerUtil.resolveMobEffect(p.getResourceLocation("contagionEffect", "minecraft:poison"));
        if (contagion != null) {
            // The amplifier is clamped to at least 0 and the duration to at least 1. The two
            // booleans passed to MobEffectInstance are its ambient flag (false) and its visible
            // flag (true).
            int amp = Math.max(0, p.getInt("contagionAmplifier", 1));
            int dur = Math.max(1, p.getInt("contagionDurationTicks", 80));
            target.m_7292_(new MobEffectInstance(contagion, dur, amp, false, true));
        }
    }
}
