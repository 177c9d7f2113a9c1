/*
 * Throws a timed series of arcing objects at living entities around the caster and moves each one
 * tick by tick until it lands and damages everything near its landing point. cast sorts the
 * targets and queues one toss per object, spaced by the interval. toss fixes the landing point and
 * solves a launch velocity for it. flyTick carries position, velocity and elapsed ticks in its own
 * arguments and reschedules itself once per tick. land applies the blast. Throws share nothing
 * beyond the caster and the ParamValues.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Juggler's Barrage</b> — objects lobbed in an arc at nearby targets, nearest first,
 * each aimed ahead of its target: the landing point is projected a flight time's worth
 * of travel ahead using the target's current velocity (scaled by the lead factor), and
 * each object blasts the area around its landing point on impact.
 *
 * <p><strong>Compute-once-and-ride:</strong> each object's landing point is fixed at
 * throw time from the target's <em>throw-time</em> velocity and never recomputed
 * mid-flight.</p>
 */
public class JugglersBarrageSpellTemplate implements SpellMakerTemplate {

    /**
     * Subtracted from the vertical velocity on every flyTick step, and also used by toss to solve
     * the launch speed; the two uses must match or objects miss their landing point.
     */
    private static final double GRAVITY = 0.06D;

    @Override public String id() { return "jugglers_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Juggler's Barrage"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared parameter groups
        // are appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_cream", "Thrown Object Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("searchRadius", 18.0f, "Radius to Find Targets"),
                ParamDef.intParam("objectCount", 5, "Objects Tossed"),
                ParamDef.intParam("tossIntervalTicks", 6, "Ticks Between Tosses"),
                ParamDef.intParam("flightTicks", 30, "Air Time (ticks)"),
                ParamDef.floatParam("leadFactor", 1.0f, "How Much to Lead Moving Targets (0 = none)"),
                ParamDef.floatParam("blastRadius", 2.0f, "Landing Blast Radius"),
                ParamDef.floatParam("damage", 7.0f, "Landing Damage")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no targets are gathered and nothing is
        // thrown.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(),
                values.getFloat("searchRadius", 18.0f), caster);
        if (targets.isEmpty()) return;
        targets.sort(Comparator.comparingDouble(t -> t.m_20280_(caster)));

        int count = Math.max(1, values.getInt("objectCount", 5));
        int interval = Math.max(1, values.getInt("tossIntervalTicks", 6));
        for (int i = 0; i < count; i++) {
            // Targets are reused round-robin when objects outnumber them: 5 objects and 2 targets
            // give the order 0,1,0,1,0, so the nearest target takes three throws.
            final LivingEntity target = targets.get(i % targets.size());
            // Tosses run at ticks 0, i·interval, …; with interval 6 and 5 objects that is 0, 6,
            // 12, 18 and 24. Only the target is fixed here; its lead is computed when the toss
            // actually runs.
            DelayedTaskScheduler.schedule(() -> toss(level, caster, values, target), i * interval);
        }
    }

    private void toss(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        // A toss whose caster or target is no longer alive by its scheduled tick is dropped
        // entirely.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // The floor of 5 keeps the divisions by flight below well away from zero.
        int flight = Math.max(5, values.getInt("flightTicks", 30));
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 targetVel = target.m_20184_();
        // Only horizontal velocity is led, scaled by flight × leadFactor: a target moving 0.2
        // blocks/tick along x with flight 30 and lead 1 is aimed 6 blocks ahead, then snapped to
        // the ground.
        Vec3 landing = SpellMakerUtil.groundSnap(level, caster,
                target.m_20182_().m_82549_(new Vec3(targetVel.f_82479_, 0, targetVel.f_82481_)
                        .m_82490_(flight * values.getFloat("leadFactor", 1.0f))));

        // Constant horizontal speed, so after exactly flight steps the object is over the landing
        // point.
        double vx = (landing.f_82479_ - start.f_82479_) / flight;
        double vz = (landing.f_82481_ - start.f_82481_) / flight;
        // Initial vertical speed that reaches the landing height after gravity is subtracted each tick.
        double vy = (landing.f_82480_ - start.f_82480_ + GRAVITY * flight * (flight - 1) / 2.0D) / flight;
        // After n steps the height gained is n·vy − g·n(n−1)/2, so for flight 30 and a level
        // landing vy = 0.06·29/2 = 0.87 blocks/tick.
        Vec3 velocity = new Vec3(vx, vy, vz);

        // The visual's lifetime outlasts the flight by 10 ticks; flyTick discards it itself on
        // landing or when the caster dies.
        SpellVisualProp prop = SpellVisualProp.spawn(level, start, values, "mainVisual",
                "minecraft:magma_cream", flight + 10);
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.snowball.throw", 1.0f, 0.7f);
        flyTick(level, caster, values, prop, start, velocity, landing, 0, flight);
    }

    /**
     * Each call moves the visual one step and queues the next step one tick later; after total
     * steps the blast happens at the precomputed landing point, not wherever the visual ended up.
     */
    private void flyTick(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp prop,
                         Vec3 pos, Vec3 velocity, Vec3 landing, int elapsed, int total) {
        // If the caster dies mid-flight the visual is removed and no blast occurs.
        if (!caster.m_6084_()) { prop.m_146870_(); return; }
        if (elapsed >= total) {
            prop.m_146870_();
            land(level, caster, values, landing);
            return;
        }
        // Position advances before gravity is applied, so the first step uses the full launch vy,
        // matching the sum in toss.
        Vec3 next = pos.m_82549_(velocity);
        prop.place(next, velocity);
        ParticleOptions trail = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        if (trail != null) {
            SpellParticles.send(level, trail, next.f_82479_, next.f_82480_, next.f_82481_, 1, 0.05, 0.05, 0.05, 0);
        }
        // Every fourth tick a ring of the blast radius marks where the object will hit.
        if (elapsed % 4 == 0) {
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123762_, landing,
                    values.getFloat("blastRadius", 2.0f), 10);
        }
        Vec3 newVelocity = velocity.m_82492_(0, GRAVITY, 0);
        DelayedTaskScheduler.schedule(
                () -> flyTick(level, caster, values, prop, next, newVelocity, landing, elapsed + 1, total), 1);
    }

    private void land(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 landing) {
        float radius = values.getFloat("blastRadius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        List<LivingEntity> hit = SpellMakerUtil.gatherInRadius(level, landing, radius, caster);
        for (LivingEntity target : hit) {
            // Clearing the hurt cooldown lets several objects landing close together each deal
            // damage.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    values.getFloat("damage", 7.0f), school, values);
        }
        SpellParticles.send(level, ParticleTypes.f_123813_,
                landing.f_82479_, landing.f_82480_ + 0.3D, landing.f_82481_, 1, 0, 0, 0, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, landing.f_82479_, landing.f_82480_ + 0.3D, landing.f_82481_,
                    values, particle);
        }
        SpellMakerUtil.playSoundId(level, landing, "minecraft:entity.generic.explode", 0.8f, 1.3f);
    }
}
