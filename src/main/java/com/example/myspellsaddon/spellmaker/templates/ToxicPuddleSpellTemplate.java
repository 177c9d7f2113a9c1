/*
 * Moves a particle-only bolt out from the caster along the look direction, boltSpeed blocks per
 * scheduled tick, and turns its stopping point into a damaging zone. bolt checks each segment for
 * a block hit and for living entities near it. The first hit, or reaching boltRange, ends the
 * flight and calls tick with the impact point. tick then reschedules itself every tick for the
 * capped lifetime, drawing puddle particles and, on each interval, damaging and applying an effect
 * to everything within the radius. Both chains stop as soon as the caster is no longer alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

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
 * The caster shoots a bolt (particle only) that travels up to {@code boltRange}. Where it hits a block
 * or a living entity, or at the end of its range, it leaves a puddle ({@code collisionThickness} radius)
 * that lasts {@code puddleLifeTicks} (capped at 200). Anything in the puddle takes {@code tickDamage}
 * every {@code tickIntervalTicks}, plus re-applied Poison I.
 */
public class ToxicPuddleSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the flight at 60 scheduled steps, whatever the range and speed.
     */
    private static final int MAX_BOLT_STEPS = 60;
    /**
     * Ceiling on the puddle lifetime, applied when the bolt stops.
     */
    private static final int MAX_LIFE_TICKS = 200;

    @Override
    public String id() {
        return "toxic_puddle";
    }

    @Override
    public String displayName() {
        return "Toxic Puddle";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Particle"),
                ParamDef.particleParam("puddleParticle", "minecraft:composter", "Puddle Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("boltRange", 20f, "Bolt Range"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 2.0f, "Puddle Radius"),
                ParamDef.intParam("puddleLifeTicks", 100, "Puddle Lifetime (capped at 200)"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Damage Ticks"),
                ParamDef.floatParam("tickDamage", 2.0f, "Damage Per Tick"),
                ParamDef.intParam("poisonTicks", 30, "Poison Effect Refresh Duration")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The direction is normalized, so the traveled value counts blocks along the path.
        Vec3 dir = caster.m_20154_().m_82541_();
        bolt(level, caster, params, caster.m_146892_(), dir, 0.0, 0);
    }

    private void bolt(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 origin, Vec3 dir,
                      double traveled, int stepIndex) {
        if (!caster.m_6084_() || stepIndex >= MAX_BOLT_STEPS) return;
        float boltRange = p.getFloat("boltRange", 20f);
        // Speed is floored at 0.05 blocks per tick, so every step moves the bolt forward.
        float boltSpeed = Math.max(0.05f, p.getFloat("boltSpeed", 1.4f));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("boltParticle", "minecraft:crit"));

        // Each step covers traveled to next, clamped to boltRange. With the defaults, steps end at
        // 1.4, 2.8 and so on, and the fifteenth ends at 20 instead of 21.
        double next = Math.min(boltRange, traveled + boltSpeed);
        // Both ends are recomputed from the fixed origin each step rather than from the previous
        // segment.
        Vec3 from = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 to = origin.m_82549_(dir.m_82490_(next));

        // Three particles per segment; the line is skipped when the resolver gives null.
        if (boltParticle != null) SpellMakerUtil.spawnParticleLine(level, boltParticle, from, to, 3);
        HitResult block = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // Any living entity the helper returns within 0.5 of the segment stops the bolt. With no
        // block hit, the puddle then goes at the segment's far end, not at the entity.
        boolean blockedLive = !SpellMakerUtil.gatherAlongLine(level, from, to, caster, 0.5).isEmpty();
        if (block.m_6662_() != HitResult.Type.MISS || blockedLive || next >= boltRange) {
            // A block hit takes priority as the impact point.
            Vec3 impact = block.m_6662_() != HitResult.Type.MISS ? block.m_82450_() : to;
            int life = Math.min(MAX_LIFE_TICKS, Math.max(1, p.getInt("puddleLifeTicks", 100)));
            // The puddle center is raised 0.1 above the impact point.
            tick(level, caster, p, new Vec3(impact.f_82479_, impact.f_82480_ + 0.1, impact.f_82481_), 0, life);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> bolt(level, caster, p, origin, dir, next, stepIndex + 1), 1);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, int t, int life) {
        if (!caster.m_6084_() || t >= life) return;
        // The radius is read unclamped on every tick and is used both for particle spread and for
        // the damage search.
        float radius = p.getFloat("collisionThickness", 2f);
        ParticleOptions puddleParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("puddleParticle", "minecraft:composter"));
        // Four particles every fourth tick, with horizontal spreads of 0.4 times the radius (0.8
        // for the default 2.0).
        if (puddleParticle != null && t % 4 == 0)
            SpellParticles.send(level, puddleParticle, center.f_82479_, center.f_82480_, center.f_82481_, 4, radius * 0.4, 0.05, radius * 0.4, 0);

        // Damage fires at t = 0 and every interval after it; with the defaults 15 and 100 that is
        // t = 0, 15, ..., 90, seven times.
        if (t % Math.max(1, p.getInt("tickIntervalTicks", 15)) == 0) {
            float dps = p.getFloat("tickDamage", 2f);
            int poisonTicks = Math.max(1, p.getInt("poisonTicks", 30));
            String school = p.getString("school", "irons_spellbooks:blood");
            for (LivingEntity v : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, v, dps, school, p);
                // The effect uses amplifier 0 and is reapplied on every check for poisonTicks.
                // With the defaults 30 and 15 it outlasts the gap, so it stays on while the entity
                // remains in the puddle.
                v.m_7292_(new MobEffectInstance(MobEffects.f_19614_, poisonTicks, 0, false, true));
            }
        }
        // The next puddle tick runs one tick later; the chain ends only through the check at the
        // top.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, t + 1, life), 1);
    }
}
