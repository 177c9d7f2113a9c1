/*
 * Runs a spinning melee weight as two chained, self-rescheduling loops that pass their state
 * through method arguments. cast spawns one visual prop for the whole spell and starts spinTick.
 * Each tick, spinTick moves the weight around the caster on a growing radius, draws the chain, and
 * sweeps nearby entities using a per-entity cooldown map. When the spin count is reached, spinTick
 * hands the current position and tangent velocity to releaseTick. releaseTick advances the weight
 * under gravity until it meets an entity or block, hits the flight cap, or the caster dies.
 * finaliseRelease then removes the prop and, if the caster lives, deals area damage at the end
 * point.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Two-phase melee spell:
 * <ol>
 *   <li><b>Spin.</b> The weight orbits the caster horizontally; its chain grows
 *       from {@code startRadius} to {@code maxRadius} over the first 40% of the
 *       spin. Entities it passes take {@code sweepDamage} and are knocked back
 *       with {@code knockback}, at most once per revolution.</li>
 *   <li><b>Release.</b> On the final tick the weight flies off along its orbit
 *       tangent, falling under gravity for up to 40 ticks. On hitting a block
 *       or entity it deals {@code releaseDamage} in a 2 block radius.</li>
 * </ol>
 */
public class WreckingFlailSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on free-flight ticks; it is also added into the prop lifetime so the prop lasts through
     * both phases.
     */
    private static final int MAX_RELEASE_TICKS = 40;

    @Override public String id() { return "wrecking_flail"; }

    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override public String displayName() { return "Wrecking Flail"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:anvil", "Weight Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("spinTicks", 80, "Spin Duration (ticks)"),
                ParamDef.floatParam("startRadius", 1.5f, "Starting Chain Length"),
                ParamDef.floatParam("maxRadius", 5.0f, "Full Chain Length"),
                ParamDef.floatParam("revolutionsPerSecond", 1.0f, "Spins Per Second"),
                ParamDef.floatParam("sweepDamage", 6.0f, "Sweep Damage"),
                ParamDef.floatParam("knockback", 0.8f, "Sweep Knockback"),
                ParamDef.floatParam("releaseSpeed", 1.2f, "Release Throw Speed"),
                ParamDef.floatParam("releaseDamage", 14.0f, "Release Impact Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        int spinTicks = Math.max(1, p.getInt("spinTicks", 80));
        // Lifetime covers the spin, the longest flight and 10 spare ticks, e.g. 80 + 40 + 10 = 130
        // with the defaults; finaliseRelease removes the prop earlier on impact.
        int totalTicks = spinTicks + MAX_RELEASE_TICKS + 10;
        SpellVisualProp ball = SpellVisualProp.spawn(level,
                caster.m_20182_(), p, "mainVisual", "minecraft:anvil", totalTicks);
        // The starting angle is the caster's m_146908_ plus 90 degrees, converted to radians and
        // used in the same cos/sin x-z layout as the orbit below.
        double initialAngle = Math.toRadians(caster.m_146908_() + 90.0f);
        spinTick(level, caster, p, ball, initialAngle, new HashMap<>(), 0, spinTicks);
    }

    /** One tick of the spin-up phase. Rolls forward via DelayedTaskScheduler. */
    private void spinTick(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp ball,
            double angle, Map<LivingEntity, Integer> hitCooldowns, int tick, int spinTicks) {
        // A dead caster ends the spell at once: the prop is removed and no release happens.
        if (!caster.m_6084_()) { ball.m_146870_(); return; }
        // Radius grows linearly over the first 40% of the spin. With 80 spin ticks it is full at
        // tick 32, and at tick 16 it is 1.5 + 3.5 x 0.5 = 3.25.
        float chargePercent = Math.min(1.0f, tick / (spinTicks * 0.4f));
        float radius = p.getFloat("startRadius", 1.5f)
                + (p.getFloat("maxRadius", 5.0f) - p.getFloat("startRadius", 1.5f)) * chargePercent;
        // Angle added per tick, taking 20 ticks per second; 1 revolution per second gives pi/10, a
        // full turn every 20 ticks.
        double angularStep = Math.PI * 2 * p.getFloat("revolutionsPerSecond", 1.0f) / 20.0;

        Vec3 pivot = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        Vec3 ballPos = pivot.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        // Tangent is the unit horizontal direction in which the angle increases, which is the
        // weight's direction of travel when angularStep is positive.
        Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle));

        // Release is checked before the weight is placed. On the last tick the weight is thrown
        // from this tick's orbit point at releaseSpeed along the tangent, and spinTick stops
        // rescheduling.
        if (tick >= spinTicks) {
            SpellMakerUtil.playSoundId(level, ballPos, "minecraft:item.trident.throw", 1.2f, 0.5f);
            releaseTick(level, caster, p, ball, ballPos, tangent.m_82490_(p.getFloat("releaseSpeed", 1.2f)), 0);
            return;
        }

        ball.place(ballPos, tangent);
        ParticleOptions flailParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:crit"));
        if (tick % 2 == 0) {
            // Chain particles go out every other tick, two per whole block of radius with a floor
            // of 3.
            SpellMakerUtil.spawnParticleLine(level, flailParticle, pivot, ballPos, Math.max(3, (int) radius * 2));
        }

        // Cooldown is the ticks per revolution, 20 at 1 rev/s, so an entity is swept at most once
        // per turn. The 0.001 floor turns a zero or negative spin rate into a cooldown of about
        // 6283 ticks instead of a division by zero, and the result is at least 1.
        int cooldownTicks = (int) Math.max(1L, Math.round(Math.PI * 2 / Math.max(0.001, angularStep)));
        float sweepDamage = p.getFloat("sweepDamage", 6.0f);
        float knockback = p.getFloat("knockback", 0.8f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        double hitRadius = 1.3;
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, ballPos, hitRadius, caster)) {
            // Cooldowns are keyed by entity object and hold the tick of the last sweep hit.
            Integer last = hitCooldowns.get(e);
            if (last != null && (tick - last) < cooldownTicks) continue;
            hitCooldowns.put(e, tick);
            SpellMakerUtil.applyDamage(level, caster, caster, e, sweepDamage, school, p);
            Vec3 push = new Vec3(e.m_20185_() - pivot.f_82479_, 0, e.m_20189_() - pivot.f_82481_);
            // Knockback points horizontally away from the pivot. It is skipped when the entity is
            // almost directly above or below the pivot, where that direction cannot be normalised.
            if (push.m_82556_() > 0.0001) {
                push = push.m_82541_().m_82490_(knockback);
                e.m_5997_(push.f_82479_, 0.25, push.f_82481_);
                e.f_19864_ = true;
            }
            SpellMakerUtil.playSoundId(level, ballPos, "minecraft:block.anvil.land", 0.4f, 1.4f);
        }
        // Sweep sound every 10 ticks of the spin.
        if (tick % 10 == 0) {
            SpellMakerUtil.playSoundId(level, pivot, "minecraft:entity.player.attack.sweep", 0.6f, 0.6f);
        }
        // The next tick advances the angle by one step and carries the same cooldown map.
        DelayedTaskScheduler.schedule(() ->
                spinTick(level, caster, p, ball, angle + angularStep, hitCooldowns, tick + 1, spinTicks), 1);
    }

    /** Free-flight phase: gravity, slide forward, collide. Impact damage on first contact. */
    private void releaseTick(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp ball,
            Vec3 pos, Vec3 vel, int tick) {
        // Before moving, checks the segment from pos to next for entities within 0.8 of it and for
        // block colliders, ignoring fluids.
        Vec3 next = pos.m_82549_(vel);
        boolean entityInPath = !SpellMakerUtil.gatherAlongLine(level, pos, next, caster, 0.8).isEmpty();
        boolean blockInPath = level.m_45547_(new ClipContext(
                pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)).m_6662_()
                != HitResult.Type.MISS;

        // Flight ends on contact, when tick reaches 40, or when the caster dies; the impact is
        // centred on next, the far end of this tick's segment.
        if (entityInPath || blockInPath || tick >= MAX_RELEASE_TICKS || !caster.m_6084_()) {
            finaliseRelease(level, caster, p, ball, next);
            return;
        }
        ball.place(next, vel);
        // Gravity lowers the vertical velocity by 0.03 per tick with no drag, so after 40 ticks it
        // is 1.2 per tick below its release value.
        Vec3 gravity = new Vec3(vel.f_82479_, vel.f_82480_ - 0.03, vel.f_82481_);
        DelayedTaskScheduler.schedule(() ->
                releaseTick(level, caster, p, ball, next, gravity, tick + 1), 1);
    }

    private void finaliseRelease(ServerLevel level, LivingEntity caster, ParamValues p,
            SpellVisualProp ball, Vec3 impact) {
        // The prop is removed even when the caster has died, but damage and effects are then
        // skipped.
        ball.m_146870_();
        if (!caster.m_6084_()) return;
        double radius = 2.0;
        float impactDamage = p.getFloat("releaseDamage", 14.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, impact, radius, caster)) {
            // f_19802_ is cleared before each hit; every entity gathered within 2 blocks takes the
            // full releaseDamage, with no falloff.
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, impactDamage, school, p);
        }
        SpellParticles.send(level, ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                1, 0, 0, 0, 0);
        ParticleOptions flailParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:crit"));
        // The burst is sent only when the configured particle resolves to a non-null option.
        if (flailParticle != null) {
            SpellMakerUtil.sendParticleBurst(level, impact.f_82479_, impact.f_82480_, impact.f_82481_, p, flailParticle);
        }
        SpellMakerUtil.playSoundId(level, impact, "minecraft:block.anvil.land", 1.2f, 0.6f);
    }
}
