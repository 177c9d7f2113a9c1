/*
 * Runs a two-stage combo spell. cast finds the nearest living entity within range of the caster,
 * shows a hit burst and deals hitDamage. If the target still passes m_6084_ and its ratio m_21223_
 * / m_21233_ is at or below executeThresholdPercent, cast schedules execute after a delay. execute
 * checks both entities and their distance again before it deals executeDamage, so the follow-up is
 * cancelled if either fails m_6084_ or the target has moved out of executeRange in the meantime.
 * Every stage reads its values from ParamValues, using the same defaults that params declares.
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

public class ExecutionerFollowUpComboSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "executioner_follow_up_combo"; }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }

    @Override public String displayName() { return "Executioner's Follow-Up"; }

    @Override
    public List<ParamDef> params() {
        // Template-specific parameters come first, then the shared entries from spellOnlyParams;
        // the defaults here mirror the fallbacks that cast and execute pass to each getter.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.particleParam("executeParticle", "minecraft:soul", "Execute Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 5.0f, "Target Search Range"),
                ParamDef.floatParam("hitDamage", 5.0f, "Initial Hit Damage"),
                ParamDef.floatParam("executeThresholdPercent", 0.3f, "Execute if Health Falls Below This Fraction After the Hit (0.3 = 30%)"),
                ParamDef.intParam("executeDelayTicks", 8, "Ticks Before the Execute Lands"),
                ParamDef.floatParam("executeRange", 6.0f, "Max Range for the Execute to Still Connect"),
                ParamDef.floatParam("executeDamage", 40.0f, "Execute Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When tryBoundSpellOverride returns true, the cast counts as handled and none of this
        // template's effects run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), params.getFloat("range", 5.0f), caster);
        // With no target in range there are no particles, no hit and no scheduled execute.
        if (target == null) {
            return;
        }

        String school = params.getString("school", "irons_spellbooks:blood");
        ParticleOptions hit = SpellMakerUtil.resolveParticle(params.getResourceLocation("hitParticle", "minecraft:crit"));
        if (hit != null) {
            // The burst is centred half of m_20206_ above m_20186_, with 8 particles spread 0.3 on
            // each axis.
            SpellParticles.send(level, hit, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 8,
                0.3, 0.3, 0.3, 0.03);
        }

        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("hitDamage", 5.0f), school, params);

        // The threshold is only tested if the target still passes m_6084_ after the first hit;
        // otherwise nothing is scheduled.
        if (!target.m_6084_()) {
            return;
        }
        float maxHealth = target.m_21233_();
        // A non-positive m_21233_ gives a fraction of 0, which avoids a division by zero and
        // passes any non-negative threshold. Example: 12 out of 40 gives 0.3, which is not above
        // the default 0.3, so the execute is scheduled; 13 out of 40 (0.325) returns early.
        float healthFraction = maxHealth <= 0f ? 0f : target.m_21223_() / maxHealth;
        if (healthFraction > params.getFloat("executeThresholdPercent", 0.3f)) {
            return;
        }

        // The delay is clamped to at least 1 tick, so a value of 0 or below still pushes the
        // execute to a later tick.
        int delay = Math.max(1, params.getInt("executeDelayTicks", 8));
        // The lambda captures the live caster and target objects, so execute sees their state at
        // run time, not at cast time.
        DelayedTaskScheduler.schedule(() -> execute(level, caster, params, target), delay);
    }

    private void execute(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target) {
        // Both entities are checked again because either one can change during the delay.
        if (!caster.m_6084_() || !target.m_6084_()) {
            return;
        }
        // This is the full 3D distance between the two m_20182_ positions; with executeRange 6, a
        // target 6.5 blocks away escapes the execute.
        if (target.m_20182_().m_82554_(caster.m_20182_()) > params.getFloat("executeRange", 6.0f)) {
            return;
        }

        String school = params.getString("school", "irons_spellbooks:blood");
        ParticleOptions exec = SpellMakerUtil.resolveParticle(params.getResourceLocation("executeParticle", "minecraft:soul"));
        if (exec != null) {
            // The execute burst is denser and wider than the hit burst: 16 particles spread 0.4,
            // 0.5 and 0.4.
            SpellParticles.send(level, exec, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 16,
                0.4, 0.5, 0.4, 0.05);
        }

        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("executeDamage", 40.0f), school, params);
    }
}
