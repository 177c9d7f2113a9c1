/*
 * Plants a totem prop on the ground near enemies and drives it with a loop that reschedules itself
 * every tick. The loop ends when elapsed reaches the lifetime or the check on the totem fails.
 * Each tick the totem bobs and turns in place, and every 5 ticks a particle ring marks the radius.
 * Every jinx interval, each enemy inside the radius gets an effect picked at random from JINXES.
 * The radius, particle and jinx settings are read from values on every tick rather than once at
 * cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Jinx Totem: a totem planted in place applies random curses to enemies near it. */
public class JinxTotemSpellTemplate implements SpellMakerTemplate {

    /**
     * Each jinx picks one entry by index from this table. The last two entries get their duration
     * capped in tick.
     */
    private static final MobEffect[] JINXES = {
            MobEffects.f_19597_, MobEffects.f_19613_, MobEffects.f_19599_,
            MobEffects.f_19619_, MobEffects.f_19604_, MobEffects.f_19612_,
            MobEffects.f_19610_, MobEffects.f_19620_
    };

    @Override public String id() { return "jinx_totem"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Jinx Totem"; }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared
        // parameter groups are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:carved_pumpkin", "Totem Visual"),
                ParamDef.particleParam("particle", "minecraft:witch", "Jinx Particle"),
                ParamDef.floatParam("range", 20f, "Placement Range"),
                ParamDef.intParam("durationTicks", 300, "Totem Lifetime (ticks)"),
                ParamDef.floatParam("radius", 6f, "Jinx Radius"),
                ParamDef.intParam("jinxIntervalTicks", 40, "Ticks Between Jinxes"),
                ParamDef.intParam("jinxDurationTicks", 60, "Jinx Duration (ticks)"),
                ParamDef.intParam("jinxAmplifier", 0, "Jinx Strength (0 = level I)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override handles the cast, no totem is spawned and no loop starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        int lifetime = Math.max(1, values.getInt("durationTicks", 300));
        Vec3 survey = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 20f));
        // The prop is given 5 ticks more than the loop, so the loop's own removal normally ends it
        // first.
        SpellVisualProp totem = SpellVisualProp.spawn(level, survey.m_82520_(0, 0.5, 0), values, "mainVisual",
                "minecraft:carved_pumpkin", lifetime + 5);
        SpellMakerUtil.playSoundId(level, survey, "minecraft:entity.witch.celebrate", 1.0f, 1.0f);
        tick(level, caster, values, totem, survey, 0, lifetime);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp totem,
                      Vec3 center, int elapsed, int lifetime) {
        // Both stop conditions call m_146870_ on the totem before returning, so the prop is
        // removed whenever the loop ends.
        if (elapsed >= lifetime || !totem.m_6084_()) { totem.m_146870_(); return; }
        // bob and sway in place
        totem.place(center.m_82520_(0, 0.5 + Math.sin(elapsed * 0.1) * 0.1, 0),
                new Vec3(Math.cos(elapsed * 0.05), 0, Math.sin(elapsed * 0.05)));

        float radius = values.getFloat("radius", 6f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:witch"));
        // The ring is drawn on ticks 0, 5, 10 and so on, at the full jinx radius, so it outlines
        // the area that receives effects.
        if (elapsed % 5 == 0) SpellMakerUtil.spawnParticleRing(level, particle, center, radius, 20);

        // Elapsed 0 passes this test, so the first wave lands on the tick the totem appears. With
        // 300 and 40, waves fall at 0, 40, …, 280, eight in total. The floor of 1 prevents a
        // modulo by zero.
        if (elapsed % Math.max(1, values.getInt("jinxIntervalTicks", 40)) == 0) {
            int duration = Math.max(1, values.getInt("jinxDurationTicks", 60));
            // Negative amplifiers are raised to 0, which the parameter label describes as level I.
            int amp = Math.max(0, values.getInt("jinxAmplifier", 0));
            for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
                // A separate draw is made for each enemy, so enemies hit in the same wave can get
                // different effects.
                MobEffect chosen = JINXES[level.f_46441_.m_188503_(JINXES.length)];
                // these two jinxes are capped at 30 ticks
                int dur = (chosen == MobEffects.f_19610_ || chosen == MobEffects.f_19620_) ? Math.min(duration, 30) : duration;
                e.m_7292_(new MobEffectInstance(chosen, dur, amp));
                // This burst is skipped when resolveParticle gives null.
                if (particle != null) {
                    // Six particles spawn 0.3 above the top of each affected enemy, marking who
                    // was jinxed.
                    SpellParticles.send(level, particle, e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.3, e.m_20189_(), 6, 0.2, 0.2, 0.2, 0);
                }
            }
            // The sound plays on every wave, even when no enemy was in range.
            SpellMakerUtil.playSoundId(level, center, "minecraft:entity.witch.ambient", 0.8f, 1.3f);
        }
        // Each step goes through the scheduler rather than direct recursion, so the call stack
        // does not grow over the totem's lifetime.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, totem, center, elapsed + 1, lifetime), 1);
    }
}
