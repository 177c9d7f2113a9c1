/*
 * Casts a series of growing damage rings around a point from DrawnSpellUtil.enemyFeetPoint. cast
 * clamps the wave count and starts ring at startRadius. Each ring call draws a particle circle and
 * damages entities in a band around the current radius. It then schedules itself after
 * waveIntervalTicks, with the radius grown by radiusStep. One HashSet of UUIDs is passed through
 * every scheduled call and shared by all waves of the cast. The chain ends when the wave index
 * reaches the count or the caster fails m_6084_.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ExpandingRingSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound that cast applies to the waveCount parameter.
     */
    private static final int MAX_WAVES = 16;

    @Override public String id() { return "expanding_ring"; }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override public String displayName() { return "Expanding Ring"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
                ParamDef.floatParam("startRadius", 2.0f, "First Ring Radius"),
                ParamDef.floatParam("radiusStep", 1.5f, "Radius Added Per Ring"),
                ParamDef.floatParam("ringThickness", 1.0f, "Ring Damage Band Thickness"),
                ParamDef.intParam("waveCount", 5, "Number of Rings (capped at 16)"),
                ParamDef.intParam("waveIntervalTicks", 8, "Ticks Between Rings"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Ring"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 18.0f));
        // Clamped to 1..16: a value of 0 becomes 1, and 40 becomes 16.
        int waveCount = Math.min(MAX_WAVES, Math.max(1, params.getInt("waveCount", 5)));
        // The set created here is the only one passed along the whole chain, so its contents build
        // up across every wave.
        ring(level, caster, params, center, params.getFloat("startRadius", 2.0f), 0, waveCount,
            new HashSet<>());
    }

    private void ring(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, float radius, int wave, int waveCount,
                      Set<UUID> hitThisSpell) {
        // This check comes before any drawing, so a scheduled wave that runs after the caster
        // fails m_6084_ does nothing and ends the chain.
        if (!caster.m_6084_() || wave >= waveCount) {
            return;
        }

        float thickness = params.getFloat("ringThickness", 1.0f);
        float damage = params.getFloat("damage", 6.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions ringParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:electric_spark"));

        // The count grows with the radius: radius 2 gives 12 and radius 5 gives 30; any radius
        // below 4/3 falls back to the minimum of 8.
        int particles = Math.max(8, (int) (radius * 6));
        if (ringParticle != null) {
            for (int i = 0; i < particles; i++) {
                // Angles are evenly spaced around a full circle; each point gets one particle with
                // no spread, at 0.2 above the centre's y.
                double angle = (Math.PI * 2 * i) / particles;
                SpellParticles.send(level, ringParticle,
                    center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.2,
                    center.f_82481_ + Math.sin(angle) * radius,
                    1, 0, 0, 0, 0);
            }
        }

        // Everything within (radius + thickness) of the center, minus those whose horizontal
        // distance from the center is below (radius - thickness), so only the outer band is hit.
        // Each entity is hit at most once per cast.
        List<LivingEntity> candidates = SpellMakerUtil.gatherInRadius(level, center, radius + thickness, caster);
        for (LivingEntity entity : candidates) {
            // The centre is moved to the entity's own height, so a vertical offset does not change
            // band membership. Example: radius 2 and thickness 1 skip anything closer than 1; the
            // next ring, at radius 3.5, skips anything closer than 2.5, so consecutive bands
            // overlap.
            Vec3 flat = new Vec3(center.f_82479_, entity.m_20186_(), center.f_82481_);
            double dist = entity.m_20182_().m_82554_(flat);
            if (dist < radius - thickness) {
                continue;
            }
            // Set.add returns false for a UUID already recorded by an earlier ring, which is what
            // keeps the overlapping bands from hitting an entity twice.
            if (!hitThisSpell.add(entity.m_20148_())) {
                continue;
            }
            SpellMakerUtil.applyDamage(level, caster, caster, entity, damage, school, params);
        }

        // The interval is clamped to at least 1 tick.
        int interval = Math.max(1, params.getInt("waveIntervalTicks", 8));
        float nextRadius = radius + params.getFloat("radiusStep", 1.5f);
        // The next wave is scheduled even when this ring hit nothing; only the check at the top
        // ends the recursion.
        DelayedTaskScheduler.schedule(() -> ring(level, caster, params, center, nextRadius, wave + 1, waveCount,
            hitThisSpell), interval);
    }
}
