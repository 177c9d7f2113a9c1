/*
 * Places a field at a point chosen by DrawnSpellUtil.enemyFeetPoint and runs it through a tick
 * method that reschedules itself one tick later until the duration has passed. While running, each
 * tick shows field particles and scales down the velocity of living entities in the radius. It
 * also keeps a short slow effect on them and adds bankPerTick to a per-UUID total in a map shared
 * by all calls. On the final call, the same radius query pays out each entity's total times
 * releaseMultiplier and shows one collapse particle.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Damage-banking stasis field.
 *
 * <p>Entities inside the field have their velocity scaled down and receive a
 * slow effect, while a fixed amount of damage is banked for every tick they
 * spend inside. When the field expires, entities still inside take their
 * banked damage times a multiplier, and a collapse particle is shown.</p>
 */
public class StasisFieldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "stasis_field"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Stasis Field"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("fieldParticle", "minecraft:portal", "Field Particle"),
                ParamDef.particleParam("collapseParticle", "minecraft:flash", "Collapse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.mobEffectParam("slowEffect", "minecraft:slowness", "Slow Effect Applied Inside"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                ParamDef.floatParam("radius", 4f, "Field Radius"),
                ParamDef.intParam("durationTicks", 60, "Field Duration (ticks)"),
                ParamDef.floatParam("velocityScale", 0.25f, "Velocity Kept Per Tick Inside (0-1)"),
                ParamDef.floatParam("bankPerTick", 0.6f, "Damage Banked Per Tick a Target Is Inside"),
                ParamDef.floatParam("releaseMultiplier", 1.5f, "Banked Damage Multiplier on Collapse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 20f));
        // Duration is at least 1, so there is always one banking tick before the release call.
        tick(level, caster, params, center, 0, Math.max(1, params.getInt("durationTicks", 60)),
                new HashMap<>());
    }

    /**
     * Calls with tick 0 to totalTicks-1 bank damage; the call with tick equal to totalTicks
     * releases it and does not reschedule. With defaults, an entity inside for all 60 banking
     * ticks holds 0.6 × 60 = 36 and takes 36 × 1.5 = 54 on collapse.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      Vec3 center, int tick, int totalTicks, Map<UUID, Float> banked) {
        // Returning here drops the banked totals, so the field of a caster who is no longer alive
        // never releases damage or shows the collapse.
        if (!caster.m_6084_()) return;
        float radius = params.getFloat("radius", 4f);

        ParticleOptions fieldParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("fieldParticle", "minecraft:portal"));
        // Field particles are skipped when the configured particle cannot be resolved. They are
        // also sent on the release call.
        if (fieldParticle != null) {
            SpellParticles.send(level, fieldParticle,
                    center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                    12, radius * 0.4, radius * 0.4, radius * 0.4, 0.01);
        }

        boolean expired = tick >= totalTicks;
        float velocityScale = params.getFloat("velocityScale", 0.25f);
        float bankPerTick = params.getFloat("bankPerTick", 0.6f);
        MobEffect slow = SpellMakerUtil.resolveMobEffect(
                params.getResourceLocation("slowEffect", "minecraft:slowness"));
        String school = params.getString("school", "irons_spellbooks:ender");

        // Only entities inside at the moment of collapse are paid. An entity that banked damage
        // and then left keeps its map entry but never takes that damage.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            if (expired) {
                float bank = banked.getOrDefault(target.m_20148_(), 0f);
                float release = bank * params.getFloat("releaseMultiplier", 1.5f);
                // Entities with no banked total, such as one that entered only on the release
                // call, have zero and are skipped.
                if (release > 0f) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, release, school, params);
                }
                continue;
            }
            // velocityScale multiplies the current velocity every tick, so 0.25 leaves a quarter
            // of the speed each tick, and the slowdown compounds while the entity stays inside.
            target.m_20256_(target.m_20184_().m_82490_(velocityScale));
            target.f_19864_ = true;
            if (slow != null) {
                // Duration 10 ticks and amplifier 2, with ambient and visible both false. Because
                // the effect is renewed every tick, it runs out about ten ticks after the entity
                // leaves or the field ends.
                target.m_7292_(new MobEffectInstance(slow, 10, 2, false, false));
            }
            // merge starts a new entry at bankPerTick and adds to an existing one.
            banked.merge(target.m_20148_(), bankPerTick, Float::sum);
        }

        if (expired) {
            ParticleOptions collapseParticle = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("collapseParticle", "minecraft:flash"));
            if (collapseParticle != null) {
                SpellParticles.send(level, collapseParticle,
                        center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 1, 0, 0, 0, 0);
            }
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, params, center, tick + 1, totalTicks, banked), 1);
    }
}
