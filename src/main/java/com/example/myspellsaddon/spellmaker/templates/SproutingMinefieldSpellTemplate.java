/*
 * Scatters seeds on the ground ahead of the caster, then runs a once-per-tick loop that grows
 * them, lets armed ones fire when something is within the trigger radius, and ends when the caster
 * dies or the age limit passes. cast picks the seed positions and starts tick. tick reschedules
 * itself through DelayedTaskScheduler. detonate damages victims, then schedules itself for nearby
 * seeds. Every scheduled call shares the same seeds and gone arrays. A seed marked gone is skipped
 * by both tick and detonate.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Drops seeds at scatter points. Each takes {@code growTicks} to arm; an armed seed detonates when
 * something comes within {@code triggerRadius}, and a detonation chains to any other armed seed inside
 * {@code chainRadius}. Seeds that never find a target simply expire.
 */
public class SproutingMinefieldSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for seedCount. cast clamps the requested count into the range 1 to 24.
     */
    private static final int MAX_SEEDS = 24;

    @Override
    public String id() { return "sprouting_minefield"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override
    public String displayName() { return "Sprouting Minefield"; }

    @Override
    public List<ParamDef> params() {
        // Built as an ArrayList so that the shared spell-only params can be appended after the
        // template's own entries.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("sproutParticle", "minecraft:composter", "Sprout Particle"),
                ParamDef.particleParam("blastParticle", "minecraft:explosion", "Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("seedCount", 10, "Number of Seeds (capped at " + MAX_SEEDS + ")"),
                ParamDef.floatParam("scatterRadius", 6f, "Seed Scatter Radius"),
                ParamDef.floatParam("aheadDistance", 5f, "Field Centre Ahead of Caster"),
                ParamDef.intParam("growTicks", 20, "Ticks a Seed Takes to Arm"),
                ParamDef.intParam("fieldLifetimeTicks", 200, "How Long Armed Seeds Wait"),
                ParamDef.floatParam("triggerRadius", 1.6f, "Proximity Trigger Radius"),
                ParamDef.floatParam("blastRadius", 3.0f, "Detonation Blast Radius"),
                ParamDef.floatParam("chainRadius", 4.0f, "Range That Chains to Other Mature Seeds"),
                ParamDef.floatParam("damage", 8.0f, "Detonation Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // If a bound spell takes over the cast, no seeds are placed and no tick loop starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // A seedCount of 0 becomes 1, and 40 becomes 24.
        int count = Math.min(MAX_SEEDS, Math.max(1, params.getInt("seedCount", 10)));
        float scatter = params.getFloat("scatterRadius", 6f);
        Vec3 look = caster.m_20154_();
        // The look vector is flattened so the field centre stays level even when the caster looks
        // up or down.
        Vec3 planar = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves a near-zero horizontal part, so +Z is used
        // rather than normalising it.
        Vec3 forward = planar.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : planar.m_82541_();
        Vec3 centre = caster.m_20182_().m_82549_(forward.m_82490_(params.getFloat("aheadDistance", 5f)));

        Vec3[] seeds = new Vec3[count];
        boolean[] gone = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Taking the square root of a uniform value makes the seeds spread evenly over the
            // disc's area instead of bunching near the centre.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = Math.sqrt(level.f_46441_.m_188500_()) * scatter;
            // Each seed probes from 2 blocks above the scatter point straight down 6 blocks,
            // against block colliders and ignoring fluids.
            Vec3 start = centre.m_82520_(Math.cos(angle) * dist, 2, Math.sin(angle) * dist);
            HitResult hr = level.m_45547_(new ClipContext(start, start.m_82520_(0, -6, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // A hit puts the seed 0.1 above the surface. A miss drops it to the field centre's
            // height, which is 2 below the probe start.
            seeds[i] = hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_().m_82520_(0, 0.1, 0) : start.m_82520_(0, -2, 0);
        }

        int growTicks = Math.max(1, params.getInt("growTicks", 20));
        // The field exists from age 0 up to growTicks plus lifetime. For example, 20 + 200 gives
        // 220, so the last tick runs at age 219.
        int ageLimit = growTicks + Math.max(1, params.getInt("fieldLifetimeTicks", 200));
        tick(level, caster, params, seeds, gone, 0, growTicks, ageLimit);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3[] seeds,
                      boolean[] gone, int age, int growTicks, int ageLimit) {
        // Once the caster dies or the age limit is reached, the loop stops rescheduling and any
        // undetonated seeds just stop existing.
        if (!caster.m_6084_() || age >= ageLimit) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("sproutParticle", "minecraft:composter"));
        boolean mature = age >= growTicks;
        float trigger = params.getFloat("triggerRadius", 1.6f);

        for (int i = 0; i < seeds.length; i++) {
            if (gone[i]) continue;
            if (particle != null) {
                // Immature sprouts rise from 0.1 toward 0.6 as they grow. At age 10 of 20 the rise
                // is 0.35. Armed seeds sit at 0.6 and emit fewer particles.
                double rise = mature ? 0.6 : 0.1 + 0.5 * age / growTicks;
                SpellParticles.send(level, particle, seeds[i].f_82479_, seeds[i].f_82480_ + rise, seeds[i].f_82481_,
                        mature ? 2 : 4, 0.1, 0.05, 0.1, 0.01);
            }
            if (!mature) continue;
            // Only armed seeds test for proximity. A detonation here marks the seed gone at once,
            // so it is skipped on later ticks.
            if (!SpellMakerUtil.gatherInRadius(level, seeds[i], trigger, caster).isEmpty()) {
                detonate(level, caster, params, seeds, gone, i);
            }
        }

        // Reschedules even after every seed is gone, so the loop only ends through the checks at
        // its top.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, seeds, gone, age + 1, growTicks, ageLimit), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues params, Vec3[] seeds,
                          boolean[] gone, int index) {
        // Several chains can reach the same seed. This guard makes only the first call explode it.
        if (index < 0 || index >= seeds.length || gone[index]) return;
        // The seed is marked gone before the chain scan, so the scan can never schedule this seed
        // again.
        gone[index] = true;
        float blast = params.getFloat("blastRadius", 3.0f);
        float damage = params.getFloat("damage", 8.0f);
        String school = params.getString("school", "irons_spellbooks:nature");
        Vec3 point = seeds[index];

        ParticleOptions blastParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("blastParticle", "minecraft:explosion"));
        if (blastParticle != null) {
            SpellParticles.send(level, blastParticle, point.f_82479_, point.f_82480_ + 0.4, point.f_82481_,
                    10, blast * 0.3, 0.3, blast * 0.3, 0.05);
        }
        for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, point, blast, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school, params);
        }

        float chain = params.getFloat("chainRadius", 4.0f);
        // Any seed not yet gone within chainRadius is scheduled, whether or not it has armed. Each
        // chained blast comes 2 ticks later and is checked again on arrival.
        for (int i = 0; i < seeds.length; i++) {
            if (!gone[i] && i != index && seeds[i].m_82554_(point) <= chain) {
                final int next = i;
                DelayedTaskScheduler.schedule(() -> detonate(level, caster, params, seeds, gone, next), 2);
            }
        }
    }
}
