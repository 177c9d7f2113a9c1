/*
 * Fires one projectile from the caster's eye at each point of a smiley face: two eyes and a
 * nine-point mouth arc. The face is laid out on a plane a set distance ahead along the aim. cast
 * builds the plane's sideways and vertical axes from the look direction, scales the unit-space
 * points from smileyPoints onto it and spawns a configured impact projectile aimed at each one.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Fires a spread of projectiles aimed at the points of a smiley face (two eyes and a mouth arc). */
public class SmileySpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "smiley"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Smiley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 8F, "Damage Per Shot"),
                ParamDef.floatParam("radius", 1.5F, "Radius Per Shot"),
                ParamDef.floatParam("distance", 6F, "Shape Distance"),
                ParamDef.floatParam("scale", 2F, "Shape Scale"),
                ParamDef.floatParam("projectileSpeed", 1F, "Projectile Speed"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // An entity or spell override replaces the whole volley and uses the per-shot damage,
        // radius, school and particle.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 8F), params.getFloat("radius", 1.5F),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }
        float distance = params.getFloat("distance", 6F);
        float scale = params.getFloat("scale", 2F);
        float speed = params.getFloat("projectileSpeed", 1F);

        Vec3 forward = caster.m_20154_();
        Vec3 eye = caster.m_146892_();
        Vec3 center = eye.m_82549_(forward.m_82490_(distance));
        // A horizontal vector perpendicular to the aim, built by swapping x and z and negating
        // one.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // When looking straight up or down the perpendicular has zero length, so the world x axis
        // is used instead to keep the face defined.
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
        Vec3 left = right.m_82541_();
        // This side vector crossed with forward gives the face's vertical axis, so the shape stays
        // upright relative to the aim.
        Vec3 up = left.m_82537_(forward).m_82541_();

        for (double[] pt : smileyPoints()) {
            // Each target is the face centre plus x·scale along the side axis and y·scale along
            // the vertical axis; for example, the left eye at scale 2 sits 0.7 blocks along each
            // axis from the centre.
            Vec3 target = center.m_82549_(left.m_82490_(pt[0] * scale)).m_82549_(up.m_82490_(pt[1] * scale));
            // Every shot starts at the eye and is aimed at its own point, so the volley spreads
            // outward and forms the face at the given distance.
            Vec3 dir = target.m_82546_(eye).m_82541_();
            CraftedImpactProjectile shot = new CraftedImpactProjectile(level, caster);
            shot.configure(params);
            shot.setModelId(params.getString("mainVisualModel", ""));
            shot.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
            // Zero spread keeps each shot on its exact point.
            shot.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0F);
            level.m_7967_(shot);
        }
    }

    /**
     * Points are in unit face space, x sideways and y up, with eleven points in total.
     */
    private static List<double[]> smileyPoints() {
        List<double[]> pts = new ArrayList<>();
        // The eyes sit at plus and minus 0.35 across and 0.35 up.
        pts.add(new double[] {-0.35, 0.35});
        pts.add(new double[] {0.35, 0.35});
        int mouth = 9;
        for (int i = 0; i < mouth; i++) {
            // The mouth angles run evenly from 200° to 340° in steps of 17.5°. The middle point (i
            // = 4) is at 270°, which gives (0, -0.55).
            double angle = Math.toRadians(200 + (i / (double) (mouth - 1)) * 140);
            pts.add(new double[] {0.5 * Math.cos(angle), -0.05 + 0.5 * Math.sin(angle)});
        }
        return pts;
    }
}
