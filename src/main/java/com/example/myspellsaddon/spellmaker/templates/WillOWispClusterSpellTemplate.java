/*
 * Scatters a set of wisp positions, with no entity of their own, around a point ahead of the
 * caster. It then advances them one step per tick through self-rescheduling calls until each wisp
 * has detonated, the lifetime runs out, or the caster is no longer alive. cast builds the shared
 * WispState list and makes the first tick call. Each tick moves the live wisps, emits their trail
 * particle, and passes any wisp with a nearby living non-caster to detonate. detonate damages, and
 * optionally ignites, everything in its radius.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Will-o'-Wisp Cluster. Spawns a cluster of drifting wisps around the
 * enemy feet point in front of the caster. Each wisp bobs gently and
 * wanders lazily, and detonates when any living entity other than the
 * caster comes within {@code triggerRadius} — applying AoE spell damage
 * and, if {@code igniteDurationTicks} is nonzero, setting targets on
 * fire.
 *
 * <p>Wisps that never trigger fade after {@code wispLifetimeTicks}, or
 * as soon as the caster dies.
 */
public class WillOWispClusterSpellTemplate implements SpellMakerTemplate {

    /** Per-wisp state; no per-wisp entities are spawned. */
    private static final class WispState {
        /**
         * Current world position, replaced with a new vector on every step.
         */
        Vec3 pos;
        /**
         * Only its X and Z move the wisp, but its Y still enters the normalised direction, so a
         * target far above or below shortens the horizontal step.
         */
        Vec3 wanderTarget;
        /**
         * Cleared once the wisp detonates; dead wisps stay in the list and are skipped.
         */
        boolean alive = true;
    }

    @Override
    public String id() {
        return "will_o_wisp_cluster";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Will-o-Wisp Cluster";
    }

