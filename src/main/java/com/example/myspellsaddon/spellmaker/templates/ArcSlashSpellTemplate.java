/*
 * Sweeps a horizontal arc of points in front of the caster at a fixed height above its feet. Every
 * entity touched by a straight piece between consecutive points takes damage. cast() builds a flat
 * facing vector and a side vector from look, then steps the angle from minus half to plus half the
 * arc width. For each piece it draws a particle line and gathers entities along it with
 * slashThickness. One set of struck entities spans all pieces, so an entity crossed by several
 * pieces is damaged once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ArcSlashSpellTemplate implements SpellMakerTemplate {

    /**
     * This caps the segment count, which limits the line gathers and particle lines to 48 per
     * cast.
     */
    private static final int MAX_SEGMENTS = 48;

    @Override public String id() { return "arc_slash"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Arc Slash"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("reach", 4f, "Slash Reach"),
                ParamDef.floatParam("arcDegrees", 140f, "Slash Arc Width (degrees)"),
                ParamDef.floatParam("heightOffset", 1f, "Slash Height Above Caster Feet"),
                ParamDef.intParam("segments", 16, "Blade Edge Segments (smoothness)"),
                ParamDef.floatParam("slashThickness", 0.4f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 12f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // If the bound-spell override handles the cast, no slash is swept.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float reach = v.getFloat("reach", 4f);
        float arcDegrees = v.getFloat("arcDegrees", 140f);
        float heightOffset = v.getFloat("heightOffset", 1f);
        // Segments are clamped to the range 2 to 48. The loop visits segments + 1 points, forming
        // segments line pieces.
        int segments = Math.min(MAX_SEGMENTS, Math.max(2, v.getInt("segments", 16)));
        float slashThickness = v.getFloat("slashThickness", 0.4f);
        float damage = v.getFloat("damage", 12f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:sweep_attack"));

        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking nearly straight up or down leaves almost no horizontal component. Facing then
        // falls back to a fixed axis rather than normalising a near-zero vector.
        Vec3 facing = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // right is built from facing and the vertical axis and then normalised. The sweep runs
        // from the −halfArcRad side across facing to the +halfArcRad side.
        Vec3 right = facing.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 center = caster.m_20182_().m_82520_(0, heightOffset, 0);
        double halfArcRad = Math.toRadians(arcDegrees) / 2.0;

        Set<LivingEntity> hit = new HashSet<>();
        Vec3 prev = null;

        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // Example with arcDegrees 140 and segments 16: halfArcRad ≈ 1.222, and angles step by
            // 8.75° from −70° to +70°.
            double angle = -halfArcRad + t * (2 * halfArcRad);
            // Point on the horizontal arc at the given angle, reach away from the slash center
            Vec3 arcPoint = center.m_82549_(facing.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82490_(reach));

            // The first point only seeds prev; pieces start from the second iteration.
            if (prev != null) {
                // A null particle skips only the visuals; collision and damage still run.
                if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, prev, arcPoint, 4);
                for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, prev, arcPoint, caster, slashThickness)) {
                    // add returns false for an entity already struck by an earlier piece, which
                    // limits each entity to one hit per cast.
                    if (hit.add(e)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, v);
                    }
                }
            }
            prev = arcPoint;
        }
    }
}
