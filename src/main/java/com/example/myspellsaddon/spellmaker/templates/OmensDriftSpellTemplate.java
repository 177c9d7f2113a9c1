/*
 * Launches a block-visual projectile whose path is steered step by step from here. cast builds a
 * three-axis frame from the caster's look direction, spawns the projectile with zeroed impact
 * stats, and starts boltTravel at distance 0 with an empty hit set. boltTravel runs once per
 * scheduled tick. It advances along forward, offsets the point by a school-dependent drift from
 * applyDrift, and sets the projectile's motion to the step between consecutive drifted points. It
 * then draws particles and damages entities along that segment until range is reached. The hit set
 * is shared across all ticks, so each entity is damaged at most once per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class OmensDriftSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "omens_drift";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Omen's Drift";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:amethyst_block", "Bolt Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School (also drives the flight pattern)"),
                ParamDef.floatParam("range", 22.0F, "Range"),
                ParamDef.floatParam("speed", 1.0F, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.5F, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 8.0F, "Damage on Hit"),
                ParamDef.floatParam("driftAmplitude", 1.2F,
                        "Drift Amplitude (weave width / spiral radius / droop strength)"),
                ParamDef.floatParam("driftPeriodTicks", 12.0F,
                        "Ticks Per Full Weave/Spiral Cycle"),
                ParamDef.floatParam("zigzagJumpDegrees", 50.0F,
                        "Max Random Jump Angle for Lightning's Zigzag"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        // forward is normalized, and side and side2 are each normalized cross products. All three
        // are perpendicular, so drift offsets never add to or subtract from forward travel.
        Vec3 forward = caster.m_20154_().m_82541_();
        // When the look direction is within about 8 degrees of straight up or down, the world X
        // axis replaces Y. This keeps the cross product from collapsing to near zero.
        Vec3 worldAxis = Math.abs(forward.f_82480_) > 0.99 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = forward.m_82537_(worldAxis).m_82541_();
        Vec3 side2 = side.m_82537_(forward).m_82541_();

        com.example.myspellsaddon.entity.CraftedBlockBoltProjectile projectile = new com.example.myspellsaddon.entity.CraftedBlockBoltProjectile(level, caster);
        projectile.configure(p, "boltBlockVisual", "minecraft:amethyst_block");
        // The projectile gets zero impact values here; the damage in this spell comes from the
        // segment checks in boltTravel.
        projectile.setImpactStats(0.0F, 0.0F, null);
        projectile.m_20242_(true);
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        level.m_7967_(projectile);
        // Travel starts at distance 0 with a fresh hit set that every later tick of this cast
        // reuses.
        boltTravel(level, caster, p, projectile, start, forward, side, side2, 0.0, new HashSet<>());
    }

    private void boltTravel(ServerLevel level, LivingEntity caster, ParamValues p,
                            com.example.myspellsaddon.entity.CraftedBlockBoltProjectile projectile,
                            Vec3 origin, Vec3 forward, Vec3 side, Vec3 side2, double traveled,
                            Set<LivingEntity> hit) {
        // If the caster fails this check or the projectile is already removed, the chain ends
        // quietly without discarding or rescheduling anything.
        if (!caster.m_6084_() || projectile.m_213877_()) {
            return;
        }
        float range = p.getFloat("range", 22.0F);
        // Guards any call that arrives at or past range: the projectile is discarded and nothing
        // further runs.
        if (traveled >= range) {
            projectile.m_146870_();
            return;
        }
        // Speed is floored at 0.05 so every tick makes progress and the chain always ends. The
        // band width floor of 0.1 keeps collision from vanishing. The period floor of 1 keeps the
        // drift formulas from dividing by zero. The amplitude is not clamped, so a negative value
        // mirrors the drift.
        float speed = Math.max(0.05F, p.getFloat("speed", 1.0F));
        float bandWidth = Math.max(0.1F, p.getFloat("collisionThickness", 0.5F));
        float amp = p.getFloat("driftAmplitude", 1.2F);
        float period = Math.max(1.0F, p.getFloat("driftPeriodTicks", 12.0F));
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"));
        // The last step is shortened to land exactly on range. For example, range 22 with speed
        // 1.5 from 21 gives 22, not 22.5.
        double nextTravelled = Math.min(range, traveled + speed);
        // Both endpoints are recomputed from the fixed origin and the distance, not from where the
        // projectile actually is. Because applyDrift depends only on distance, this tick's curPos
        // equals the previous tick's nextPos.
        Vec3 nextPos = applyDrift(school, origin.m_82549_(forward.m_82490_(nextTravelled)), side, side2, forward, nextTravelled, amp, period, p, level);
        Vec3 curPos = applyDrift(school, origin.m_82549_(forward.m_82490_(traveled)), side, side2, forward, traveled, amp, period, p, level);
        // The projectile's motion vector is set to the exact offset between the two drifted points
        // of this tick.
        projectile.m_20256_(nextPos.m_82546_(curPos));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, curPos, nextPos, 4);
        }
        float damage = p.getFloat("damage", 8.0F);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, curPos, nextPos, caster, bandWidth)) {
            // add returns false for entities already in the set, so an entity overlapping several
            // segments is damaged only once.
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            }
        }
        // This check comes after damage, so the shortened final segment can still hit.
        if (nextTravelled >= range) {
            projectile.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> boltTravel(level, caster, p, projectile, origin, forward, side, side2, nextTravelled, hit), 1);
    }

    /**
     * Returns base offset by drift chosen by substring match on the school id, tested in the order
     * fire, ice, lightning, nature; the first match wins. A null school or one matching none of
     * these gets no drift. a is the side axis and b is side2. traveled is a distance in blocks, so
     * the period counts blocks of travel.
     */
    private Vec3 applyDrift(String school, Vec3 base, Vec3 a, Vec3 b, Vec3 forward, double traveled, float amp, float period, ParamValues p, ServerLevel level) {
        if (school == null) {
            return base;
        }
        if (school.contains("fire")) {
            // parabolic droop
            double droop = amp * Math.pow(traveled / Math.max(1.0, period), 2.0) * 0.05;
            return base.m_82492_(0.0, droop, 0.0);
        }
        if (school.contains("ice")) {
            // sine weave along the first side axis
            return base.m_82549_(a.m_82490_(amp * Math.sin(2.0 * Math.PI * traveled / period)));
        }
        if (school.contains("lightning")) {
            // pseudo-random zigzag jumps
            double seed = Math.sin(traveled * 12.9898) * 43758.5453;
            double frac = seed - Math.floor(seed);
            return base.m_82549_(a.m_82490_((frac * 2.0 - 1.0) * amp));
        }
        if (school.contains("nature")) {
            // outward spiral
            double spiralRadius = amp * Math.min(1.0, traveled / (period * 2.0F));
            double angle = 2.0 * Math.PI * traveled / period;
            return base.m_82549_(a.m_82490_(Math.cos(angle) * spiralRadius)).m_82549_(b.m_82490_(Math.sin(angle) * spiralRadius));
        }
        return base;
    }
}
