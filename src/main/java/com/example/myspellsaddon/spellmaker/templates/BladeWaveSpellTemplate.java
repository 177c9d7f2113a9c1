/*
 * Sweeps a horizontal line of particles and damage away from the caster. cast fixes a flat travel
 * direction, a side axis and a start point once. travel then advances the line by speed each tick
 * and reschedules itself until range is reached. The set of struck entity UUIDs is created in cast
 * and shared by every step, so each entity is damaged at most once per cast. A caster check at the
 * top of each step can end the sweep early.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// ── Blade Wave (UNIQUE) ─────────────────────────────────────────────────

/**
 * A straight wall of blades sweeps forward. Its width grows from
 * {@code startWidth} to {@code endWidth} as it travels — so it's narrow
 * right in front of the caster and wide at distance. Any enemy touched
 * takes damage once.
 */
public class BladeWaveSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "blade_wave"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Blade Wave"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Wave Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 14.0f, "Travel Distance"),
                ParamDef.floatParam("speed", 1.2f, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("startWidth", 2.0f, "Blade Width at Launch"),
                ParamDef.floatParam("endWidth", 5.0f, "Blade Width at Max Range"),
                ParamDef.floatParam("heightOffset", 0.8f, "Blade Height Above Caster Feet"),
                ParamDef.floatParam("waveThickness", 0.5f, "Wave Collision Thickness"),
                ParamDef.floatParam("damage", 12.0f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 look = caster.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the look direction is nearly vertical, almost no horizontal part remains, so a
        // fixed direction is used instead of normalizing a near-zero vector.
        dir = dir.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 origin = caster.m_20182_().m_82520_(0, values.getFloat("heightOffset", 0.8f), 0);
        travel(level, caster, values, origin, dir, side, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 origin, Vec3 dir, Vec3 side, double traveled, Set<UUID> wounded) {
        if (!caster.m_6084_()) return;
        float range = values.getFloat("range", 14.0f);
        // A range of zero or less stops here on the first step, which also keeps the width formula
        // below from dividing by zero.
        if (traveled >= range) return;

        // Speed is floored at 0.05 so the wave always advances and the chain always ends; at most
        // range / 0.05 steps run, which is 280 for the default range of 14.
        float speed = Math.max(0.05f, values.getFloat("speed", 1.2f));
        float startWidth = values.getFloat("startWidth", 2.0f);
        float endWidth = values.getFloat("endWidth", 5.0f);
        float thickness = values.getFloat("waveThickness", 0.5f);
        float damage = values.getFloat("damage", 12.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sweep_attack"));

        // Capping at range makes the final step land exactly at maximum range. With range 14 and
        // speed 1.2, steps fall at 1.2, 2.4, …, 13.2 and then 14.0, which is 12 steps; the next
        // call sees traveled ≥ range and stops.
        double newTraveled = Math.min(range, traveled + speed);
        // Width grows linearly with distance traveled.
        float width = (float) ((startWidth + (endWidth - startWidth)
                * (newTraveled / range)) / 2.0);
        Vec3 center = origin.m_82549_(dir.m_82490_(newTraveled));
        Vec3 left = center.m_82546_(side.m_82490_(width));
        Vec3 right = center.m_82549_(side.m_82490_(width));

        if (particle != null) {
            // The particle count is four per block of half-width, with a floor of 6.
            SpellMakerUtil.spawnParticleLine(level, particle, left, right,
                    Math.max(6, (int) (width * 4)));
        }
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, left, right, caster, thickness)) {
            // The shared UUID set makes each entity take damage only on the first step that
            // touches it, however many later steps also cross it.
            if (wounded.add(e.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
            }
        }
        // The next step receives the same origin and axes plus the new distance, so positions are
        // always measured from the cast point.
        DelayedTaskScheduler.schedule(() ->
                travel(level, caster, values, origin, dir, side, newTraveled, wounded), 1);
    }
}
