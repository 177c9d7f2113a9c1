/*
 * Marks the nearest living entity within range of the caster, waits a set number of ticks, then
 * deals damage scaled from the amount DebtMarkTracker recorded for that entity in between. cast
 * picks the target, starts tracking, shows the mark particles and schedules detonate through
 * DelayedTaskScheduler. detonate later stops tracking, reads the recorded amount and applies the
 * clamped payout. The two methods share no fields: the target, its UUID, the caster and the
 * parameter values travel inside the scheduled lambda.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DebtMarkTracker;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class DebtMarkSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "debt_mark"; }
    @Override public String displayName() { return "Debt Mark"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

    @Override
    public List<ParamDef> params() {
        // The template's own parameters come first, and the shared spellOnlyParams are appended
        // after them.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("markParticle", "minecraft:soul", "Mark Particle"),
                ParamDef.particleParam("payoutParticle", "minecraft:flame", "Payout Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("maxRange", 14f, "Max Target Range"),
                ParamDef.intParam("windowTicks", 100, "Mark Duration (ticks)"),
                ParamDef.floatParam("payoutMultiplier", 0.5f, "Payout as % of Tracked Damage"),
                ParamDef.floatParam("minPayout", 2.0f, "Minimum Payout Even if Untouched"),
                ParamDef.floatParam("maxPayout", 40f, "Payout Cap"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When tryBoundSpellOverride reports true, the cast stops here, before any target search
        // or tracking starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float maxRange = values.getFloat("maxRange", 14f);
        // Clamped to at least 1, so a zero or negative setting still defers the detonation by a
        // real tick.
        int windowTicks = Math.max(1, values.getInt("windowTicks", 100));
        ParticleOptions mark = SpellMakerUtil.resolveParticle(values.getResourceLocation("markParticle", "minecraft:soul"));

        // The caster is passed as the entity to leave out of the search. If nothing lies within
        // maxRange, the spell does nothing, and no tracking or task is started.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxRange, caster);
        if (target == null) return;

        UUID targetId = target.m_20148_();
        DebtMarkTracker.startTracking(target);
        if (mark != null) {
            SpellParticles.send(level, mark, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    16, 0.3, 0.4, 0.3, 0.02);
        }

        // The UUID read at cast time is carried into detonate, which uses it to end tracking.
        DelayedTaskScheduler.schedule(() -> detonate(level, caster, target, targetId, values), windowTicks);
    }

    private void detonate(ServerLevel level, LivingEntity caster, LivingEntity target, UUID targetId, ParamValues values) {
        // Tracking is stopped before the m_6084_ check, so it ends for this id even when the
        // payout is skipped.
        float trackedDamage = DebtMarkTracker.stopTrackingAndGet(targetId);
        if (!target.m_6084_()) return;

        String school = values.getString("school", "irons_spellbooks:evocation");
        float payoutMultiplier = values.getFloat("payoutMultiplier", 0.5f);
        float minPayout = values.getFloat("minPayout", 2.0f);
        float maxPayout = values.getFloat("maxPayout", 40f);
        ParticleOptions payoutFx = SpellMakerUtil.resolveParticle(values.getResourceLocation("payoutParticle", "minecraft:flame"));

        // The payout is tracked damage times the multiplier, clamped into minPayout..maxPayout.
        // With defaults, 30 tracked gives 15; nothing tracked gives 0, which is raised to 2; 100
        // tracked gives 50, which is cut to 40. If minPayout exceeds maxPayout, the outer max
        // makes minPayout win.
        float payout = Math.max(minPayout, Math.min(maxPayout, trackedDamage * payoutMultiplier));
        if (payoutFx != null) {
            SpellParticles.send(level, payoutFx, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    30, 0.4, 0.5, 0.4, 0.04);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target, payout, school, values);
    }
}
