/*
 * Drops a cluster of arrow strikes around an aimed ground point. cast finds the centre with
 * enemyFeetPoint and clamps the arrow count. For each arrow it picks a random impact point in a
 * disc around the centre, draws a particle line falling onto it, and damages the living entities
 * within the contact radius of that impact. Nothing tracks hits across arrows, so one entity
 * caught by several impacts takes the per-arrow damage once for each of them.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RainOfArrowsSpellTemplate implements SpellMakerTemplate
{
    /**
     * Upper bound on arrows per cast, also quoted in the arrow count label.
     */
    private static final int MAX_ARROWS = 16;


    @Override
    public String id()
    {
        return "rain_of_arrows";
    }

    @Override
    public String displayName()
    {
        return "Rain of Arrows";
    }

    @Override
    public List<ParamDef> params()
    {
        List<ParamDef> arrowSpecificParams = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Arrow Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20.0f, "Aim Range"),
                ParamDef.floatParam("spreadRadius", 1.5f, "How Tightly the Arrows Cluster"),
                ParamDef.intParam("arrowCount", 8, "Number of Arrows (capped at " + MAX_ARROWS + ")"),
                ParamDef.floatParam("fallHeight", 8.0f, "Height the Arrow Lines Draw From"),
                ParamDef.floatParam("collisionThickness", 1.3f, "Impact Contact Radius"),
                ParamDef.floatParam("perArrowDamage", 2.5f, "Damage Per Arrow That Lands on a Target"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        arrowSpecificParams.addAll(SpellMakerUtil.spellOnlyParams());
        return arrowSpecificParams;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 20.0f));
        // The arrow count is clamped to 1..16, so 0 gives one arrow and 40 gives 16.
        int arrowCount = Math.min(MAX_ARROWS, Math.max(1, params.getInt("arrowCount", 8)));
        float spread = params.getFloat("spreadRadius", 1.5f);
        float fallHeight = params.getFloat("fallHeight", 8.0f);
        float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 1.3f));
        float perArrowDamage = params.getFloat("perArrowDamage", 2.5f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));

        for (int i = 0; i < arrowCount; i++)
        {
            // Random impact point within the spread disc around the aim point
            double theta = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Because the radius is uniform rather than area-weighted, impacts crowd toward the
            // centre: half land within half the spread, a region covering only a quarter of the
            // disc.
            double radius = level.f_46441_.m_188500_() * spread;
            Vec3 impact = center.m_82520_(Math.cos(theta) * radius, 0, Math.sin(theta) * radius);
            // The line from fallHeight straight above the impact is purely visual; the damage
            // below is applied in the same tick.
            Vec3 from = impact.m_82520_(0, fallHeight, 0);

            if (particle != null)
            {
                SpellMakerUtil.spawnParticleLine(level, particle, from, impact, 6);
            }
            // The HashSet drops duplicates within one arrow's gather, while a separate set per
            // arrow lets the same entity be hit again by later arrows.
            for (LivingEntity target : new HashSet<>(SpellMakerUtil.gatherInRadius(level, impact, thickness, caster)))
            {
                // DoT settings are not read here; they are passed along inside params.
                SpellMakerUtil.applyDamage(level, caster, caster, target, perArrowDamage, school, params);
            }
        }
    }
}
