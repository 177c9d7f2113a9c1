/*
 * Casts a carrier projectile and turns the point where it impacts into a timed emitter of arcing
 * pellets. cast configures and spawns the carrier, registers startFountain as its impact callback,
 * then starts watchCarrierRange, which reschedules itself each tick through DelayedTaskScheduler
 * until one of its checks ends it or the range limit makes it detonate the carrier. startFountain
 * clamps the duration and interval and starts fountainTick, which also reschedules itself once per
 * tick and carries its tick counter t forward as an argument, not as shared state. On ticks where
 * t is a multiple of the interval, spewRandomShot launches gravity-affected pellets in random
 * upward directions from the impact point.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fountain — fires a Carrier Orb along the caster's look. It flies up to
 * {@code carrierRange} and then just plants wherever it is. Where the Carrier Orb
 * lands becomes a fountain source: every {@code pulseIntervalTicks} it spews
 * {@code shotsPerPulse} pellets in random directions (elevation window, full 360°
 * azimuth), each launched with its own gravity so it arcs and lands on its own.
 * The fountain runs for {@code fountainDurationTicks} or until the caster dies.
 */
public class FountainSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "fountain";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Fountain";
    }

    @Override
    public List<ParamDef> params() {
        // The defaults are copied into an ArrayList because List.of returns an immutable list and
        // the shared spell-only params still have to be appended.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("carrierBlockVisual", "minecraft:prismarine", "Carrier Orb Block Visual"),
                ParamDef.itemParam("spewBlockVisual", "minecraft:prismarine", "Spewed Pellet Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:bubble", "Trail Particle"),
                ParamDef.particleParam("fountainParticle", "minecraft:splash", "Idle Fountain Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("carrierSpeed", 1.2f, "Carrier Launch Speed (blocks/tick)"),
                ParamDef.floatParam("carrierRange", 20f, "Carrier Max Range Before It Just Plants Wherever It Is"),
                ParamDef.intParam("fountainDurationTicks", 100, "Total Time the Fountain Spews (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 5, "Ticks Between Each Spew Pulse"),
                ParamDef.intParam("shotsPerPulse", 2, "Random Shots Fired Per Pulse"),
                ParamDef.floatParam("spewSpeed", 0.9f, "Spewed Pellet Launch Speed (blocks/tick)"),
                ParamDef.floatParam("spewGravity", 0.06f, "Gravity Pulling Spewed Pellets Back Down"),
                ParamDef.floatParam("minElevationDegrees", 55f, "Minimum Launch Angle Above Horizontal"),
                ParamDef.floatParam("maxElevationDegrees", 85f, "Maximum Launch Angle Above Horizontal"),
                ParamDef.floatParam("pelletDamage", 3f, "Damage Per Spewed Pellet"),
                ParamDef.floatParam("pelletSplashRadius", 1.2f, "Per-Pellet Splash Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound-spell override reports true, it replaces this template's behaviour
        // entirely, so no carrier is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }

        Vec3 look = caster.m_20154_();
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        // The spawn point is derived from the cast origin and the look vector with a 0.5 factor,
        // and the range check later measures from this same point.
        Vec3 spawnPos = start.m_82549_(look.m_82490_(0.5));
        // Speed is floored at 0.05 so a zero or negative setting still launches the carrier.
        float carrierSpeed = Math.max(0.05f, v.getFloat("carrierSpeed", 1.2f));
        float carrierRange = v.getFloat("carrierRange", 20f);

        CraftedBlockBoltProjectile carrier = new CraftedBlockBoltProjectile(level, caster);
        carrier.configure(v, "carrierBlockVisual", "minecraft:prismarine");
        // The damage, splash radius and burst particle arguments that the pellets use are zeroed
        // or null here, so the carrier's only job is to deliver the impact point to startFountain.
        carrier.setImpactStats(0f, 0f, null);
        carrier.setTrailParticle(SpellMakerUtil.resolveParticle(
                v.getResourceLocation("trailParticle", "minecraft:bubble")));
        // The callback captures the same ParamValues, so the fountain reads its settings from v
        // when it runs, not at cast time.
        carrier.setOnImpact(hole -> startFountain(level, caster, v, hole));
        carrier.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        carrier.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, carrierSpeed, 0f);
        level.m_7967_(carrier);

        // Range polling starts right away and runs alongside the carrier's own flight.
        watchCarrierRange(level, caster, carrier, spawnPos, carrierRange);
    }

    /**
     * Polls once per tick. Polling stops if the caster check or the carrier check at the top
     * fails, it forces detonation once the measured gap from spawnPos reaches carrierRange, and
     * otherwise the method schedules itself one tick later.
     */
    private void watchCarrierRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile carrier, Vec3 spawnPos, float carrierRange) {
        if (!caster.m_6084_() || carrier.m_213877_()) {
            return;
        }
        if (carrier.m_20182_().m_82554_(spawnPos) >= carrierRange) {
            carrier.detonateNow(level);
            return;
        }
        // Each call schedules at most one successor, so there is a single poll chain per carrier.
        DelayedTaskScheduler.schedule(() -> watchCarrierRange(level, caster, carrier, spawnPos, carrierRange), 1);
    }

    /**
     * Both values are clamped to at least 1. This guarantees that at least one tick runs, and
     * interval is used as a modulus in fountainTick, where 0 would throw ArithmeticException.
     */
    private void startFountain(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 hole) {
        int total = Math.max(1, v.getInt("fountainDurationTicks", 100));
        int interval = Math.max(1, v.getInt("pulseIntervalTicks", 5));
        fountainTick(level, caster, v, hole, 0, interval, total);
    }

    /**
     * t counts from 0 up to total - 1. Idle particles go out every tick, and pellets only when t
     * is a multiple of interval. With the defaults 100 and 5, pulses fire at t = 0, 5, ..., 95:
     * twenty pulses of two shots, forty pellets in all.
     */
    private void fountainTick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 hole, int t, int interval, int total) {
        // This is checked before anything is emitted, so the call that reaches total emits
        // nothing.
        if (!caster.m_6084_() || t >= total) {
            return;
        }

        // The particle is resolved again on every tick, and a null result skips only the idle
        // effect, not the pulses.
        ParticleOptions idle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("fountainParticle", "minecraft:splash"));
        if (idle != null) {
            SpellParticles.send(level, idle, hole.f_82479_, hole.f_82480_ + 0.1, hole.f_82481_, 3, 0.15, 0.05, 0.15, 0.02);
        }

        if (t % interval == 0) {
            // There is at least one shot per pulse, even if shotsPerPulse is 0 or negative.
            int shots = Math.max(1, v.getInt("shotsPerPulse", 2));
            for (int i = 0; i < shots; i++) {
                spewRandomShot(level, caster, v, hole);
            }
        }

        // The next tick is scheduled after this pulse and carries t + 1. The template holds no
        // fields, so fountains from repeated casts do not share a counter.
        DelayedTaskScheduler.schedule(() -> fountainTick(level, caster, v, hole, t + 1, interval, total), 1);
    }

    /**
     * Each call picks a uniform azimuth over a full turn and an elevation uniformly between the
     * min and max degrees. If max is below min the span clamps to 0, and every shot uses
     * minElevation exactly. With the defaults, a random value of 0.5 gives 55 + 0.5 * 30 = 70
     * degrees.
     */
    private void spewRandomShot(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 hole) {
        double azimuth = level.f_46441_.m_188501_() * Math.PI * 2;
        float minElevation = v.getFloat("minElevationDegrees", 55f);
        float maxElevation = v.getFloat("maxElevationDegrees", 85f);
        double elevationDeg = minElevation + level.f_46441_.m_188501_() * Math.max(0f, maxElevation - minElevation);
        double elevation = Math.toRadians(elevationDeg);

        // A horizontal unit vector is weighted by cos(elevation), and sin(elevation) is added
        // upward. The result is already unit length, so the final normalisation only absorbs
        // rounding. At 70 degrees this gives about 0.34 horizontal and 0.94 vertical.
        Vec3 dir = new Vec3(Math.cos(azimuth), 0, Math.sin(azimuth))
                .m_82490_(Math.cos(elevation))
                .m_82520_(0, Math.sin(elevation), 0)
                .m_82541_();

        // Speed is floored at 0.05 and gravity at 0, so a negative gravity setting is never passed
        // to the pellet.
        float spewSpeed = Math.max(0.05f, v.getFloat("spewSpeed", 0.9f));
        float spewGravity = Math.max(0f, v.getFloat("spewGravity", 0.06f));
        CraftedBlockBoltProjectile shot = new CraftedBlockBoltProjectile(level, caster);
        shot.configure(v, "spewBlockVisual", "minecraft:prismarine");
        shot.setImpactStats(v.getFloat("pelletDamage", 3f),
                v.getFloat("pelletSplashRadius", 1.2f),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("burstParticle", "minecraft:crit")));
        shot.setGravity(spewGravity);
        // Pellets start 0.1 above the impact point, the same height offset the idle particles use.
        shot.m_6034_(hole.f_82479_, hole.f_82480_ + 0.1, hole.f_82481_);
        shot.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, spewSpeed, 0f);
        level.m_7967_(shot);
    }
}
