/*
 * Fires a bolt that advances one segment per scheduled tick, then turns the point where it stops
 * into a drifting cloud that marks, slows and damages entities. cast passes a start point and
 * direction to bolt. bolt reschedules itself through DelayedTaskScheduler until it meets a block,
 * gathers an entity, reaches boltRange or runs out of steps, and then calls pulse with an empty
 * marked list. pulse carries that list, the drifting center and a tick counter from call to call,
 * spreading marks from each marked entity to others close by. Both loops stop as soon as
 * caster.m_6084_() is false.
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

public class PlagueBloomSpellTemplate implements SpellMakerTemplate {
    /**
     * These caps hold against any parameter value: cloudRadius is clamped down to MAX_RADIUS,
     * cloudLifeTicks to MAX_LIFE_TICKS, marked never grows past MAX_MARKED entries, and the bolt
     * is abandoned after MAX_BOLT_STEPS segments.
     */
    private static final float MAX_RADIUS = 6f;
    private static final int MAX_LIFE_TICKS = 200;
    private static final int MAX_MARKED = 25;
    private static final int MAX_BOLT_STEPS = 60;

    @Override public String id() { return "plague_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Plague Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("boltParticle", "minecraft:witch", "Bolt Particle"),
            ParamDef.particleParam("cloudParticle", "minecraft:witch", "Cloud Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
            ParamDef.floatParam("boltRange", 20.0f, "Bolt Range"),
            ParamDef.floatParam("boltSpeed", 1.2f, "Bolt Speed (blocks/tick)"),
            ParamDef.floatParam("cloudRadius", 3.0f, "Cloud Radius (capped at 6.0)"),
            ParamDef.floatParam("driftSpeed", 0.03f, "How Fast the Cloud Drifts"),
            ParamDef.intParam("cloudLifeTicks", 140, "Cloud Lifetime (capped at 200)"),
            ParamDef.floatParam("collisionThickness", 1.5f, "Mob-to-Mob Infection Radius"),
            ParamDef.floatParam("tickDamage", 1.5f, "Damage Per Tick While Infected"),
            ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Damage Ticks"),
            ParamDef.intParam("slownessTicks", 30, "Slowness Refresh Duration on Infection")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When tryBoundSpellOverride returns true, the cast is handled there and no bolt is fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 dir = caster.m_20154_().m_82541_();
        // travelled and step both start at 0. start and dir stay fixed through every rescheduled
        // step, so each segment is recomputed from start rather than chained from the previous end
        // point.
        bolt(level, caster, p, caster.m_146892_(), dir, 0, 0);
    }

    private void bolt(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 start, Vec3 dir, double travelled, int step) {
        // Hitting MAX_BOLT_STEPS returns without creating a cloud. At the minimum speed of 0.05,
        // the 60 segments cover only 3 blocks, so a slow bolt can vanish well short of the default
        // 20-block range.
        if (!caster.m_6084_() || step >= MAX_BOLT_STEPS) return;
        float range = p.getFloat("boltRange", 20.0f);
        // The 0.05 floor guarantees each segment moves forward; a zero or negative speed would
        // otherwise stall until the step cap.
        float speed = Math.max(0.05f, p.getFloat("boltSpeed", 1.2f));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("boltParticle", "minecraft:witch"));
        // segEnd is clamped to range so the last segment ends exactly there. For example, with
        // range 20 and speed 1.2, step 16 starts at 19.2 and ends at 20.0 instead of 20.4, which
        // also trips the segEnd >= range stop below.
        double segEnd = Math.min(range, travelled + speed);
        Vec3 a = start.m_82549_(dir.m_82490_(travelled));
        Vec3 b = start.m_82549_(dir.m_82490_(segEnd));
        if (boltParticle != null) SpellMakerUtil.spawnParticleLine(level, boltParticle, a, b, 3);
        // The block clip and the entity gather cover only the current segment a to b. The entity
        // search uses a 0.5 width and is given the caster.
        HitResult block = level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        List<LivingEntity> gathered = SpellMakerUtil.gatherAlongLine(level, a, b, caster, 0.5);
        boolean hitEntity = !gathered.isEmpty();
        // When the clip result is not MISS, the cloud starts at block.m_82450_(). An entity hit or
        // the end of the range places it at segment end b instead.
        if (block.m_6662_() != HitResult.Type.MISS || hitEntity || segEnd >= range) {
            Vec3 impact = block.m_6662_() != HitResult.Type.MISS ? block.m_82450_() : b;
            // The lifetime is clamped to 1..200, so 0 becomes 1 and 500 becomes 200.
            int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, p.getInt("cloudLifeTicks", 140)));
            pulse(level, caster, p, impact, new ArrayList<>(), 0, lifeTicks);
            return;
        }
        // The next segment runs one tick later, with segEnd carried forward as the distance
        // already travelled.
        DelayedTaskScheduler.schedule(() -> bolt(level, caster, p, start, dir, segEnd, step + 1), 1);
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, List<LivingEntity> marked, int tick, int maxTicks) {
        if (!caster.m_6084_() || tick >= maxTicks) return;
        // The radius is only capped from above. thickness is floored at 0.1, and tickInterval and
        // slowTicks at 1, so the modulo below never divides by zero.
        float radius = Math.min(MAX_RADIUS, p.getFloat("cloudRadius", 3.0f));
        float drift = p.getFloat("driftSpeed", 0.03f);
        float thickness = Math.max(0.1f, p.getFloat("collisionThickness", 1.5f));
        float tickDamage = p.getFloat("tickDamage", 1.5f);
        int tickInterval = Math.max(1, p.getInt("tickIntervalTicks", 15));
        int slowTicks = Math.max(1, p.getInt("slownessTicks", 30));
        String school = p.getString("school", "irons_spellbooks:blood");
        ParticleOptions cloudParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("cloudParticle", "minecraft:witch"));

        // Each call shifts the center on x and z by (m_188500_() - 0.5) * drift * 2, leaving y
        // unchanged. For example, a value of 0.75 with drift 0.03 moves it 0.015. Because moved is
        // passed on, the offsets accumulate over the cloud's life.
        Vec3 moved = center.m_82520_((level.f_46441_.m_188500_() - 0.5) * drift * 2.0, 0.0, (level.f_46441_.m_188500_() - 0.5) * drift * 2.0);
        // Particles appear on ticks 0, 3, 6 and so on, with horizontal spread of 0.4 times the
        // radius, e.g. 1.2 for radius 3.
        if (cloudParticle != null && tick % 3 == 0) {
            SpellParticles.send(level, cloudParticle, moved.f_82479_, moved.f_82480_ + 0.3, moved.f_82481_, 6, radius * 0.4, 0.3, radius * 0.4, 0.01);
        }

        // Marking is first come, first served up to 25 entries. contains skips entities already
        // marked, so no entity is added twice.
        if (marked.size() < MAX_MARKED) {
            for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, moved, radius, caster)) {
                if (!marked.contains(hit) && marked.size() < MAX_MARKED) {
                    marked.add(hit);
                    // Slowness is applied only at the moment an entity is first marked. Later
                    // ticks do not renew it.
                    hit.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 0, false, true));
                }
            }
        }

        // Use index access so the list can grow while we iterate (no ConcurrentModificationException).
        for (int i = 0; i < marked.size(); i++) {
            LivingEntity carrier = marked.get(i);
            // Entities failing m_6084_ stay in the list and still count toward MAX_MARKED; they
            // only skip damage and spreading.
            if (!carrier.m_6084_()) continue;
            // Damage follows the shared tick counter, so all carriers are hit on the same ticks.
            // With interval 15 and lifetime 140, that is ticks 0, 15, …, 135, ten hits in all.
            if (tick % tickInterval == 0) {
                SpellMakerUtil.applyDamage(level, caster, caster, carrier, tickDamage, school, p);
            }
            if (marked.size() < MAX_MARKED) {
                // Entities added here are appended and reached later in this same loop, so the
                // mark can chain through a crowd within one tick, and new carriers are damaged at
                // once on a damage tick.
                for (LivingEntity nearby : SpellMakerUtil.gatherInRadius(level, carrier.m_20182_(), thickness, caster)) {
                    if (!marked.contains(nearby) && marked.size() < MAX_MARKED) {
                        marked.add(nearby);
                        nearby.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 0, false, true));
                    }
                }
            }
        }

        // The same marked list and the drifted center go to the next call, one tick later.
        DelayedTaskScheduler.schedule(() -> pulse(level, caster, p, moved, marked, tick + 1, maxTicks), 1);
    }
}
