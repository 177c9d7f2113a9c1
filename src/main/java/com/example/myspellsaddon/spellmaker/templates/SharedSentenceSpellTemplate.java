/*
 * Picks the living entity nearest an aim point, then marks it with a particle circle every other
 * tick, and fires one or more shared-damage hits on the circle after a delay. `cast` finds the
 * target and works out the schedule: with `delayTicks` 60, `hits` 3 and `hitIntervalTicks` 12, the
 * last tick is 84 and hits land on ticks 60, 72 and 84. `markTick` re-schedules itself each tick
 * and carries the last circle position forward, and it calls `hit` on the scheduled ticks. The
 * chain stops early if the caster is no longer alive.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Marks a target with a circle that follows it and, after a delay, strikes the circle one or
 * more times.
 *
 * <p>Each hit splits its damage pool evenly across every living entity caught in the marker
 * circle, so more entities in the circle dilute each share while a lone target takes the whole
 * pool. If the target dies, the circle stays at its last known position.</p>
 */
public class SharedSentenceSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "shared_sentence";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Shared Sentence";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Stack Marker Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 20f, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 6f, "Radius Around the Aimed Point to Find the Target"),
                ParamDef.floatParam("markerRadius", 3f, "Stack Circle Radius"),
                ParamDef.intParam("delayTicks", 60, "Delay Before the First Hit (ticks)"),
                ParamDef.floatParam("totalDamage", 30f, "Damage Pool Per Hit (split between targets)"),
                ParamDef.intParam("hits", 1, "Hits"),
                ParamDef.intParam("hitIntervalTicks", 12, "Ticks Between Hits")
        ));
        // Shared parameter groups are appended after this template's own parameters.
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchanted_hit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 20f));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, aim, params.getFloat("searchRadius", 6f), caster);
        // With no living entity near the aim point, nothing is marked and no chain starts.
        if (target == null) return;

        // These three values are floored at 1, so the first hit is at least one tick away and the
        // interval used in the modulo below is never zero.
        int delay = Math.max(1, params.getInt("delayTicks", 60));
        int hits = Math.max(1, params.getInt("hits", 1));
        int interval = Math.max(1, params.getInt("hitIntervalTicks", 12));

        markTick(level, caster, params, target, target.m_20182_(),
                0, delay + (hits - 1) * interval, delay, interval);
    }

    private void markTick(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target,
                          Vec3 lastPos, int ticks, int end, int first, int interval) {
        // `ticks > end` rather than `>=`, so the call on tick `end` still runs and delivers the
        // final hit.
        if (!caster.m_6084_() || ticks > end) return;

        // While the target lives, the circle follows it; after death it stays at the last position
        // passed in.
        Vec3 pos = target.m_6084_() ? target.m_20182_() : lastPos;
        // Floored at 0.5; the ring point count below is at least 12, for example 21 for a radius
        // of 3.
        float r = Math.max(0.5f, params.getFloat("markerRadius", 3f));
        if (ticks % 2 == 0) {
            ParticleOptions primary = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("particle", "minecraft:enchanted_hit"));
            SpellMakerUtil.spawnParticleRing(level, primary, pos, r, Math.max(12, (int) (r * 7)));
            if (primary != null) {
                SpellParticles.send(level, primary, pos.f_82479_, pos.f_82480_ + 2.6, pos.f_82481_,
                        2, 0.15, 0.3, 0.15, 0.0);
            }
        }

        // True on `first` and every `interval` ticks after it, up to `end`.
        if (ticks >= first && (ticks - first) % interval == 0) {
            hit(level, caster, params, pos, r);
        }

        // The current `pos` becomes the next tick's `lastPos`, which is what freezes the circle
        // when the target dies.
        DelayedTaskScheduler.schedule(() -> markTick(level, caster, params, target, pos, ticks + 1, end, first, interval), 1);
    }

    /**
     * One shared-damage detonation on every living entity in the circle.
     */
    private void hit(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 pos, float r) {
        List<LivingEntity> enemies = SpellMakerUtil.gatherInRadius(level, pos, r, caster);
        if (!enemies.isEmpty()) {
            // The pool is divided by the number of entities caught: 30 damage gives 7.5 each to 4
            // entities, or all 30 to one. The empty check avoids dividing by zero.
            float share = params.getFloat("totalDamage", 30f) / enemies.size();
            String school = params.getString("school", "irons_spellbooks:holy");
            for (LivingEntity living : enemies) {
                // Zeroing `f_19802_`, the hurt-cooldown counter, lets each hit apply even if the
                // entity was damaged within the last few ticks, such as by an earlier hit in the
                // series.
                living.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, living, share, school, params);
            }
        }

        // The effects below play even when the circle is empty; the spread scales with the radius,
        // at 0.9 for a radius of 3.
        SpellParticles.send(level, ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                2, r * 0.3, 0.2, r * 0.3, 0.0);
        ParticleOptions primary = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:enchanted_hit"));
        if (primary != null) SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_, params, primary);
        SpellMakerUtil.playSoundId(level, pos, "minecraft:entity.generic.explode", 1.2f, 1.3f);
    }
}
