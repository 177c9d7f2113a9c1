/*
 * Fires a one-shot volley of CraftedImpactProjectile entities. After an optional override
 * hand-off, it builds a side and an up axis perpendicular to the look vector and places count
 * spawn points evenly on a circle of ringRadius, ringDistance ahead of the eye. Each shot is aimed
 * at one shared point that lies convergeDistance further along the look direction. Every
 * projectile is configured from the same ParamValues and launched with the same power.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Halo Converge — fires a ring of projectiles (up to 24) spaced evenly around
 * a circle in front of the caster. Each is aimed at a point a chosen distance
 * ahead, so the shots cross there.
 */
public class HaloConvergeSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the shot count; cast applies the lower bound of 2.
     */
    private static final int MAX_COUNT = 24;

    @Override
    public String id() { return "halo_converge"; }

    @Override
    public String displayName() { return "Halo Converge"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam(    "mainVisual",      "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle",        "minecraft:crit", "Particle"),
            ParamDef.schoolParam(  "school",          "irons_spellbooks:fire", "School"),
            ParamDef.floatParam(   "damage",          6.0f, "Damage Per Shot"),
            ParamDef.floatParam(   "radius",          2.0f, "Explosion Radius"),
            ParamDef.intParam(     "count",           8, "Shots Around the Ring (capped at 24)"),
            ParamDef.floatParam(   "ringRadius",      2.5f, "Spawn Ring Radius"),
            ParamDef.floatParam(   "ringDistance",    1.5f, "Ring Distance in Front of Caster"),
            ParamDef.floatParam(   "convergeDistance", 12.0f, "Distance Ahead Where Shots Cross"),
            ParamDef.floatParam(   "power",           1.4f, "Launch Power"),
            ParamDef.boolParam(    "damageOverTime",  false, "Damage Over Time"),
            ParamDef.intParam(     "dotDurationTicks", 60,   "DoT Duration (ticks)"),
            ParamDef.intParam(     "dotTickInterval",  10,   "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the entity-or-spell override takes the cast with these damage, radius, school and
        // particle values, no ring is fired.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v,
                v.getFloat("damage", 6.0f),
                v.getFloat("radius", 2.0f),
                v.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }
        // count is clamped to 2..24, so 1 becomes 2 and 30 becomes 24; power is floored at 0.1.
        int   count            = Math.min(MAX_COUNT, Math.max(2, v.getInt("count", 8)));
        float ringRadius       = v.getFloat("ringRadius", 2.5f);
        float ringDistance     = v.getFloat("ringDistance", 1.5f);
        float convergeDistance = v.getFloat("convergeDistance", 12.0f);
        float power            = Math.max(0.1f, v.getFloat("power", 1.4f));

        Vec3 look = caster.m_20154_().m_82541_();
        // side is the cross product of look and world up; up is then perpendicular to both side
        // and look, so the two span the ring's plane.
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down: fall back to another axis for the ring plane.
        if (side.m_82556_() < 0.0001) side = look.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        Vec3 up = side.m_82537_(look).m_82541_();

        Vec3 eye           = caster.m_146892_();
        Vec3 ringCenter    = eye.m_82549_(look.m_82490_(ringDistance));
        // The converge point lies ringDistance + convergeDistance from the eye, which is 1.5 + 12
        // = 13.5 with the defaults. Shots therefore cross convergeDistance beyond the ring center;
        // with convergeDistance 0 they aim at the ring center itself.
        Vec3 convergePoint = eye.m_82549_(look.m_82490_(ringDistance + convergeDistance));

        for (int i = 0; i < count; i++) {
            // With count 8 the shots sit every 45 degrees; i = 2 gives π/2, which puts that spawn
            // ringRadius along up.
            double angle = (2 * Math.PI * i) / count;
            Vec3 spawn = ringCenter
                .m_82549_(side.m_82490_(Math.cos(angle) * ringRadius))
                .m_82549_(up.m_82490_(Math.sin(angle) * ringRadius));
            // Each direction is normalised on its own, so only the aim differs between shots and
            // the launch speed comes from power alone.
            Vec3 dir = convergePoint.m_82546_(spawn).m_82541_();

            CraftedImpactProjectile proj = new CraftedImpactProjectile(level, caster);
            proj.configure(v);
            // An empty model id is passed when mainVisualModel is not set.
            proj.setModelId(v.getString("mainVisualModel", ""));
            proj.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            proj.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, power, 0.0f);
            level.m_7967_(proj);
        }
    }
}
