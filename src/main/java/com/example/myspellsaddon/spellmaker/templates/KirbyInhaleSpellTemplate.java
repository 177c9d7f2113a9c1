/*
 * Runs two chained phases: an inhale that drags enemies in a forward cone toward the caster, then
 * a flight in which one swallowed enemy is hurled forward and explodes. inhaleTick reschedules
 * itself every tick until its time runs out or a target comes within swallow range. Reaching
 * swallow range hands the target to spit, which moves and launches it and starts flightTick.
 * flightTick repeats until it detects contact or times out, then calls burst for the area damage.
 * All state travels in method arguments rather than fields.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Inhale &amp; Star Spit (template) — pulls enemies inside a cone in
 * front of the caster toward the caster's mouth, with particle wisps
 * drifting inward. The first target that comes within
 * {@code swallowDistance} is spat out along the caster's look vector
 * and bursts on contact with another entity or the ground, or when its
 * flight time runs out, damaging everything around it.
 */
public class KirbyInhaleSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps the flight phase: on tick 40 the burst fires even without contact.
     */
    private static final int MAX_FLIGHT_TICKS = 40;

    @Override public String id() { return "kirby_inhale"; }
    @Override public com.example.myspellsaddon.spellmaker.TemplateCategory category() { return com.example.myspellsaddon.spellmaker.TemplateCategory.SIGNATURE; }
    @Override public String displayName() { return "Inhale & Star Spit"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Inhale Particle"),
                ParamDef.particleParam("starParticle", "minecraft:firework", "Star Spit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("inhaleRange", 9f, "Inhale Range"),
                ParamDef.floatParam("inhaleAngleDegrees", 60f, "Inhale Cone Width (degrees)"),
                ParamDef.intParam("inhaleTicks", 30, "Inhale Duration (ticks)"),
                ParamDef.floatParam("pullStrength", 0.18f, "Pull Strength Per Tick"),
                ParamDef.floatParam("swallowDistance", 2f, "Swallow Distance"),
                ParamDef.floatParam("spitSpeed", 1.8f, "Star Spit Speed"),
                ParamDef.floatParam("impactRadius", 3f, "Star Spit Burst Radius"),
                ParamDef.floatParam("impactDamage", 12f, "Star Spit Burst Damage")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.elytra.flying", 0.6f, 1.8f);
        inhaleTick(level, caster, values, 0, Math.max(1, values.getInt("inhaleTicks", 30)));
    }

    private void inhaleTick(ServerLevel level, LivingEntity caster, ParamValues values, int t, int maxTicks) {
        // Ends the inhale with no spit when the caster dies or the inhale time runs out.
        if (!caster.m_6084_() || t >= maxTicks) return;

        float range = values.getFloat("inhaleRange", 9f);
        // Uses half the configured width: 60 degrees gives cos 30° ≈ 0.866, so a target qualifies
        // only when the dot product of forward and its direction is at least that.
        double cosCone = Math.cos(Math.toRadians(values.getFloat("inhaleAngleDegrees", 60f) / 2.0));
        Vec3 mouth = caster.m_146892_().m_82492_(0.0, 0.3, 0.0);
        Vec3 forward = caster.m_20154_().m_82541_();
        float pullStrength = values.getFloat("pullStrength", 0.18f);
        float swallowDist = values.getFloat("swallowDistance", 2f);

        // Candidates are gathered around the caster's feet, but angle and distance are measured
        // from the mouth point to each target's mid-height.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), range, caster)) {
            Vec3 toTarget = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0).m_82546_(mouth);
            // A target on the mouth point has no direction to normalise, so it is skipped.
            if (toTarget.m_82556_() < 1e-4) continue;
            if (forward.m_82526_(toTarget.m_82541_()) < cosCone) continue;
            // The first qualifying target in gather order is spat, and the return ends the inhale,
            // so that tick sends no further pulls or particles and schedules nothing.
            if (toTarget.m_82553_() <= swallowDist) {
                spit(level, caster, values, target);
                return; // one swallow per cast
            }
            // Points from target to mouth with vertical part halved plus 0.02 lift; the pull is
            // added to existing motion, so a target held straight ahead gains 0.18 toward the
            // caster every tick at default strength.
            Vec3 pull = toTarget.m_82541_().m_82490_(-pullStrength);
            target.m_20256_(target.m_20184_().m_82520_(
                    pull.f_82479_, pull.f_82480_ * 0.5 + 0.02, pull.f_82481_));
            // Marks the entity so its changed velocity is sent to clients.
            target.f_19864_ = true;
        }

        // Particles scattered through the cone drift toward the mouth.
        net.minecraft.core.particles.ParticleOptions pfx = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:cloud"));
        if (pfx != null) {
            for (int i = 0; i < 4; i++) {
                // Spawn distance runs from 1.5 blocks to the full range, and the random sideways
                // spread scales with that distance, filling a widening cone.
                double dist = 1.5 + level.f_46441_.m_188500_() * (range - 1.5);
                Vec3 p = mouth.m_82549_(forward.m_82490_(dist))
                        .m_82520_((level.f_46441_.m_188500_() - 0.5) * dist * 0.6,
                             (level.f_46441_.m_188500_() - 0.5) * dist * 0.4,
                             (level.f_46441_.m_188500_() - 0.5) * dist * 0.6);
                Vec3 dir = mouth.m_82546_(p).m_82541_().m_82490_(0.4);
                SpellParticles.send(level, pfx, p.f_82479_, p.f_82480_, p.f_82481_, 0, dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.0);
            }
        }
        DelayedTaskScheduler.schedule(() -> inhaleTick(level, caster, values, t + 1, maxTicks), 1);
    }

    private void spit(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        // The full look vector is used, so looking down spits the target downward.
        Vec3 dir = caster.m_20154_().m_82541_();
        // Lowered by half the target's height so the target's centre, not its feet, lands 1.2
        // blocks ahead of the cast origin.
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(dir.m_82490_(1.2))
                .m_82492_(0.0, target.m_20206_() * 0.5, 0.0);
        target.m_6021_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        Vec3 vel = dir.m_82490_(values.getFloat("spitSpeed", 1.8f));
        target.m_20256_(vel);
        target.f_19864_ = true;
        SpellMakerUtil.playSoundId(level, spawn, "minecraft:entity.chicken.egg", 1.5f, 0.6f);
        flightTick(level, caster, values, target, vel, 0);
    }

    private void flightTick(ServerLevel level, LivingEntity caster, ParamValues values,
                            LivingEntity target, Vec3 velocity, int t) {
        // If either entity dies mid-flight the phase stops with no burst.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // Contact means any other living entity within the target's width plus 0.8 of its centre;
        // the projectile itself is filtered out of the result.
        boolean hitEntity = !SpellMakerUtil.gatherInRadius(level,
                target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                target.m_20205_() + 0.8, caster).stream()
                .filter(e -> e != target).toList().isEmpty();
        // Ground and collision checks wait until after tick 3, since a target launched from the
        // ground or beside a wall would otherwise burst at once.
        boolean hitGround = t > 3 && (target.m_20096_() || target.f_19862_);
        if (hitEntity || hitGround || t >= MAX_FLIGHT_TICKS) {
            burst(level, caster, values, target);
            return;
        }
        // Descending arc: vertical speed drops a little more each tick,
        // capped at -1.
        target.m_20334_(velocity.f_82479_, Math.max(velocity.f_82480_ - 0.02 * t, -1.0), velocity.f_82481_);
        target.f_19864_ = true;
        net.minecraft.core.particles.ParticleOptions star = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("starParticle", "minecraft:firework"));
        if (star != null) {
            SpellParticles.send(level, star, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    4, 0.2, 0.2, 0.2, 0.02);
        }
        DelayedTaskScheduler.schedule(() -> flightTick(level, caster, values, target, velocity, t + 1), 1);
    }

    private void burst(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity impactedTarget) {
        Vec3 center = impactedTarget.m_20182_().m_82520_(0.0, impactedTarget.m_20206_() * 0.5, 0.0);
        float radius = values.getFloat("impactRadius", 3f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Unlike flightTick, this does not filter out the spat target, so it can take the burst
        // too.
        for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // Clears the hurt-immunity timer so each victim's hit registers even right after other
            // damage.
            victim.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, victim,
                    values.getFloat("impactDamage", 12f), school, values);
        }
        // Zeroes the target's motion so it stops where the burst happened.
        impactedTarget.m_20256_(Vec3.f_82478_);
        impactedTarget.f_19864_ = true;
        SpellParticles.send(level, ParticleTypes.f_123813_,
                center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        net.minecraft.core.particles.ParticleOptions star = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("starParticle", "minecraft:firework"));
        if (star != null) SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_, center.f_82481_, values, star);
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.firework_rocket.blast", 1.2f, 1.0f);
    }
}
