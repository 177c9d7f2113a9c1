package com.example.myspellsaddon.spellmaker.templates;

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

/**
 * Fire ring / donut burst: damages entities in an annulus around the caster and
 * sets them on fire, keeping the center safe.
 *
 * Config params:
 *   innerRadius   radius of the safe zone, no damage inside this   (default 1.5)
 *   outerRadius   outer edge of the ring, beyond which nothing is hit  (default 5.0)
 *   damage        damage dealt to each entity in the ring
 *   burnSeconds   how long fire is applied to entities in the ring
 */
public class FireRingSpellTemplate implements SpellMakerTemplate {

    @Override public String id()          { return "fire_ring"; }
    @Override public String displayName() { return "Fire Ring"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("particle",          "minecraft:flame",         "Ring Particle"),
            ParamDef.schoolParam  ("school",            "irons_spellbooks:fire",   "School"),
            ParamDef.floatParam   ("innerRadius",       1.5f,  "Inner Radius (Safe Zone)"),
            ParamDef.floatParam   ("outerRadius",       5.0f,  "Outer Radius"),
            ParamDef.floatParam   ("damage",            8.0f,  "Damage"),
            ParamDef.intParam     ("burnSeconds",       4,     "Seconds On Fire"),
            ParamDef.boolParam    ("damageOverTime",    false, "Damage Over Time"),
            ParamDef.intParam     ("dotDurationTicks",  60,    "DoT Duration (ticks)"),
            ParamDef.intParam     ("dotTickInterval",   10,    "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float innerR   = Math.max(0.0f, p.getFloat("innerRadius", 1.5f));
        // The outer edge is kept at least 0.5 beyond the inner one, so the ring never has zero or
        // negative width. An inner radius of 6 with an outer of 5 gives a ring from 6 to 6.5.
        float outerR   = Math.max(innerR + 0.5f, p.getFloat("outerRadius", 5.0f));
        float damage   = p.getFloat("damage", 8.0f);
        int burnSec    = Math.max(0, p.getInt("burnSeconds", 4));
        String school  = p.getString("school", "irons_spellbooks:fire");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            p.getResourceLocation("particle", "minecraft:flame"));

        Vec3 origin = caster.m_20182_();

        // visual: ring of particles at the outer edge
        if (particle != null) {
            // The 24 points are evenly spaced, 15 degrees apart, on the outer edge only; the inner
            // edge is not drawn.
            int points = 24;
            for (int i = 0; i < points; i++) {
                double angle = (2 * Math.PI * i) / points;
                SpellParticles.send(level, particle,
                    origin.f_82479_ + Math.cos(angle) * outerR,
                    origin.f_82480_ + 0.2,
                    origin.f_82481_ + Math.sin(angle) * outerR,
                    1, 0, 0, 0, 0);
            }
        }

        // gather all targets within outerRadius, damage only those outside innerRadius
        double innerSq = innerR * innerR;
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, origin, outerR, caster);
        for (LivingEntity target : targets) {
            // Distance is measured from feet positions, so it is horizontal only when both stand
            // at the same height.
            double distSq = target.m_20182_().m_82557_(origin);
            // Squared distances are compared, so the inner radius is squared once before the loop.
            if (distSq < innerSq) continue; // safe center
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            // Fire is set only when burnSec is positive; the damage is applied either way.
            if (burnSec > 0) target.m_20254_(burnSec);
        }
    }
}
