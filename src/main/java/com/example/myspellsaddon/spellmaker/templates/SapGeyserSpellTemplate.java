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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sap Geyser (disaster): a nozzle in front of the caster sprays honey-sap
 * droplets forward in a cone. Each droplet arcs to a random landing point,
 * can strike one target mid-flight, and then lingers as a slowing, damaging
 * puddle.
 */
public class SapGeyserSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "sap_geyser"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Sap Geyser"; }

    // Fix GUID a puddle-os lassításhoz.
    private static final java.util.UUID SLOW_MOD_ID = java.util.UUID.fromString("2f4a6b80-1c3d-4e5f-9a7b-8c9d0e1f2a3b");

    // Most recent slow modifier per entity; a scheduled removal only fires if it is still current.
    private static final java.util.Map<LivingEntity, net.minecraft.world.entity.ai.attributes.AttributeModifier> LAST_SLOW =
            new java.util.WeakHashMap<>();

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("dropletParticle", "minecraft:dripping_honey", "Droplet Trail Particle"),
                ParamDef.particleParam("puddleParticle", "minecraft:falling_honey", "Puddle Ground Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("nozzleDistance", 2.0f, "Nozzle Distance in Front of Caster"),
                ParamDef.floatParam("sprayConeDegrees", 25.0f, "Spray Cone Half-Angle"),
                ParamDef.floatParam("sprayRange", 6.0f, "Max Droplet Landing Distance From Nozzle"),
                ParamDef.floatParam("arcHeight", 1.5f, "Droplet Arc Peak Height"),
                ParamDef.intParam("sprayDurationTicks", 60, "Total Spray Duration (ticks)"),
                ParamDef.intParam("dropletIntervalTicks", 3, "Ticks Between Individual Droplet Launches"),
                ParamDef.intParam("dropletFlightTicks", 10, "Ticks a Single Droplet Takes to Land"),
                ParamDef.floatParam("dropletHitRadius", 0.5f, "Droplet Mid-Flight Hit Collision Radius"),
                ParamDef.floatParam("dropletDirectDamage", 3.0f, "Droplet Direct Hit Damage (0 = no mid-flight hits)"),
                ParamDef.floatParam("puddleRadius", 1.3f, "Puddle Radius Once Landed"),
                ParamDef.intParam("puddleLifetimeTicks", 60, "How Long a Landed Puddle Lasts"),
                ParamDef.intParam("puddleTickIntervalTicks", 10, "How Often a Puddle Deals Damage"),
                ParamDef.floatParam("puddleTickDamage", 2.0f, "Puddle Damage Per Tick"),
                ParamDef.floatParam("puddleSlowMultiplier", 0.6f, "Movement Speed Multiplier While Standing in a Puddle"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // Ha a spell kötve van, azt játssza a geyser helyett.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The clamp keeps the spray alive for at least one droplet, so a zero or negative duration
        // still launches exactly one before sprayTick stops.
        int total = Math.max(1, p.getInt("sprayDurationTicks", 60));
        sprayTick(level, caster, p, 0, total);
    }

    /**
     * A cseppek mindig előre, a caster vízszintes nézési irányába repülnek. A
     * fúvóka a caster szeme előtt {@code nozzleDistance} blokkal van;
     * {@code dropletIntervalTicks}-enként egy csepp indul egy véletlen irányba
     * az előre-irány {@code sprayConeDegrees} fél-szögén belül, egy
     * {@code sprayRange}-en belüli véletlen landolási pontra íve szerint.
     */
    private void sprayTick(final ServerLevel level, final LivingEntity caster,
            final ParamValues p, final int elapsed, final int total) {
        // Stops the self-rescheduling chain once the caster dies or the elapsed time reaches the
        // duration; droplets already in flight keep their own chains.
        if (!caster.m_6084_() || elapsed >= total) return;

        Vec3 look = caster.m_20154_();
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal component, and normalizing that
        // would blow up tiny noise, so a fixed +Z forward is used instead.
        Vec3 forward = horiz.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : horiz.m_82541_();
        Vec3 nozzle = caster.m_146892_().m_82549_(forward.m_82490_(p.getFloat("nozzleDistance", 2.0f)));
        float coneRad = p.getFloat("sprayConeDegrees", 25.0f);
        float range = p.getFloat("sprayRange", 6.0f);
        RandomSource rnd = level.f_46441_;

        // véletlen vízszintes szórás az előre-irány körül, ±coneRad-on belül
        double baseAngle = Math.atan2(forward.f_82481_, forward.f_82479_);
        // The cone parameter is used in degrees here despite the variable name; 25 gives a jitter
        // uniform in -25..+25 degrees around the forward heading.
        double jitter = Math.toRadians((rnd.m_188501_() * 2 - 1) * coneRad);
        double angle = baseAngle + jitter;
        // Distance is uniform in 0..range, so landings cluster nearer the nozzle than an
        // area-uniform spread would; with range 6 an average landing is 3 blocks out.
        double dist = rnd.m_188501_() * range;
        // The landing point drops to the caster's foot height, so puddles sit on the ground
        // rather than at eye height.
        Vec3 landing = new Vec3(nozzle.f_82479_ + Math.cos(angle) * dist, caster.m_20186_(),
                nozzle.f_82481_ + Math.sin(angle) * dist);
        // Each droplet gets its own one-element array so its hit flag is shared across all of its
        // rescheduled flight ticks without leaking to other droplets.
        dropletFlight(level, caster, p, nozzle, landing, 0, Math.max(1, p.getInt("dropletFlightTicks", 10)), new boolean[]{false});

        // With the defaults, 60 ticks at one droplet every 3 ticks launches 20 droplets.
        int interval = Math.max(1, p.getInt("dropletIntervalTicks", 3));
        DelayedTaskScheduler.schedule(
                () -> sprayTick(level, caster, p, elapsed + interval, total), interval);
    }

    /** Egy mézcsepp mozgása start→landing között egy íven, partikulumokkal, amíg landolt. */
    private void dropletFlight(final ServerLevel level, final LivingEntity caster, final ParamValues p,
            final Vec3 start, final Vec3 landing, final int ticksElapsed, final int totalTicks,
            final boolean[] hitOnce) {
        if (!caster.m_6084_()) return;

        float arcHeight = p.getFloat("arcHeight", 1.5f);
        Vec3 mid = start.m_165921_(landing, 0.5).m_82520_(0, arcHeight, 0);
        // Clamped so a tick past the flight time never overshoots the landing point.
        double t = Math.min(1.0, (double) ticksElapsed / totalTicks);
        // Quadratic bezier start→mid→landing
        Vec3 pos = start.m_165921_(mid, t).m_165921_(mid.m_165921_(landing, t), t);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("dropletParticle", "minecraft:dripping_honey"));
        if (particle != null) {
            SpellParticles.send(level, particle,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
        }

        float directDamage = p.getFloat("dropletDirectDamage", 3.0f);
        // A droplet damages at most one entity over its whole flight; zero or negative damage
        // disables mid-flight hits entirely.
        if (!hitOnce[0] && directDamage > 0) {
            float hitRadius = p.getFloat("dropletHitRadius", 0.5f);
            String school = p.getString("school", "irons_spellbooks:nature");
            for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, pos, hitRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim, directDamage, school, p);
                hitOnce[0] = true;
                break;
            }
        }

        // Flight runs totalTicks+1 steps (0..totalTicks inclusive), and the puddle spawns only
        // once the final position has been drawn.
        if (ticksElapsed >= totalTicks) {
            landPuddle(level, caster, p, landing, 0);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> dropletFlight(level, caster, p, start, landing, ticksElapsed + 1, totalTicks, hitOnce), 1);
    }

    /**
     * A leérkezett mézcsepp tartós talajpuddle-vá alakul: minden 5. tickben pár
     * partikulum a talajon, a puddle-sugárba esők lassulnak és
     * {@code puddleTickIntervalTicks}-enként sebet kapnak.
     */
    private void landPuddle(final ServerLevel level, final LivingEntity caster, final ParamValues p,
            final Vec3 center, final int ticksElapsed) {
        int life = Math.max(1, p.getInt("puddleLifetimeTicks", 60));
        // A puddle also vanishes early when its caster dies, not just when its lifetime ends.
        if (!caster.m_6084_() || ticksElapsed >= life) return;

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("puddleParticle", "minecraft:falling_honey"));
        if (particle != null && ticksElapsed % 5 == 0) {
            SpellParticles.send(level, particle,
                    center.f_82479_, center.f_82480_ + 0.05, center.f_82481_, 3, 0.4, 0.02, 0.4, 0.01);
        }

        float radius = p.getFloat("puddleRadius", 1.3f);
        float slowMul = p.getFloat("puddleSlowMultiplier", 0.6f);
        int tickInterval = Math.max(1, p.getInt("puddleTickIntervalTicks", 10));
        String school = p.getString("school", "irons_spellbooks:nature");
        for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            applySlow(victim, slowMul);
            // Damage falls on ticks 0, interval, 2*interval...; with 60 lifetime and 10 interval
            // that is 6 hits, the first on landing.
            if (ticksElapsed % tickInterval == 0) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim, p.getFloat("puddleTickDamage", 2.0f), school, p);
            }
        }

        DelayedTaskScheduler.schedule(() -> landPuddle(level, caster, p, center, ticksElapsed + 1), 1);
    }

    /**
     * Re-applied every puddle tick while a victim stands inside; the modifier is removed a couple
     * of ticks after the last re-application.
     */
    private void applySlow(LivingEntity target, float mul) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance spd =
                target.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (spd == null) return;
        // Removing by the fixed id first keeps one modifier per entity, so overlapping puddles do
        // not stack slows.
        spd.m_22120_(SLOW_MOD_ID);
        // MULTIPLY_TOTAL scales speed by 1 + amount, so mul 0.6 gives -0.4, leaving 60% speed.
        var mod = new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                SLOW_MOD_ID, "myspellsaddon:sap_geyser", mul - 1.0,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL);
        spd.m_22118_(mod);
        LAST_SLOW.put(target, mod);
        DelayedTaskScheduler.schedule(() -> {
            if (LAST_SLOW.get(target) == mod) {
                LAST_SLOW.remove(target);
                spd.m_22120_(SLOW_MOD_ID);
            }
        }, 2);
    }
}
