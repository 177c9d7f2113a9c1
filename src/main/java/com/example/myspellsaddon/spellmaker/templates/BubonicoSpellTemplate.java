/*
 * Fires one of two attacks, chosen per cast by `altFireEnabled`. The needle mode spawns one
 * gravity-free projectile per call, and `fireNeedleBurst` reschedules itself until the clamped
 * count is reached or the caster dies. The orb mode launches an arcing projectile while
 * `watchOrbRange` polls it every tick to force a detonation. The orb's impact callback calls
 * `spawnZoneMatrix`, which starts three independent `zoneTick` chains; each calls `pulseZone` on
 * its interval until its duration runs out. Every scheduled callback captures the same `params`
 * and reads its values again when it runs.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Unique spell: primary fire looses a burst of poison-tipped needles along the caster's look
 * direction; alt fire lobs a bio-orb on an arc that, where it lands, spawns a line of three
 * zones that periodically damage everyone standing in them and apply a configurable effect.
 */
public class BubonicoSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on how many needles one burst can loose. */
    private static final int MAX_NEEDLE_COUNT = 12;

    @Override
    public String id() {
        return "bubonico";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "The Bubonico";
    }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an `ArrayList` because `List.of` is immutable and the spell-only parameters
        // are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
            // Alt fire
            ParamDef.boolParam("altFireEnabled", false, "Alt Fire: Bio-Orb Zone Matrix Instead of the Needle Barrage"),
            // Needle primary
            ParamDef.itemParam("needleBlockVisual", "minecraft:iron_nugget", "Needle Block Visual"),
            ParamDef.particleParam("needleParticle", "minecraft:crit", "Needle Trail Particle"),
            ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.intParam("needleCount", 6, "Needles Per Burst (capped at " + MAX_NEEDLE_COUNT + ")"),
            ParamDef.intParam("needleIntervalTicks", 2, "Ticks Between Each Needle"),
            ParamDef.floatParam("needleSpeed", 3.0F, "Needle Speed (blocks/tick)"),
            ParamDef.floatParam("needleDamage", 2.5F, "Damage Per Needle"),
            ParamDef.mobEffectParam("needlePoisonEffect", "minecraft:poison", "Needle Poison Effect"),
            ParamDef.intParam("needlePoisonDurationTicks", 40, "Needle Poison Duration (ticks)"),
            // Orb alt fire
            ParamDef.itemParam("orbBlockVisual", "minecraft:slime_block", "Bio-Orb Block Visual"),
            ParamDef.particleParam("orbTrailParticle", "minecraft:witch", "Bio-Orb Trail Particle"),
            ParamDef.floatParam("orbSpeed", 0.9F, "Bio-Orb Launch Speed (blocks/tick)"),
            ParamDef.floatParam("orbArcAngleDegrees", 45.0F, "Bio-Orb Launch Angle Above Horizontal"),
            ParamDef.floatParam("orbGravity", 0.04F, "Bio-Orb Arc Gravity"),
            ParamDef.floatParam("orbRange", 30.0F, "Bio-Orb Max Range Before It Lands in Open Air Anyway"),
            ParamDef.itemParam("zoneBlockVisual", "minecraft:slime_block", "Viral Zone Ground Visual (cosmetic prop)"),
            ParamDef.floatParam("zoneSpacing", 3.0F, "Distance Between Each of the 3 Zones"),
            ParamDef.floatParam("zoneRadius", 2.5F, "Radius of Each Zone"),
            ParamDef.intParam("zoneDurationTicks", 100, "How Long Each Zone Keeps Pulsing"),
            ParamDef.intParam("zonePulseIntervalTicks", 15, "Ticks Between Each Zone Pulse"),
            ParamDef.floatParam("zoneDamagePerPulse", 3.0F, "Damage Per Zone Pulse"),
            ParamDef.mobEffectParam("conditionEffect", "minecraft:poison", "Conditioning Toxin Effect"),
            ParamDef.intParam("conditionAmplifier", 1, "Conditioning Toxin Amplifier"),
            ParamDef.intParam("conditionDurationTicks", 60, "Conditioning Toxin Duration Per Pulse (ticks)"),
            // Damage-over-time toggle
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound-spell override that handles the cast skips both attacks.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }

        // The mode is chosen only here; the chains started below never re-check the flag.
        if (params.getBoolean("altFireEnabled", false)) {
            fireBioOrb(level, caster, params);
        } else {
            fireNeedleBurst(level, caster, params, 0);
        }
    }

    /**
     * Looses one needle, then re-schedules itself for the next until the burst hits its
     * capped, configured count.
     */
    private void fireNeedleBurst(ServerLevel level, LivingEntity caster, ParamValues params, int shotIndex) {
        // Recomputed every shot and clamped to 1..12, e.g. `needleCount` 20 gives 12 and 0 gives
        // 1.
        int maxNeedles = Math.min(MAX_NEEDLE_COUNT, Math.max(1, params.getInt("needleCount", 6)));
        // `shotIndex` starts at 0, so a living caster fires exactly `maxNeedles` shots. Example: 6
        // needles at interval 2 fire on ticks 0, 2, 4, 6, 8 and 10 after the cast. A dying caster
        // cuts the burst short.
        if (!caster.m_6084_() || shotIndex >= maxNeedles) {
            return;
        }

        // Needles fire along the caster's current look direction.
        Vec3 forward = caster.m_20154_();
        // Look direction and origin are read per shot, so the burst follows the caster's aim;
        // needles start half a block ahead.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(0.5));

        float speed = Math.max(0.05F, params.getFloat("needleSpeed", 3.0F));
        String school = params.getString("school", "irons_spellbooks:nature");

        CraftedBlockBoltProjectile needle = new CraftedBlockBoltProjectile(level, caster);
        needle.configure(params, "needleBlockVisual", "minecraft:iron_nugget");
        needle.setImpactStats(params.getFloat("needleDamage", 2.5F), 0.3F,
            SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit")));
        // Needles fly straight with no gravity.
        needle.m_20242_(true);
        needle.setTrailParticle(
            SpellMakerUtil.resolveParticle(params.getResourceLocation("needleParticle", "minecraft:crit")));
        // The effect is resolved at hit time; if it cannot be resolved, the hit applies no effect.
        // Poison uses amplifier 0.
        needle.setOnDirectHit((impactLevel, target) -> {
            MobEffect effect = SpellMakerUtil.resolveMobEffect(
                params.getResourceLocation("needlePoisonEffect", "minecraft:poison"));
            if (effect != null) {
                target.m_7292_(new MobEffectInstance(effect,
                    params.getInt("needlePoisonDurationTicks", 40), 0, false, true));
            }
        });
        needle.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Launched with zero inaccuracy along the look vector.
        needle.m_6686_(forward.f_82479_, forward.f_82480_, forward.f_82481_, speed, 0.0F);
        level.m_7967_(needle);

        // The interval is floored at 1 tick so the next shot is always on a later tick.
        int interval = Math.max(1, params.getInt("needleIntervalTicks", 2));
        DelayedTaskScheduler.schedule(() -> fireNeedleBurst(level, caster, params, shotIndex + 1), interval);
    }

    /**
     * Throws one bio-orb on an arc ahead of the caster; when it lands, a 3-wide line of
     * zone-matrix tiles blooms across the landing point.
     */
    private void fireBioOrb(ServerLevel level, LivingEntity caster, ParamValues params) {
        // Flattens the look vector to horizontal; looking almost straight up or down (squared
        // length below 1.0E-4) falls back to +Z.
        Vec3 flatForward = new Vec3(caster.m_20154_().f_82479_, 0.0, caster.m_20154_().f_82481_);
        Vec3 forward = flatForward.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flatForward.m_82541_();
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(caster.m_20154_().m_82490_(0.5));
        // This rotates the forward direction 90 degrees in the horizontal plane, `(x, 0, z)` to
        // `(-z, 0, x)`; forward `(0, 0, 1)` gives side `(-1, 0, 0)`.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_); // horizontal perpendicular

        // Upward arc: lob the orb forward AND above, not straight down the look vector.
        double arcAngle = Math.toRadians(params.getFloat("orbArcAngleDegrees", 45.0F));
        // At 45 degrees the direction is about `(0.707·forward, 0.707 up)`. The angle is measured
        // from the flattened forward, not from the caster's pitch.
        Vec3 fireDirection = forward.m_82490_(Math.cos(arcAngle))
            .m_82520_(0.0, Math.sin(arcAngle), 0.0)
            .m_82541_();
        float speed = Math.max(0.05F, params.getFloat("orbSpeed", 0.9F));
        // Gravity is kept at zero or above so the arc never bends upward.
        float gravity = Math.max(0.0F, params.getFloat("orbGravity", 0.04F));
        float maxRange = params.getFloat("orbRange", 30.0F);

        CraftedBlockBoltProjectile orb = new CraftedBlockBoltProjectile(level, caster);
        orb.configure(params, "orbBlockVisual", "minecraft:slime_block");
        // Zero impact stats leave all landing effects to the `onImpact` callback.
        orb.setImpactStats(0.0F, 0.0F, null); // landing behavior handled by onImpact, not a direct hit.
        orb.setGravity(gravity);
        orb.setTrailParticle(
            SpellMakerUtil.resolveParticle(params.getResourceLocation("orbTrailParticle", "minecraft:witch")));
        // `side` is captured at launch, so the zone line stays perpendicular to the throw even if
        // the caster turns before it lands.
        orb.setOnImpact(impactPos -> spawnZoneMatrix(level, caster, params, impactPos, side));
        orb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        orb.m_6686_(fireDirection.f_82479_, fireDirection.f_82480_, fireDirection.f_82481_, speed, 0.0F);
        level.m_7967_(orb);

        // If the orb travels past its range without landing, or the caster dies, detonate it in place.
        watchOrbRange(level, caster, orb, origin, maxRange);
    }

    private void watchOrbRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile orb,
                               Vec3 origin, float maxRange) {
        // A removed orb has already landed or been discarded, so polling stops.
        if (orb.m_213877_()) {
            return;
        }
        // Range is the straight-line distance from the launch origin, checked once per tick.
        if (!caster.m_6084_() || orb.m_20182_().m_82554_(origin) >= maxRange) {
            orb.detonateNow(level);
        } else {
            DelayedTaskScheduler.schedule(() -> watchOrbRange(level, caster, orb, origin, maxRange), 1);
        }
    }

    /** Blooms three zone tiles spaced evenly across the line perpendicular to the throw. */
    private void spawnZoneMatrix(ServerLevel level, LivingEntity caster, ParamValues params,
                                 Vec3 landingPos, Vec3 side) {
        // Zones sit at offsets -spacing, 0 and +spacing along `side`; spacing 3 puts them 3 blocks
        // apart. Spacing is not clamped, so 0 stacks all three on the landing point.
        float spacing = params.getFloat("zoneSpacing", 3.0F);
        int durationTicks = Math.max(1, params.getInt("zoneDurationTicks", 100));
        int pulseInterval = Math.max(1, params.getInt("zonePulseIntervalTicks", 15));

        // Each zone runs its own chain starting at elapsed 0, so all three pulse immediately on
        // landing.
        for (int i = -1; i <= 1; i++) {
            Vec3 zoneCenter = landingPos.m_82549_(side.m_82490_(i * spacing));
            zoneTick(level, caster, params, zoneCenter, 0, pulseInterval, durationTicks);
        }
    }

    private void zoneTick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                          int elapsed, int pulseInterval, int durationTicks) {
        // A dead caster stops every zone at its next tick.
        if (!caster.m_6084_() || elapsed >= durationTicks) {
            return;
        }
        // Example with interval 15 and duration 100: pulses at elapsed 0, 15, 30, 45, 60, 75 and
        // 90, so 7 pulses per zone.
        if (elapsed % pulseInterval == 0) {
            pulseZone(level, caster, params, center);
        }
        DelayedTaskScheduler.schedule(
            () -> zoneTick(level, caster, params, center, elapsed + 1, pulseInterval, durationTicks), 1);
    }

    private void pulseZone(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center) {
        float radius = params.getFloat("zoneRadius", 2.5F);
        float damage = params.getFloat("zoneDamagePerPulse", 3.0F);
        String school = params.getString("school", "irons_spellbooks:nature");

        // The mist reuses the orb trail particle; if it cannot be resolved, only the visuals are
        // skipped.
        ParticleOptions mist = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("orbTrailParticle", "minecraft:witch"));
        if (mist != null) {
            SpellParticles.send(level, mist, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 14, radius * 0.4, 0.2, radius * 0.4, 0.02);
        }

        // Everyone gathered in the zone radius takes the pulse damage and the conditioning effect.
        MobEffect condition = SpellMakerUtil.resolveMobEffect(
            params.getResourceLocation("conditionEffect", "minecraft:poison"));
        // Amplifier is floored at 0 and duration at 1 tick.
        int conditionAmplifier = Math.max(0, params.getInt("conditionAmplifier", 1));
        int conditionDuration = Math.max(1, params.getInt("conditionDurationTicks", 60));

        // Zones can overlap: spacing 3 with radius 2.5 leaves 2 blocks shared between neighbours,
        // and an entity there takes damage and the effect from both zones on the same tick.
        for (LivingEntity living : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, living, damage, school, params);
            if (condition != null) {
                living.m_7292_(new MobEffectInstance(condition, conditionDuration, conditionAmplifier, false, true));
            }
        }
    }
}
