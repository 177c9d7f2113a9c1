/*
 * Casts a bolt that moves forward a fixed step each scheduled tick from the start point and
 * direction chosen in cast, ray-clipping every step against block colliders. When a block is hit
 * or the next step would reach boltRange, it fixes an impact point and schedules a series of scan
 * pulses there through DelayedTaskScheduler. Each pulse applies f_19619_, plus optional damage, to
 * entities within revealRadius that have an unobstructed ray from the center, then schedules
 * expanding particle rings. All state travels in lambda captures, so every step and pulse reuses
 * the same level, caster and ParamValues.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Recon Bolt spell template: a bolt flies forward tick by tick until it hits a block
 * or runs out of range, then emits timed scan pulses that make visible entities glow.
 */
public class ReconBoltSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "recon_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.SIGNATURE; }
    @Override public String displayName() { return "Recon Bolt"; }

    @Override
    public List<ParamDef> params() {
        // The template's own nine entries come first, followed by the DoT entries, one particle
        // slot and the shared spell-only entries. The list is copied into an ArrayList so that
        // addAll works, since List.of alone is immutable.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Scan Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("boltRange", 40.0f, "Bolt Range"),
                ParamDef.floatParam("boltSpeed", 2.0f, "Bolt Speed (blocks/tick)"),
                ParamDef.intParam("pulses", 2, "Scan Pulses"),
                ParamDef.intParam("pulseIntervalTicks", 30, "Ticks Between Pulses"),
                ParamDef.floatParam("revealRadius", 30.0f, "Reveal Radius"),
                ParamDef.intParam("glowTicks", 80, "Glowing Duration (ticks)"),
                ParamDef.floatParam("pulseDamage", 0.0f, "Damage Per Pulse (0 = reveal only)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When tryBoundSpellOverride returns true, the override has handled the cast, so neither
        // the sound nor the bolt happens.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.crossbow.shoot", 1.0f, 1.2f);
        // Flight starts with distTraveled at 0, and the facing vector is normalized so each step
        // moves exactly speed blocks.
        flyBolt(level, caster, p, caster.m_146892_(), caster.m_20154_().m_82541_(), 0.0);
    }

    /** Phase 1 — fly until a block is hit or the bolt range is used up. */
    private void flyBolt(ServerLevel level, LivingEntity caster, ParamValues p,
                         Vec3 pos, Vec3 dir, double distTraveled) {
        // Every scheduled step rechecks the caster, so the chain ends silently, with no impact and
        // no pulses, once m_6084_ is false.
        if (!caster.m_6084_()) return;

        // Speed is floored at 0.2 so that a zero or negative value cannot stall the bolt; with the
        // defaults each step covers 2 blocks.
        float speed = Math.max(0.2f, p.getFloat("boltSpeed", 2.0f));
        Vec3 nextPos = pos.m_82549_(dir.m_82490_(speed));

        // Clips only this step's segment, against block colliders with fluids ignored, so water
        // and entities never stop the bolt.
        HitResult blockHit = level.m_45547_(new ClipContext(pos, nextPos,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:electric_spark"));

        // The bolt keeps flying only if the step missed and would not reach boltRange. With range
        // 40 and speed 2, steps starting at 0 through 36 reschedule, and the step starting at 38
        // reaches 40 and becomes the impact, giving 20 steps in all.
        if (blockHit.m_6662_() == HitResult.Type.MISS
                && !(distTraveled + speed >= p.getFloat("boltRange", 40.0f))) {
            if (particle != null) {
                SpellParticles.send(level, particle, nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_,
                        2, 0.02, 0.02, 0.02, 0.0);
            }
            // Reschedules one tick later with the advanced position and accumulated distance,
            // spreading the flight over ticks instead of one call.
            DelayedTaskScheduler.schedule(
                    () -> flyBolt(level, caster, p, nextPos, dir, distTraveled + speed), 1);
            return;
        }

        // On a block hit the impact is moved 0.3 back along dir so the pulse center sits in front
        // of the surface. Out of range, it is the final step's end point.
        Vec3 impact = (blockHit.m_6662_() != HitResult.Type.MISS)
                ? blockHit.m_82450_().m_82546_(dir.m_82490_(0.3))
                : nextPos;

        SpellMakerUtil.playSoundId(level, impact, "minecraft:item.trident.hit_ground", 1.0f, 1.4f);

        // Phase 2 — schedule the timed scan pulses.
        int pulses = Math.max(1, p.getInt("pulses", 2));
        int interval = Math.max(1, p.getInt("pulseIntervalTicks", 30));
        for (int i = 0; i < pulses; i++) {
            DelayedTaskScheduler.schedule(
                    () -> pulse(level, caster, p, impact), 10 + i * interval);
        }
    }

    /**
     * Runs once per delay scheduled by flyBolt and rereads its parameters every time; a pulse does
     * nothing if the caster's m_6084_ is false.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center) {
        if (!caster.m_6084_()) return;

        float radius = p.getFloat("revealRadius", 30.0f);
        // glowTicks is floored at 1; a damage value of 0 or below skips the damage call, so the
        // pulse only reveals.
        int glowTicks = Math.max(1, p.getInt("glowTicks", 80));
        float damage = p.getFloat("pulseDamage", 0.0f);
        String school = p.getString("school", "irons_spellbooks:lightning");

        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // "Visible" = not blocked by blocks between the pulse center and the target.
            Vec3 target = t.m_146892_();
            // The ray runs from the pulse center to t.m_146892_() against block colliders only,
            // and any block hit skips that target for both the effect and the damage.
            HitResult los = level.m_45547_(new ClipContext(center, target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (los.m_6662_() != HitResult.Type.MISS) continue;

            // The effect is applied at amplifier 0 with both boolean flags false.
            t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, glowTicks, 0, false, false));
            if (damage > 0) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
            }
        }

        // Visual pulse ring — outward wave of particle rings.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:electric_spark"));
        // Rings start at 2 blocks and grow by 4 up to revealRadius, each delayed band/4 ticks.
        // Radius 30 gives bands 2, 6, …, 30 at delays 0 to 7, with max(12, band*4) points, so 12
        // for the first ring and 120 for the last. A radius below 2 gives no rings.
        for (int band = 2; band <= radius; band += 4) {
            // Copies band into an effectively final local so each lambda keeps its own ring size.
            final int current = band;
            DelayedTaskScheduler.schedule(
                    () -> SpellMakerUtil.spawnParticleRing(level, particle, center, current,
                            Math.max(12, current * 4)),
                    band / 4);
        }

        // The burst is sent only when the particle id resolved, while the sound plays on every
        // pulse.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_, center.f_82481_, p, particle);
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.amethyst_block.resonate", 1.5f, 1.4f);
    }
}
