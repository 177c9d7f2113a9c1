/*
 * Finds the nearest living entity within range of the caster's position, deals a small hit and
 * adds a configurable effect, then schedules a second strike. The second strike's damage depends
 * on whether that effect is still present. cast resolves the effect once and hands the same target
 * and effect to breakStrike, so the check looks for exactly the effect applied in the first beat.
 * If no target is found, nothing happens and nothing is scheduled.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** A two-beat combo. Beat 1 (Bind): hits the nearest target and applies a control effect
 *  (default slowness at a high amplifier). Beat 2 (Break): after a delay, strikes for a larger
 *  damage if the bind effect is still active, otherwise for a reduced damage. */
public class BindAndBreakComboSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "bind_and_break_combo"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Bind & Break"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("bindParticle", "minecraft:crit", "Bind Particle"),
                ParamDef.particleParam("breakParticle", "minecraft:sweep_attack", "Break Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 5.0f, "Target Search Range"),
                ParamDef.floatParam("bindDamage", 1.5f, "Initial Bind Hit Damage"),
                ParamDef.mobEffectParam("bindEffect", "minecraft:slowness", "Bind Effect"),
                ParamDef.intParam("bindAmplifier", 3, "Bind Effect Amplifier (high = functionally immobilized)"),
                ParamDef.intParam("bindDurationTicks", 60, "Bind Effect Duration (ticks)"),
                ParamDef.intParam("breakDelayTicks", 30, "Ticks Before the Break Strike Lands"),
                ParamDef.floatParam("breakDamage", 16.0f, "Break Damage if the Bind Is Still Active"),
                ParamDef.floatParam("breakDamageIfBindGone", 4.0f, "Break Damage if the Bind Already Wore Off"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The search is centered on caster.m_20182_() and uses the range param.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(),
                params.getFloat("range", 5.0f), caster);
        if (target == null) return;

        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions bindP = SpellMakerUtil.resolveParticle(params.getResourceLocation("bindParticle", "minecraft:crit"));
        // Particles appear at mid-body: the base y plus half of target.m_20206_().
        if (bindP != null) SpellParticles.send(level, bindP, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                8, 0.3, 0.3, 0.3, 0.03);
        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("bindDamage", 1.5f), school, params);

        MobEffect bindEffect = SpellMakerUtil.resolveMobEffect(params.getResourceLocation("bindEffect", "minecraft:slowness"));
        // Amplifier is floored at 0 and duration at 1, so negative or zero settings still build a
        // usable effect instance.
        int bindAmp = Math.max(0, params.getInt("bindAmplifier", 3));
        int bindTicks = Math.max(1, params.getInt("bindDurationTicks", 60));
        // If the effect id does not resolve, no effect is added and bindEffect stays null, so the
        // break strike always uses the reduced damage.
        if (bindEffect != null) target.m_7292_(new MobEffectInstance(bindEffect, bindTicks, bindAmp, false, true));

        // With the defaults, the break lands 30 ticks into a 60-tick effect, so it deals the full
        // 16 unless the effect is gone by then.
        int delay = Math.max(1, params.getInt("breakDelayTicks", 30));
        DelayedTaskScheduler.schedule(() -> breakStrike(level, caster, params, target, bindEffect), delay);
    }

    private void breakStrike(ServerLevel level, LivingEntity caster, ParamValues params,
                             LivingEntity target, MobEffect bindEffect) {
        // Both caster and target must still pass m_6084_() when the strike fires; otherwise the
        // second beat is dropped with no effect.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // Only the presence of the effect type is checked, so the same effect from any other
        // source also triggers full damage.
        boolean bindStillActive = bindEffect != null && target.m_21023_(bindEffect);
        float damage = bindStillActive
                ? params.getFloat("breakDamage", 16.0f)
                : params.getFloat("breakDamageIfBindGone", 4.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions breakP = SpellMakerUtil.resolveParticle(params.getResourceLocation("breakParticle", "minecraft:sweep_attack"));
        if (breakP != null) {
            // The particle count shows which branch ran: 16 for full damage and 6 for reduced
            // damage.
            int count = bindStillActive ? 16 : 6;
            SpellParticles.send(level, breakP, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    count, 0.4, 0.4, 0.4, 0.05);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
    }
}