    @Override
    public List<ParamDef> params() {
        // Spell-specific parameters come first, then the shared spell-only group; each default
        // here matches the fallback that cast, tick and detonate pass to the getters.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("wispParticle", "minecraft:soul_fire_flame", "Wisp Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("wispCount", 6, "Number of Wisps"),
                ParamDef.floatParam("spawnRadius", 4.0F, "Initial Spawn Spread"),
                ParamDef.floatParam("targetDistance", 8.0F, "Max Cast Distance"),
                ParamDef.intParam("wispLifetimeTicks", 200, "Max Lifetime If Never Triggered"),
                ParamDef.floatParam("driftSpeed", 0.03F, "Lazy Drift Speed"),
                ParamDef.floatParam("bobAmplitude", 0.15F, "Vertical Bob Amount"),
                ParamDef.floatParam("wanderRadius", 5.0F, "Max Drift Distance From Spawn"),
                ParamDef.floatParam("triggerRadius", 1.8F, "Distance to Enemy That Triggers Detonation"),
                ParamDef.floatParam("detonateDamage", 5.0F, "Detonation Damage"),
                ParamDef.floatParam("detonateRadius", 2.0F, "Detonation AoE Radius"),
                ParamDef.intParam("igniteDurationTicks", 60, "Burn Duration Applied on Detonation"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override reports that it handled the cast, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        // Clamped to at least one wisp; spawnRadius and wanderRadius are used as given.
        int wispCount = Math.max(1, p.getInt("wispCount", 6));
        float spawnRadius = p.getFloat("spawnRadius", 4.0F);
        float targetDistance = p.getFloat("targetDistance", 8.0F);
        float wanderRadius = p.getFloat("wanderRadius", 5.0F);

        // The cluster centre comes from enemyFeetPoint, with targetDistance as the reach.
        Vec3 clusterCenter = DrawnSpellUtil.enemyFeetPoint(level, caster, targetDistance);

        List<WispState> wisps = new ArrayList<>();
        for (int i = 0; i < wispCount; i++) {
            // Polar offset from a random angle and a random fraction of spawnRadius, so with
            // spawnRadius 4 a fraction of 0.5 puts the wisp 2 blocks out; y lifts it up to 2
            // blocks above the centre.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = level.f_46441_.m_188500_() * spawnRadius;
            double y = level.f_46441_.m_188500_() * 2.0;
            WispState w = new WispState();
            w.pos = clusterCenter.m_82520_(Math.cos(angle) * dist, y, Math.sin(angle) * dist);
            w.wanderTarget = pickWanderTarget(level, w.pos, wanderRadius);
            wisps.add(w);
        }

        // Lifetime is clamped to at least 1, so the first call always runs step 0.
        tick(level, caster, p, wisps, 0, Math.max(1, p.getInt("wispLifetimeTicks", 200)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, List<WispState> wisps, int step, int lifetime) {
        // Ends the whole cluster without detonating anything; with lifetime 200, steps 0 to 199
        // run.
        if (!caster.m_6084_() || step >= lifetime) {
            return;
        }

        float driftSpeed = p.getFloat("driftSpeed", 0.03F);
        float bobAmp = p.getFloat("bobAmplitude", 0.15F);
        float wanderRadius = p.getFloat("wanderRadius", 5.0F);
        float triggerRadius = p.getFloat("triggerRadius", 1.8F);
        // Resolved once per step and shared by all wisps; a null result only suppresses the trail,
        // and the wisps still move and detonate.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("wispParticle", "minecraft:soul_fire_flame"));

        // Stays false only when every wisp is dead by the end of this step, which stops the
        // rescheduling.
        boolean anyAlive = false;
        for (WispState w : wisps) {
            if (!w.alive) {
                continue;
            }

            // Lazy drift toward a random wander target near the wisp's
            // current position.
            if (w.wanderTarget == null || w.pos.m_82554_(new Vec3(w.wanderTarget.f_82479_, w.pos.f_82480_, w.wanderTarget.f_82481_)) < 0.3) {
                // A new target is picked within 0.3 blocks of the old one, measured at the wisp's
                // own height, so a vertical gap never blocks arrival.
                w.wanderTarget = pickWanderTarget(level, w.pos, wanderRadius);
            }
            Vec3 dir = w.wanderTarget.m_82546_(w.pos);
            // The bob is the same for every wisp in a step and follows the step count; with bobAmp
            // 0.15 the vertical move peaks at 0.0075 blocks per step.
            double bob = Math.sin(step * 0.1) * bobAmp * 0.05;
            // Guards against normalising a near-zero vector; a wisp sitting on its target only
            // bobs.
            if (dir.m_82556_() > 0.0001) {
                // Horizontal move of driftSpeed along the normalised direction; its Y part is
                // replaced by the bob.
                Vec3 step2 = dir.m_82541_().m_82490_(driftSpeed);
                w.pos = w.pos.m_82520_(step2.f_82479_, bob, step2.f_82481_);
            } else {
                w.pos = w.pos.m_82520_(0, bob, 0);
            }

            if (particle != null) {
                SpellParticles.send(level, particle, w.pos.f_82479_, w.pos.f_82480_, w.pos.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
            }

            // Detonation check — any living entity other than the caster within trigger radius.
            AABB checkBox = new AABB(w.pos.f_82479_ - triggerRadius, w.pos.f_82480_ - triggerRadius, w.pos.f_82481_ - triggerRadius,
                    w.pos.f_82479_ + triggerRadius, w.pos.f_82480_ + triggerRadius, w.pos.f_82481_ + triggerRadius);
            // Takes the first living non-caster in a cube of side 2*triggerRadius around the wisp,
            // so the cube's corners reach further than triggerRadius.
            LivingEntity trigger = level.m_6443_(LivingEntity.class, checkBox,
                            c -> c != caster && c.m_6084_()).stream()
                    .findFirst().orElse(null);
            if (trigger != null) {
                // Detonates at the position the wisp already moved to in this step.
                detonate(level, caster, p, w.pos);
                w.alive = false;
                continue;
            }
            // Reached only by wisps that survived this step.
            anyAlive = true;
        }

        if (!anyAlive) {
            return;
        }
        // Runs the next step one tick later, carrying the same wisp list.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, p, wisps, step + 1, lifetime), 1);
    }

    /**
     * Damage and ignition reach every LivingEntity in the detonation cube except the caster, with
     * no liveness filter, unlike the trigger check.
     */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center) {
        float damage = p.getFloat("detonateDamage", 5.0F);
        float radius = p.getFloat("detonateRadius", 2.0F);
        // Negative values clamp to 0, which turns ignition off below.
        int igniteTicks = Math.max(0, p.getInt("igniteDurationTicks", 60));
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("wispParticle", "minecraft:soul_fire_flame"));

        if (particle != null) {
            // A burst of 20 particles, spread to 30% of the radius on each axis.
            SpellParticles.send(level, particle, center.f_82479_, center.f_82480_, center.f_82481_, 20, radius * 0.3, radius * 0.3, radius * 0.3, 0.1);
        }

        AABB aoe = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, aoe, c -> c != caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
            if (igniteTicks > 0) {
                // Integer division turns ticks into whole seconds, so 60 becomes 3 and 30 becomes
                // 1.
                e.m_20254_(igniteTicks / 20);
            }
        }
    }

    /**
     * A random horizontal offset of up to radius in any direction, plus a vertical offset between
     * -1 and 1.
     */
    private Vec3 pickWanderTarget(ServerLevel level, Vec3 from, float radius) {
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double r = level.f_46441_.m_188500_() * radius;
        return from.m_82520_(Math.cos(angle) * r, (level.f_46441_.m_188500_() - 0.5) * 2.0, Math.sin(angle) * r);
    }
}
