/*
 * Builds a spell that repeats a pulse around the caster. cast clamps the duration and starts pulse
 * at t = 0; pulse reschedules itself every tick but acts only when t is a multiple of the pulse
 * interval. Each pulse sends a particle burst at the caster's mid-height, damages everyone
 * gathered in the radius and pushes them away from the caster. Parameters are reread from
 * ParamValues on each pulse, and the chain ends when t reaches the total or caster.m_6084_() is
 * false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Concussion Nova.
 *
 * <p>Emits a pulse from the caster at a fixed interval for the spell's duration; each pulse
 * damages enemies within the radius and knocks them outward.</p>
 */
public class ConcussionNovaSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "concussion_nova"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Concussion Nova"; }

    @Override
    public java.util.List<ParamDef> params() {
        java.util.List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sonic_boom", "Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 4f, "Pulse Radius"),
                ParamDef.intParam("durationTicks", 100, "Total Duration (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 15, "Ticks Between Pulses"),
                ParamDef.floatParam("damage", 4f, "Damage Per Pulse"),
                ParamDef.floatParam("knockback", 0.8f, "Outward Knockback Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sonic_boom"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // durationTicks is clamped to at least 1, so even 0 yields a single pulse at t = 0.
        pulse(level, caster, v, 0, Math.max(1, v.getInt("durationTicks", 100)));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues v, int t, int total) {
        // Both stop conditions are checked first, so no pulse fires once the caster is gone or
        // time is up.
        if (!caster.m_6084_() || t >= total) return;
        // The interval is clamped to at least 1 so t % interval never divides by zero; with
        // duration 100 and interval 15, pulses fire at t = 0, 15, 30, 45, 60, 75 and 90, seven in
        // all.
        int interval = Math.max(1, v.getInt("pulseIntervalTicks", 15));

        if (t % interval == 0) {
            float radius = v.getFloat("radius", 4f);
            float damage = v.getFloat("damage", 4f);
            float knockback = v.getFloat("knockback", 0.8f);
            String school = v.getString("school", "irons_spellbooks:evocation");
            // The centre is recomputed from the caster's current values at every pulse, so the
            // nova moves with the caster.
            Vec3 centre = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);

            ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:sonic_boom"));
            if (particle != null) SpellMakerUtil.sendParticleBurst(level, centre.f_82479_, centre.f_82480_, centre.f_82481_, v, particle);

            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, centre, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                // A knockback of exactly 0 skips the push entirely.
                if (knockback != 0.0f) {
                    Vec3 offset = target.m_20182_().m_82546_(caster.m_20182_());
                    // For a target at almost the caster's position the fallback has no horizontal
                    // part, so it gets only the upward 0.25 * knockback.
                    Vec3 dir = offset.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.2, 0.0) : offset.m_82541_();
                    // The push is added to current velocity: lift is a quarter of knockback, e.g.
                    // 0.2 for 0.8, and because dir is normalised in 3D, height difference shrinks
                    // the horizontal part; negative knockback pulls inward.
                    target.m_20256_(target.m_20184_().m_82520_(dir.f_82479_ * knockback, 0.25 * knockback, dir.f_82481_ * knockback));
                    target.f_19864_ = true;
                }
            }
        }
        // Rescheduling happens on every tick, not only pulse ticks, so t counts real ticks.
        DelayedTaskScheduler.schedule(() -> pulse(level, caster, v, t + 1, total), 1);
    }
}
