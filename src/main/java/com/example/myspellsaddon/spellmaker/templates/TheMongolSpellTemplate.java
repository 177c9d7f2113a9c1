/*
 * Fires one slow block bolt along the caster's look direction, then drives the rest of the spell
 * through tick-by-tick callbacks on DelayedTaskScheduler rather than an entity tick method.
 * watchAndSpawnMinis polls the mother each tick, drops a trail, spawns mini-rockets on an interval
 * and finally detonates the mother at range or timeout. Each mini-rocket is not an entity but a
 * position that miniHomingFlight steps toward its locked target every tick, drawing particles,
 * until it comes within the hit radius and calls detonate. A single-element int array, shared by
 * all of one cast's scheduled callbacks, counts the minis spawned so far.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>The Mongol</b> — casts one slow "mother" rocket. While flying it periodically spawns
 * mini-rockets from its sides, each homing toward its own nearest target. When the mother
 * reaches max range or times out, it detonates itself.
 */
public class TheMongolSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on how many mini-rockets a single cast can ever spawn, regardless of the param. */
    private static final int MAX_MINI_ROCKETS = 8;

    /** Upper bound on how long the mother rocket can fly before being force-detonated, backstop. */
    private static final int MAX_FLIGHT_TICKS = 200;

    /** Upper bound on how long a single mini-rocket can stay in a homing chase, backstop. */
    private static final int MAX_MINI_FLIGHT_TICKS = 100;

    @Override
    public String id() {
        return "the_mongol";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "The Mongol";
    }

    @Override
    public List<ParamDef> params() {
        // Each read site below clamps some of these values itself, so the defaults here only apply
        // when a value is absent.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("motherBlockVisual", "minecraft:tnt", "Mother Rocket Block Visual"),
                ParamDef.particleParam("motherParticle", "minecraft:large_smoke", "Mother Rocket Trail Particle"),
                ParamDef.particleParam("miniParticle", "minecraft:end_rod", "Mini-Rocket Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion_emitter", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("motherRange", 26f, "Mother Rocket Max Range"),
                ParamDef.floatParam("motherSpeed", 0.6f, "Mother Rocket Speed (deliberately slow, blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Mother Rocket Hitbox Radius"),
                ParamDef.floatParam("motherExplosionRadius", 4f, "Mother Explosion Radius"),
                ParamDef.floatParam("motherExplosionDamage", 18f, "Mother Explosion Damage"),
                ParamDef.intParam("spawnIntervalTicks", 6, "Ticks Between Each Mini-Rocket Spawned From Its Side"),
                ParamDef.intParam("maxMiniRockets", 5, "Max Mini-Rockets Spawned Per Cast (capped at " + MAX_MINI_ROCKETS + ")"),
                ParamDef.floatParam("sideOffset", 1.2f, "How Far From the Mother's Body a Mini-Rocket Spawns"),
                ParamDef.floatParam("miniHuntRadius", 20f, "Radius a Mini-Rocket Searches For Its Own Target"),
                ParamDef.floatParam("miniSpeed", 1.3f, "Mini-Rocket Homing Speed"),
                ParamDef.floatParam("miniHitRadius", 0.9f, "Distance Counted as a Mini-Rocket Hit"),
                ParamDef.intParam("miniMaxFlightTicks", 60, "Max Ticks a Mini-Rocket Chases (capped at " + MAX_MINI_FLIGHT_TICKS + ")"),
                ParamDef.floatParam("miniExplosionRadius", 2.0f, "Mini-Rocket Explosion Radius"),
                ParamDef.floatParam("miniExplosionDamage", 7f, "Mini-Rocket Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound-spell override handles the cast, none of the mother or mini logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 look = caster.m_20154_();
        // The floor of 0.05 keeps the mother moving; at that speed 200 ticks covers only 10
        // blocks, so with the default 26-block range the timeout, not the range, would trigger
        // detonation.
        float motherSpeed = Math.max(0.05f, params.getFloat("motherSpeed", 0.6f));

        CraftedBlockBoltProjectile mother = new CraftedBlockBoltProjectile(level, caster);
        mother.configure(params, "motherBlockVisual", "minecraft:tnt");
        // These are the same damage and radius values that detonate uses when the watcher ends the
        // flight.
        mother.setImpactStats(
                params.getFloat("motherExplosionDamage", 18f),
                params.getFloat("motherExplosionRadius", 4f),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("explosionParticle", "minecraft:explosion_emitter")));
        mother.m_20242_(true);

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        mother.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // The zero final argument fires the mother straight along the look vector with no random
        // spread.
        mother.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, motherSpeed, 0.0f);
        level.m_7967_(mother);

        // An array is used so the scheduled lambdas, which can only capture effectively final
        // locals, can still share and increment one counter across ticks.
        int[] spawnedCount = {0};
        // The original look vector is passed as the fixed axis, so mini-rockets alternate sides
        // relative to the cast direction even if the mother's path later changes.
        watchAndSpawnMinis(level, caster, params, mother, origin, look, 0, spawnedCount, MAX_FLIGHT_TICKS);
    }

    /**
     * Once per tick: keeps a trail on the mother, spawns a mini-rocket on a fixed interval (up to
     * the configured cap), and detonates the mother when it runs out of range or times out.
     */
    private void watchAndSpawnMinis(ServerLevel level, LivingEntity caster, ParamValues params,
                                     CraftedBlockBoltProjectile mother, Vec3 origin, Vec3 axis, int ticks, int[] spawnedCount, int maxTicks) {
        // If the caster dies or the mother is already removed, the watch simply stops; no
        // detonation and no further minis come from this path.
        if (!caster.m_6084_() || mother.m_213877_()) return;

        float range = params.getFloat("motherRange", 26f);
        // With the default speed of 0.6 and range of 26, the range check trips at roughly tick 44,
        // long before the 200-tick backstop.
        if (ticks >= maxTicks || mother.m_20182_().m_82554_(origin) >= range) {
            Vec3 endPos = mother.m_20182_();
            // The position is captured before removal so the explosion happens where the mother
            // was last seen.
            mother.m_146870_();
            detonate(level, caster, params, endPos,
                    params.getFloat("motherExplosionRadius", 4f), params.getFloat("motherExplosionDamage", 18f));
            return;
        }

        ParticleOptions motherTrail = SpellMakerUtil.resolveParticle(params.getResourceLocation("motherParticle", "minecraft:large_smoke"));
        // Trail particles are sent only on even ticks, halving the particle count.
        if (motherTrail != null && ticks % 2 == 0) {
            Vec3 pos = mother.m_20182_();
            SpellParticles.send(level, motherTrail, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.15, 0.15, 0.15, 0.01);
        }

        int interval = Math.max(1, params.getInt("spawnIntervalTicks", 6));
        // The requested count is clamped into the range 0 to 8, so a negative value spawns no
        // minis at all.
        int maxMinis = Math.min(MAX_MINI_ROCKETS, Math.max(0, params.getInt("maxMiniRockets", 5)));
        // With interval 6 and a cap of 5, minis spawn at ticks 0, 6, 12, 18 and 24; the first
        // appears on the very first watch tick.
        if (ticks % interval == 0 && spawnedCount[0] < maxMinis) {
            spawnMiniRocket(level, caster, params, mother.m_20182_(), axis, spawnedCount[0]);
            // The counter advances even when spawnMiniRocket finds no target and returns early, so
            // a failed spawn still uses up one of the allowed minis.
            spawnedCount[0]++;
        }

        DelayedTaskScheduler.schedule(
                () -> watchAndSpawnMinis(level, caster, params, mother, origin, axis, ticks + 1, spawnedCount, maxTicks), 1);
    }

    /**
     * Spawns one mini-rocket from the mother's side (alternating left/right of the cast axis
     * each shot), acquires its own nearest target, and kicks off its individual homing chase.
     */
    private void spawnMiniRocket(ServerLevel level, LivingEntity caster, ParamValues params,
                                  Vec3 motherPos, Vec3 axis, int index) {
        Vec3 flatAxis = new Vec3(axis.f_82479_, 0.0, axis.f_82481_);
        // A look vector pointing straight up or down has almost no horizontal part, so the code
        // falls back to +Z to avoid normalizing a near-zero vector.
        Vec3 forward = flatAxis.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatAxis.m_82541_();
        // Rotates forward a quarter turn about the vertical axis; for forward (0,0,1) this gives
        // side (-1,0,0).
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        float sideOffset = params.getFloat("sideOffset", 1.2f);
        // Even indices spawn on the +side, odd indices on the −side, giving the left and right
        // alternation.
        Vec3 spawnPos = motherPos.m_82549_(side.m_82490_(index % 2 == 0 ? sideOffset : -sideOffset));

        LivingEntity target = SpellMakerUtil.findNearestLiving(level, spawnPos, params.getFloat("miniHuntRadius", 20f), caster);
        // Without a target no chase starts, and nothing is spawned or detonated.
        if (target == null) return;

        // Flight length is clamped to 1 through 100 ticks.
        int maxFlight = Math.min(MAX_MINI_FLIGHT_TICKS, Math.max(1, params.getInt("miniMaxFlightTicks", 60)));
        miniHomingFlight(level, caster, params, spawnPos, target, 0, maxFlight);
    }

    private void miniHomingFlight(ServerLevel level, LivingEntity caster, ParamValues params,
                                   Vec3 pos, LivingEntity target, int ticks, int maxFlight) {
        // A mini whose caster or target dies, or whose flight time runs out, vanishes silently
        // without exploding.
        if (!caster.m_6084_() || !target.m_6084_() || ticks >= maxFlight) return;

        float speed = Math.max(0.05f, params.getFloat("miniSpeed", 1.3f));
        float hitRadius = params.getFloat("miniHitRadius", 0.9f);
        ParticleOptions trail = SpellMakerUtil.resolveParticle(params.getResourceLocation("miniParticle", "minecraft:end_rod"));

        // Aims at half the target's height above its position, roughly its body centre, rather
        // than its feet.
        Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(pos);
        double distance = toTarget.m_82553_();
        // The hit test uses distance to the aim point only; the mini never checks blocks, so it
        // passes through terrain.
        if (distance <= hitRadius) {
            miniExplode(level, caster, params, pos);
            return;
        }

        // The step is capped at the remaining distance. At distance 5 with speed 1.3 it moves 1.3,
        // and at distance 1.0 it moves exactly 1.0 onto the aim point, so the next tick reads near
        // zero and explodes if the target stayed put.
        Vec3 next = pos.m_82549_(toTarget.m_82490_(1.0 / distance).m_82490_(Math.min(speed, distance)));
        if (trail != null) SpellMakerUtil.spawnParticleLine(level, trail, pos, next, 3);
        // The target is locked at spawn time and is never re-acquired during the chase.
        DelayedTaskScheduler.schedule(
                () -> miniHomingFlight(level, caster, params, next, target, ticks + 1, maxFlight), 1);
    }

    private void miniExplode(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 position) {
        detonate(level, caster, params, position,
                params.getFloat("miniExplosionRadius", 2.0f), params.getFloat("miniExplosionDamage", 7f));
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues params,
                           Vec3 position, float radius, float damage) {
        ParticleOptions burst = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("explosionParticle", "minecraft:explosion_emitter"));
        if (burst != null) {
            SpellParticles.send(level, burst, position.f_82479_, position.f_82480_, position.f_82481_, 1, 0, 0, 0, 0);
        }
        // This fixed particle is sent on every detonation in addition to the configurable burst,
        // and it still appears when the burst particle fails to resolve.
        SpellParticles.send(level, ParticleTypes.f_123747_, position.f_82479_, position.f_82480_, position.f_82481_, 1, 0, 0, 0, 0);

        String school = params.getString("school", "irons_spellbooks:fire");
        // Every entity returned for the radius takes the full damage with no distance falloff. The
        // mother explosion and each mini explosion reach this loop separately.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, position, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
        }
    }
}
