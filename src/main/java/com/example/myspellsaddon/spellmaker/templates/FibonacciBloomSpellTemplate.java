/*
 * Sends a particle bolt from the caster to a ground point, waits, then launches up to 89 bolts
 * outward on a golden-angle spiral and damages enemies where each lands. Each stage runs through
 * DelayedTaskScheduler: seedFlight draws one slice of the straight path per tick and calls plant
 * on its last slice, plant delays bloom by seedDelayTicks, and bloom starts one boltStep chain per
 * bolt in the same tick. Each chain draws its own arc and deals its damage when it finishes;
 * chains share only the parameter values.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fibonacci Bloom — a bolt flies to the aimed spot and plants a seed. After a short wait the seed
 * bursts: bolt k flies out to the k-th point of a sunflower head (turned the golden angle from the
 * one before, its distance growing with the square root of k), so the bolts fill the disc evenly.
 * Each bolt hits what it passes and bursts where it lands.
 */
public class FibonacciBloomSpellTemplate implements SpellMakerTemplate {

    /** The golden angle, about 137.5 degrees. */
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));
    /**
     * Upper bound on bloom bolts, used to clamp boltCount and shown in its label.
     */
    private static final int MAX_BOLTS = 89;

    @Override public String id() { return "fibonacci_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Fibonacci Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:end_rod", "Bolt Particle"),
                ParamDef.particleParam("seedParticle", "minecraft:happy_villager", "Seed Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 20f, "Seed Range"),
                ParamDef.floatParam("seedBoltSpeed", 1.5f, "Seed Bolt Speed (blocks/tick)"),
                ParamDef.intParam("seedDelayTicks", 15, "Ticks Before the Seed Bursts"),
                ParamDef.intParam("boltCount", 21, "Bloom Bolts (max " + MAX_BOLTS + ")"),
                ParamDef.floatParam("bloomRadius", 6f, "Bloom Radius"),
                ParamDef.intParam("boltTravelTicks", 6, "Bloom Bolt Flight (ticks)"),
                ParamDef.floatParam("boltDamage", 3f, "Damage Per Bolt"),
                ParamDef.floatParam("impactRadius", 1.0f, "Bolt Impact Radius")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // The seed sits 0.2 above the ground point found for the aim.
        Vec3 seed = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 20f)).m_82520_(0, 0.2, 0);
        double speed = Math.max(0.2f, p.getFloat("seedBoltSpeed", 1.5f));
        // Flight time is whole ticks and at least 1, so step/steps never divides by zero: 12
        // blocks at 1.5 blocks/tick is ceil(8.0) = 8 ticks; speed is floored at 0.2.
        int flight = (int) Math.max(1, Math.ceil(from.m_82554_(seed) / speed));
        SpellMakerUtil.playSoundId(level, from, "minecraft:entity.arrow.shoot", 0.8f, 1.4f);
        seedFlight(level, caster, p, from, seed, 0, flight);
    }

    private void seedFlight(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 from, Vec3 to, int step, int steps) {
        if (!caster.m_6084_()) return;
        ParticleOptions bolt = SpellMakerUtil.resolveParticle(p.getResourceLocation("boltParticle", "minecraft:end_rod"));
        // Each call draws only the slice from step/steps to (step+1)/steps of the straight path.
        Vec3 a = from.m_165921_(to, (double) step / steps);
        Vec3 b = from.m_165921_(to, (double) (step + 1) / steps);
        if (bolt != null) SpellMakerUtil.spawnParticleLine(level, bolt, a, b, 4);
        // The seed is planted in the same call that draws the last slice.
        if (step + 1 >= steps) {
            plant(level, caster, p, to);
            return;
        }
        DelayedTaskScheduler.schedule(() -> seedFlight(level, caster, p, from, to, step + 1, steps), 1);
    }

    /**
     * Shows the seed and delays the bloom by seedDelayTicks, at least 1; this method does not
     * check the caster, but bloom does when it runs.
     */
    private void plant(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 seed) {
        ParticleOptions seedParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("seedParticle", "minecraft:happy_villager"));
        if (seedParticle != null) {
            SpellParticles.send(level, seedParticle, seed.f_82479_, seed.f_82480_ + 0.2, seed.f_82481_, 12, 0.2, 0.2, 0.2, 0.02);
        }
        SpellMakerUtil.playSoundId(level, seed, "minecraft:block.grass.place", 1.0f, 1.0f);
        DelayedTaskScheduler.schedule(() -> bloom(level, caster, p, seed), Math.max(1, p.getInt("seedDelayTicks", 15)));
    }

    private void bloom(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 seed) {
        if (!caster.m_6084_()) return;
        // Bolt count is clamped to 1..89.
        int count = Math.min(MAX_BOLTS, Math.max(1, p.getInt("boltCount", 21)));
        double radius = Math.max(0.5f, p.getFloat("bloomRadius", 6f));
        int travel = Math.max(1, p.getInt("boltTravelTicks", 6));
        SpellMakerUtil.playSoundId(level, seed, "minecraft:entity.firework_rocket.blast", 1.0f, 1.2f);
        // k starts at 1, not 0, so no bolt lands on the seed itself.
        for (int k = 1; k <= count; k++) {
            double angle = k * GOLDEN_ANGLE;
            // Distance grows with the square root of k/count, giving each bolt an equal share of
            // disc area; with radius 6 and 21 bolts, bolt 1 lands about 1.31 blocks out and bolt
            // 21 at the full 6.
            double dist = radius * Math.sqrt((double) k / count);
            Vec3 target = seed.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            // Every chain starts in this call, so all bolts advance together and land on the same
            // tick.
            boltStep(level, caster, p, seed, target, 0, travel);
        }
    }

    private void boltStep(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 from, Vec3 to, int step, int steps) {
        if (!caster.m_6084_()) return;
        // Bolts rise in a low arc, so each one is seen as its own stroke.
        Vec3 a = arcPoint(from, to, (double) step / steps);
        Vec3 b = arcPoint(from, to, (double) (step + 1) / steps);
        ParticleOptions bolt = SpellMakerUtil.resolveParticle(p.getResourceLocation("boltParticle", "minecraft:end_rod"));
        if (bolt != null) SpellMakerUtil.spawnParticleLine(level, bolt, a, b, 3);
        // With travel t a bolt draws t slices and deals its damage in the call that draws the last
        // one.
        if (step + 1 < steps) {
            DelayedTaskScheduler.schedule(() -> boltStep(level, caster, p, from, to, step + 1, steps), 1);
            return;
        }
        float damage = p.getFloat("boltDamage", 3f);
        String school = p.getString("school", "irons_spellbooks:nature");
        // Damage is dealt only around the landing point, to enemies within impactRadius (floored
        // at 0.2).
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, to, Math.max(0.2f, p.getFloat("impactRadius", 1.0f)))) {
            // Many bolts land close together, so each is allowed past the hurt cooldown.
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
        }
    }

    /**
     * Adds a lift of 6·t·(1−t): zero at both ends, 1.125 at t = 0.25 and a peak of 1.5 blocks at t
     * = 0.5.
     */
    private static Vec3 arcPoint(Vec3 from, Vec3 to, double t) {
        return from.m_165921_(to, t).m_82520_(0, 1.5 * 4 * t * (1 - t), 0);
    }
}
