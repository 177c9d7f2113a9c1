/*
 * Places pufferfish props around a ground point near the enemy and runs a per-tick loop that
 * animates them and uses each one as a re-arming mine. puffers, positions and cooldowns are
 * parallel by index: positions hold each mine's rest point, each prop is placed every tick at a
 * wobble offset from it, and cooldowns count the ticks left before that mine can fire again. When
 * an enemy comes within triggerRadius of the wobbling point, every enemy within spineRadius is
 * damaged and given MobEffects.f_19614_ for 60 ticks at amplifier 0. That mine's cooldown is then
 * set to rearmTicks. Once elapsed reaches duration, every prop is removed and the loop stops.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Pufferfish Mines &mdash; a field of placed pufferfish props. When an enemy enters the trigger radius the pufferfish "blows up," emitting a thorn burst that damages and poisons nearby targets. The mines re-arm after a short cooldown. */
public class PufferfishMinesSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "pufferfish_mines"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Pufferfish Mines"; }

    @Override
    public java.util.List<ParamDef> params() {
        // List.of is immutable, so it is copied before the DoT, particle-slot and spell-only
        // parameter groups are appended.
        java.util.List<ParamDef> defs = new java.util.ArrayList<>(java.util.List.of(
                ParamDef.itemParam("mainVisual", "minecraft:pufferfish", "Pufferfish Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 20.0f, "Range"),
                ParamDef.intParam("count", 5, "Pufferfish"),
                ParamDef.floatParam("spread", 5.0f, "Spread"),
                ParamDef.intParam("durationTicks", 400, "Duration (ticks)"),
                ParamDef.floatParam("triggerRadius", 1.8f, "Trigger Radius"),
                ParamDef.floatParam("spineRadius", 2.8f, "Spine Burst Radius"),
                ParamDef.floatParam("spineDamage", 5.0f, "Spine Damage"),
                ParamDef.intParam("rearmTicks", 50, "Re-arm Time (ticks)")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster,
                params.getFloat("range", 20.0f));
        // Clamped to at least 1, so the loop animates at least one tick before removal.
        int duration = Math.max(1, params.getInt("durationTicks", 400));
        java.util.List<com.example.myspellsaddon.entity.SpellVisualProp> puffers =
                new java.util.ArrayList<>();
        java.util.List<Vec3> positions = new java.util.ArrayList<>();
        // Clamped to 1..12, which also sets the length of all three parallel collections.
        int count = Math.max(1, Math.min(12, params.getInt("count", 5)));
        for (int i = 0; i < count; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // The random distance goes through a square root before scaling by spread, which
            // pushes mines outward: a factor of 0.25 gives half of spread.
            double dist = Math.sqrt(level.f_46441_.m_188500_()) * params.getFloat("spread", 5.0f);
            Vec3 pos = SpellMakerUtil.groundSnap(level, caster, target.m_82520_(
                    Math.cos(angle) * dist, 1.0, Math.sin(angle) * dist)).m_82520_(0.0, 1.0, 0.0);
            positions.add(pos);
            puffers.add(com.example.myspellsaddon.entity.SpellVisualProp.spawn(
                    level, pos, params, "mainVisual", "minecraft:pufferfish", duration + 5));
        }
        SpellMakerUtil.playSoundId(level, target,
                "minecraft:entity.puffer_fish.flop", 1.2f, 1.0f);
        // A fresh int array starts all zero, so every mine is armed on the first tick.
        tick(level, caster, params, puffers, positions, new int[puffers.size()], 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      java.util.List<com.example.myspellsaddon.entity.SpellVisualProp> puffers,
                      java.util.List<Vec3> positions, int[] cooldowns, int elapsed, int duration) {
        // The only exit from the loop; every prop is removed before returning, and nothing is
        // rescheduled.
        if (elapsed >= duration) { puffers.forEach(Entity::m_146870_); return; }
        for (int i = 0; i < puffers.size(); i++) {
            // x and z trace sin and cos of elapsed * 0.08 + i, a circle of radius 0.4 that repeats
            // about every 79 ticks. y bobs by up to 0.2 at a faster rate, and i shifts each mine's
            // phase.
            Vec3 wobble = positions.get(i).m_82520_(
                    Math.sin(elapsed * 0.08 + i) * 0.4,
                    Math.sin(elapsed * 0.15 + i * 2) * 0.2,
                    Math.cos(elapsed * 0.08 + i) * 0.4);
            // The facing vector follows the same angle as the horizontal wobble.
            puffers.get(i).place(wobble,
                    new Vec3(Math.cos(elapsed * 0.08 + i), 0, -Math.sin(elapsed * 0.08 + i)));
            // Placement happens before this check, so cooling mines keep moving. With rearmTicks
            // 50, a mine that fires on tick t next checks for triggers on tick t + 51.
            if (cooldowns[i] > 0) { cooldowns[i]--; continue; }
            List<LivingEntity> trig = DrawnSpellUtil.enemiesNear(level, caster, wobble,
                    params.getFloat("triggerRadius", 1.8f));
            if (!trig.isEmpty()) {
                // The cooldown is set before damage, so this mine cannot fire again until the
                // countdown ends.
                cooldowns[i] = Math.max(1, params.getInt("rearmTicks", 50));
                // Victims are gathered at spineRadius, which defaults larger than triggerRadius,
                // so enemies near but not inside the trigger zone are still hit.
                java.util.List<LivingEntity> victims = DrawnSpellUtil.enemiesNear(level, caster, wobble,
                        params.getFloat("spineRadius", 2.8f));
                for (LivingEntity v : victims) {
                    v.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, v,
                            params.getFloat("spineDamage", 5.0f),
                            params.getString("school", "irons_spellbooks:nature"), params);
                    v.m_7292_(new MobEffectInstance(
                            MobEffects.f_19614_, 60, 0));
                }
                // Sixteen short particle lines fan out at 22.5-degree steps. (s % 3) - 1 cycles
                // the end height through -0.6, 0 and +0.6, so the spikes alternate down, level and
                // up.
                for (int s = 0; s < 16; s++) {
                    double a = Math.PI * 2 * s / 16.0;
                    SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123797_,
                            wobble, wobble.m_82520_(Math.cos(a) * 2.2, ((s % 3) - 1) * 0.6, Math.sin(a) * 2.2), 3);
                }
                SpellMakerUtil.playSoundId(level, wobble,
                        "minecraft:entity.puffer_fish.blow_up", 1.2f, 1.0f);
            }
        }
        // The loop is rescheduled every tick until duration, whether or not any mine fired.
        int next = elapsed + 1;
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, params, puffers, positions, cooldowns, next, duration), 1);
    }
}
