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
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An unstoppable leap: the caster is launched in an arc towards the spot they
 * are looking at. We pick the landing spot first, then back-solve launch
 * velocities that reach a target apex height and land there. Hyper armor is on
 * for the whole flight, plus extra time after landing. On landing the slam
 * damages everyone around, then a "whirlwind" keeps pulsing damage around the
 * slam point until its timer runs out or the caster dies.
 */
public class UnstoppableSlamSpellTemplate implements SpellMakerTemplate {

    /**
     * Used only to plan the arc; the planned landing tick matches actual flight only if real
     * gravity agrees and nothing drags the caster.
     */
    private static final double GRAVITY = 0.08;   // per-tick gravity acceleration of living entities
    private static final UUID HYPER_ARMOR_MODIFIER_ID = UUID.fromString("8f2f6c1e-3a4b-4d5e-9c6a-1b2c3d4e5f60");
    /** Latest cast per caster, so only that cast's removal task takes the hyper armor off. */
    private static final Map<LivingEntity, Object> CURRENT_CAST = new WeakHashMap<>();

    @Override public String id() { return "unstoppable_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override public String displayName() { return "Unstoppable Slam"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("leapParticle", "minecraft:cloud", "Leap Particle"),
                ParamDef.particleParam("whirlwindParticle", "minecraft:sweep_attack", "Whirlwind Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("maxRange", 10.0f, "Max Leap Range"),
                ParamDef.floatParam("arcHeight", 3.0f, "Arc Peak Height"),
                ParamDef.intParam("armorExtraTicks", 10, "Extra Ticks of Knockback Immunity After Landing"),
                ParamDef.floatParam("slamDamage", 18.0f, "Landing Slam Damage"),
                ParamDef.floatParam("slamRadius", 4.0f, "Landing Slam Radius"),
                ParamDef.intParam("whirlwindDurationTicks", 40, "Whirlwind Duration After the Slam (ticks)"),
                ParamDef.intParam("whirlwindPulseIntervalTicks", 8, "Ticks Between Each Whirlwind Pulse"),
                ParamDef.floatParam("whirlwindRadius", 3.0f, "Whirlwind Radius"),
                ParamDef.floatParam("whirlwindDamagePerPulse", 4.0f, "Whirlwind Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, p)) return;

        float maxRange = p.getFloat("maxRange", 10.0f);
        float arcHeight = p.getFloat("arcHeight", 3.0f);
        ParticleOptions leapParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("leapParticle", "minecraft:cloud"));

        // pick the landing spot first (or just max range if nothing's there)
        Vec3 eye = SpellMakerUtil.castOrigin(entity);
        // Aims along the full look vector from the cast origin, so the landing spot can be above
        // or below the caster.
        Vec3 wantedEnd = eye.m_82549_(entity.m_20154_().m_82490_(maxRange));
        HitResult blockHit = level.m_45547_(new ClipContext(eye, wantedEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        // A block hit shortens the leap to the impact point; a miss uses the full range.
        Vec3 landTarget = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : wantedEnd;

        Vec3 feet = entity.m_20182_();
        double dx = landTarget.f_82479_ - feet.f_82479_;
        double dz = landTarget.f_82481_ - feet.f_82481_;
        double dy = landTarget.f_82480_ - feet.f_82480_;

        // launch speed to reach the apex: sqrt(2*g*h), apex never below the height difference
        double apexHeight = Math.max(arcHeight, dy + 0.5);
        // With the defaults, an apex of 3 gives vy = sqrt(0.48) ≈ 0.69 per tick, about 8.7 ticks
        // up; landing level with the caster adds another ≈8.7 ticks down, so the flight is ≈17
        // ticks.
        double vy = Math.sqrt(2.0 * GRAVITY * apexHeight);
        double tUp = vy / GRAVITY;
        double fallHeight = apexHeight - dy;
        double tDown = fallHeight > 0 ? Math.sqrt(2.0 * fallHeight / GRAVITY) : 0.0;
        // Floors the flight at one tick so the horizontal speed division below stays finite.
        double flightTicks = Math.max(tUp + tDown, 1.0);

        // Horizontal speed spreads dx and dz evenly over the whole flight.
        entity.m_20334_(dx / flightTicks, vy, dz / flightTicks);
        // The velocity change is flagged so it is sent to clients, which otherwise would not show
        // the launch.
        entity.f_19864_ = true;
        entity.f_19789_ = 0.0f;   // reset fall distance at launch
        if (leapParticle != null) {
            SpellParticles.send(level, leapParticle, feet.f_82479_, feet.f_82480_ + 0.2, feet.f_82481_,
                    15, 0.3, 0.2, 0.3, 0.05);
        }

        // Landing is scheduled from the planned flight time, not from actually touching the
        // ground; onLand fires on time even if the caster is blocked mid-air.
        int landingTick = Math.max(1, (int) Math.round(flightTicks));
        // Negative extra ticks are treated as zero, so the armor lasts at least until the planned
        // landing.
        applyHyperArmor(entity, landingTick + Math.max(0, p.getInt("armorExtraTicks", 10)));
        DelayedTaskScheduler.schedule(() -> onLand(level, entity, p), landingTick);
    }

    /** Knockback immunity that is removed again after the given number of ticks. */
    private void applyHyperArmor(LivingEntity entity, int ticks) {
        AttributeInstance attr = entity.m_21051_(Attributes.f_22278_);
        if (attr == null) return;
        // Any modifier left by an earlier cast is removed first, because a duplicate UUID cannot
        // be added; recasting restarts the timer.
        if (attr.m_22111_(HYPER_ARMOR_MODIFIER_ID) != null) attr.m_22120_(HYPER_ARMOR_MODIFIER_ID);
        attr.m_22118_(new AttributeModifier(HYPER_ARMOR_MODIFIER_ID, "myspellsaddon:unstoppable_slam_hyper_armor",
                1.0, AttributeModifier.Operation.ADDITION));
        Object token = new Object();
        CURRENT_CAST.put(entity, token);
        DelayedTaskScheduler.schedule(() -> {
            if (CURRENT_CAST.get(entity) != token) return;
            AttributeInstance a = entity.m_21051_(Attributes.f_22278_);
            if (a != null) a.m_22120_(HYPER_ARMOR_MODIFIER_ID);
        }, Math.max(1, ticks));
    }

    /** On touchdown: initial slam damage, then kick off the whirlwind phase. */
    private void onLand(ServerLevel level, LivingEntity entity, ParamValues p) {
        // The slam and every whirlwind pulse are centered where the caster actually is at the
        // planned landing tick, not at landTarget.
        Vec3 center = entity.m_20182_();

        float slamDamage = p.getFloat("slamDamage", 18.0f);
        float slamRadius = p.getFloat("slamRadius", 4.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");

        ParticleOptions leapParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("leapParticle", "minecraft:cloud"));
        if (leapParticle != null) {
            SpellParticles.send(level, leapParticle, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    30, slamRadius * 0.4, 0.3, slamRadius * 0.4, 0.05);
        }
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, center, slamRadius, entity)) {
            SpellMakerUtil.applyDamage(level, entity, entity, t, slamDamage, school, p);
        }

        // A zero or negative duration skips the whirlwind entirely; the pulse interval is clamped
        // to at least 1 so the modulo below never divides by zero.
        int whirlwindDuration = Math.max(0, p.getInt("whirlwindDurationTicks", 40));
        if (whirlwindDuration > 0) {
            whirlwindTick(level, entity, p, center, 0, Math.max(1, p.getInt("whirlwindPulseIntervalTicks", 8)), whirlwindDuration);
        }
    }

    /** The whirlwind: periodic damage pulses around the slam point until the timer runs out. */
    private void whirlwindTick(ServerLevel level, LivingEntity entity, ParamValues p, Vec3 center,
                               int tickIndex, int interval, int totalTicks) {
        // Ends when the caster dies or the duration is used up; the whirlwind is fixed at the slam
        // point even if the caster walks away.
        if (!entity.m_6084_() || tickIndex >= totalTicks) return;

        // Pulses fire on tick 0 and then every interval: with 40 ticks and an interval of 8, that
        // is ticks 0, 8, 16, 24 and 32, five pulses in all. The hurt cooldown is cleared before
        // each pulse's hit, so every pulse lands, the first one right after the slam included.
        if (tickIndex % interval == 0) {
            float radius = p.getFloat("whirlwindRadius", 3.0f);
            float damage = p.getFloat("whirlwindDamagePerPulse", 4.0f);
            String school = p.getString("school", "irons_spellbooks:evocation");
            ParticleOptions whirlParticle = SpellMakerUtil.resolveParticle(
                    p.getResourceLocation("whirlwindParticle", "minecraft:sweep_attack"));
            if (whirlParticle != null) {
                SpellParticles.send(level, whirlParticle, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                        10, radius * 0.4, 0.2, radius * 0.4, 0.02);
            }
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, center, radius, entity)) {
                t.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, entity, entity, t, damage, school, p);
            }
        }

        // Ticks every game tick, not every interval, so the duration counts real ticks.
        DelayedTaskScheduler.schedule(() ->
                whirlwindTick(level, entity, p, center, tickIndex + 1, interval, totalTicks), 1);
    }
}
