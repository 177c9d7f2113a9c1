/*
 * Defines a curse spell that picks the enemy with the smallest m_20238_ to the caster's aim point,
 * spawns a weight visual above it, and then runs a per-tick loop that reschedules itself through
 * DelayedTaskScheduler until the duration runs out or m_6084_ turns false. Each tick lowers the
 * weight and reapplies a short slowness whose level grows over time. It also drags airborne
 * targets downward and carries the peak fall value forward, so landing after a fall of more than
 * three blocks deals extra school damage. The loop removes the weight visual when it ends.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class LeadenCurseSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "leaden_curse"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Leaden Curse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:anvil", "Weight Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 28.0f, "Cast Range"),
                ParamDef.floatParam("searchRadius", 4.0f, "Target Search Radius Around the Crosshair"),
                ParamDef.intParam("curseTicks", 200, "Curse Duration (ticks)"),
                ParamDef.intParam("maxSlowness", 4, "Max Slowness Level"),
                ParamDef.floatParam("pullDown", 0.12f, "Downward Drag on Flyers (per tick)"),
                ParamDef.floatParam("fallMultiplier", 1.5f, "Extra Fall Damage Multiplier")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound-spell override handles the cast and reports true, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 aimPoint = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 28.0f));
        // Candidates come from enemiesNear within searchRadius of the aim point, and the one with
        // the lowest m_20238_ to that point wins; with no candidate the cast ends before any
        // visual or sound.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aimPoint, v.getFloat("searchRadius", 4.0f))
                .stream().min(Comparator.comparingDouble(candidate -> candidate.m_20238_(aimPoint))).orElse(null);
        if (target == null) return;

        // Clamped to at least one tick so the offset division in tick never divides by zero, and a
        // zero or negative setting still runs a single pass.
        int totalTicks = Math.max(1, v.getInt("curseTicks", 200));
        // Spawned three blocks above the target's head, with totalTicks + 5 as its lifetime
        // argument, a margin past the loop's final tick.
        SpellVisualProp weight = SpellVisualProp.spawn(level,
                target.m_20182_().m_82520_(0, target.m_20206_() + 3.0F, 0), v, "mainVisual", "minecraft:anvil", totalTicks + 5);
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.anvil.place", 1f, 0.5f);
        // The loop starts at tick zero with no tracked fall.
        tick(level, caster, v, target, weight, 0.0f, 0, totalTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target, SpellVisualProp weight,
                      float trackedFall, int tick, int totalTicks) {
        // Ends the loop and removes the weight once the duration is used up or m_6084_ is false;
        // no further tick is scheduled after this return.
        if (tick >= totalTicks || !target.m_6084_()) {
            weight.m_146870_();
            return;
        }
        // The weight sinks towards the target's head over the curse duration
        double offset = tick / (double) totalTicks * 2.2;
        // Example: with 200 ticks, tick 100 gives an offset of 1.1, so the weight sits 1.9 above
        // the head, and it ends about 0.8 above it.
        weight.place(target.m_20182_().m_82520_(0, target.m_20206_() + 3.0F - offset, 0), new Vec3(0, -1, 0));
        // The amplifier rises by one every 20 ticks and is capped at maxSlowness, with negative
        // settings treated as 0; with the default cap of 4, ticks 0-19 give 0 and tick 80 onward
        // gives 4.
        int level2 = Math.min(Math.max(0, v.getInt("maxSlowness", 4)), tick / 20);
        // Lasts only 25 ticks but is reapplied every tick, so it holds while the loop runs and
        // lapses shortly after it stops.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, level2, false, true));
        Vec3 vel = target.m_20184_();
        // While m_20096_ holds, any upward velocity is cancelled, which stops jumps; f_19864_ is
        // raised after each velocity change.
        if (target.m_20096_()) {
            if (vel.f_82480_ > 0) {
                target.m_20334_(vel.f_82479_, 0, vel.f_82481_);
                target.f_19864_ = true;
            }
        } else if (target.m_20068_() || target.m_20184_().f_82480_ > -0.5) {
            target.m_20334_(vel.f_82479_ * 0.9, Math.min(vel.f_82480_, 0) - v.getFloat("pullDown", 0.12f), vel.f_82481_ * 0.9);
            target.f_19864_ = true;
        }
        // Track the highest fall distance while airborne; it is spent on landing
        float currentFall = target.m_20096_() ? 0.0f : Math.max(trackedFall, target.f_19789_);
        // Uses the previous tick's tracked value because currentFall is already zero on the
        // landing tick; a tracked fall of 7 with multiplier 1.5 deals (7 - 3) * 1.5 = 6 damage.
        if (target.m_20096_() && trackedFall > 3.0f) {
            float damage = (trackedFall - 3.0f) * v.getFloat("fallMultiplier", 1.5f);
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage,
                    v.getString("school", "irons_spellbooks:ender"), false, 0, 0);
            SpellParticles.send(level, ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 0.2, target.m_20189_(), 1, 0,0,0,0);
            SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.anvil.land", 1f, 0.6f);
        }
        // Ground particles appear every eighth tick, starting at tick zero.
        if (tick % 8 == 0) SpellParticles.send(level, ParticleTypes.f_123762_, target.m_20185_(), target.m_20186_() + 0.1, target.m_20189_(),
                3, 0.3, 0.05, 0.3, 0);
        // All loop state lives in these arguments: the same target and weight, the carried fall
        // value and the next tick index.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, target, weight, currentFall, tick + 1, totalTicks), 1);
    }
}
