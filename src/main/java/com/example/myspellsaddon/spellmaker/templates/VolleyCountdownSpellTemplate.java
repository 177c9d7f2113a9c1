/*
 * Locks onto one living target, opens a ring of marker points around it, and fires a shot from
 * each marker in turn, one every fireIntervalTicks. cast finds the target, computes the marker
 * positions, shows them, and starts fireNext at index 0. fireNext fires from markers.get(index)
 * and reschedules itself with index + 1 until every marker has fired or either caster.m_6084_() or
 * target.m_6084_() is false. Marker positions stay fixed from cast time, while each shot aims at
 * where the target is at that moment.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class VolleyCountdownSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the marker count; cast clamps markerCount into 1..12.
     */
    private static final int MAX_MARKERS = 12;

    @Override 
    public String id() { return "volley_countdown"; }

    @Override 
    public String displayName() { return "Volley Countdown"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("markerParticle", "minecraft:end_rod", "Marker Particle"),
            ParamDef.particleParam("boltParticle", "minecraft:crit", "Shot Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("acquireRange", 20.0F, "Range to Acquire a Target"),
            ParamDef.floatParam("markerRadius", 3.5F, "Ring Radius the Markers Open At"),
            ParamDef.intParam("markerCount", 6, "Number of Markers (capped at 12)"),
            ParamDef.intParam("fireIntervalTicks", 8, "Ticks Between Each Marker Firing"),
            ParamDef.floatParam("collisionThickness", 0.5F, "Shot Collision Thickness"),
            ParamDef.floatParam("shotDamage", 4.0F, "Damage Per Shot"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A bound spell replaces this template's own cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The first search only looks within 4 of the enemyAimPoint computed from acquireRange.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("acquireRange", 20.0F)),
                4.0, caster);
        if (target == null) {
            // The fallback search is centred 5 along caster.m_20154_() from caster.m_146892_() and
            // uses acquireRange as its radius.
            target = SpellMakerUtil.findNearestLiving(level,
                    caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(5.0)),
                    params.getFloat("acquireRange", 20.0F), caster);
        }
        // With no target from either search, the spell does nothing.
        if (target == null) return;

        int markerCount = Math.min(MAX_MARKERS, Math.max(1, params.getInt("markerCount", 6)));
        float markerRadius = params.getFloat("markerRadius", 3.5F);
        Vec3 targetPos = target.m_20182_();
        List<Vec3> markers = new ArrayList<>();
        for (int i = 0; i < markerCount; i++) {
            // Markers are evenly spaced on a circle of markerRadius around the target's cast-time
            // position; with 6 markers they are 2π/6 apart.
            double angle = (2.0 * Math.PI * i) / markerCount;
            markers.add(targetPos.m_82520_(
                    Math.cos(angle) * markerRadius,
                    1.0,
                    Math.sin(angle) * markerRadius));
        }

        ParticleOptions markerParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("markerParticle", "minecraft:end_rod"));
        if (markerParticle != null) {
            for (Vec3 marker : markers) {
                SpellParticles.send(level, markerParticle, marker.f_82479_, marker.f_82480_, marker.f_82481_,
                        6, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // total equals markers.size(), so the index used in fireNext always stays inside the list.
        fireNext(level, caster, params, markers, target, 0, markerCount);
    }

    private void fireNext(ServerLevel level, LivingEntity caster, ParamValues params,
                          List<Vec3> markers, LivingEntity target, int index, int total) {
        if (!caster.m_6084_() || !target.m_6084_() || index >= total) return;

        Vec3 origin = markers.get(index);
        // Aims at the target's current position, raised by half of m_20206_().
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        // Floored at 0.05 so the line check keeps a minimum thickness.
        float collision = Math.max(0.05F, params.getFloat("collisionThickness", 0.5F));
        float damage = params.getFloat("shotDamage", 4.0F);
        String school = params.getString("school", "irons_spellbooks:evocation");

        ParticleOptions shotParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("boltParticle", "minecraft:crit"));
        if (shotParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, shotParticle, origin, targetCenter, 6);
        }

        // Every entity gatherAlongLine returns is damaged, so others standing between the marker
        // and the target are hit as well.
        for (LivingEntity target2 : SpellMakerUtil.gatherAlongLine(level, origin, targetCenter, caster, collision)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target2, damage, school, params);
        }

        // Read on each shot and floored at 1; with 6 markers and an interval of 8, the last shot
        // fires 40 ticks after the first.
        int interval = Math.max(1, params.getInt("fireIntervalTicks", 8));
        DelayedTaskScheduler.schedule(
                () -> fireNext(level, caster, params, markers, target, index + 1, total),
                interval);
    }
}
