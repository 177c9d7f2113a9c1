/*
 * Pulse Rings spell template: the cast fixes the center at the caster's m_20182_ position and
 * fires a chain of pulses, each a scheduled firePulse call with the index raised by one. A pulse
 * draws a particle circle whose radius grows with the index and damages every living entity except
 * the caster within that radius of the center. Only ParamValues, the fixed center and the index
 * pass between pulses, so parameters are re-read on each pulse. The rings stay at the cast point
 * even if the caster moves.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every pulseInterval ticks, pulseCount expanding rings radiate outward from the cast point.
 */
public class PulseRingsSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "pulse_rings"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Pulse Rings"; }

    /**
     * Starts with the template's own parameters and then appends the shared spell-only set; the
     * list is copied into an ArrayList because a List.of list is immutable and addAll on it would
     * throw.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("pulseCount", 4, "Number of Pulses"),
                ParamDef.floatParam("baseRadius", 3f, "Radius of First Pulse"),
                ParamDef.floatParam("radiusStep", 3f, "Radius Increase Per Pulse"),
                ParamDef.intParam("pulseIntervalTicks", 8, "Ticks Between Pulses"),
                ParamDef.floatParam("damagePerPulse", 5f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports that it handled the cast, no pulse is fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Both values are clamped to at least 1, so a zero or negative pulseCount still yields one
        // pulse and an interval below 1 becomes 1.
        int pulses = Math.max(1, params.getInt("pulseCount", 4));
        int interval = Math.max(1, params.getInt("pulseIntervalTicks", 8));
        firePulse(level, caster, params, caster.m_20182_(), 0, pulses, interval);
    }

    private void firePulse(ServerLevel level, LivingEntity caster, ParamValues params,
                           net.minecraft.world.phys.Vec3 center, int index, int total, int interval) {
        // Ends the chain once the caster fails the m_6084_ check or all pulses have fired; with 4
        // pulses at interval 8, pulses run at delays 0, 8, 16 and 24, and the call scheduled after
        // the fourth returns here.
        if (!caster.m_6084_() || index >= total) return;

        float baseRadius = params.getFloat("baseRadius", 3f);
        float step = params.getFloat("radiusStep", 3f);
        float damagePerPulse = params.getFloat("damagePerPulse", 5f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:cloud"));

        // Radius grows linearly with the zero-based index: with the defaults 3 and 3 the rings are
        // 3, 6, 9 and 12 blocks.
        float radius = baseRadius + step * index;

        if (particle != null) {
            // Four points per block of radius with a floor of 8: radius 3 gives 12 points, and
            // radius 1.5 would give 6, which is raised to 8.
            int points = Math.max(8, (int) (radius * 4));
            for (int i = 0; i < points; i++) {
                double angle = 2.0 * Math.PI * i / points;
                net.minecraft.world.phys.Vec3 ringPoint = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                SpellParticles.send(level, particle, ringPoint.f_82479_, ringPoint.f_82480_ + 0.1, ringPoint.f_82481_, 1, 0, 0, 0, 0);
            }
        }

        // The cube of half-width radius is only a coarse query; the distance test below trims it
        // to a sphere, so a target inside the ring, not just on its edge, is hit.
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                            center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        List<LivingEntity> inRing = level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_());

        for (LivingEntity target : inRing) {
            double dist = target.m_20182_().m_82554_(center);
            if (dist <= radius) {
                // The hurt cooldown is cleared, so a target inside every ring takes every pulse.
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerPulse, school, params);
            }
        }

        DelayedTaskScheduler.schedule(() -> firePulse(level, caster, params, center, index + 1, total, interval), interval);
    }
}
