/*
 * Fires a volley of projectiles from the caster's eye toward points on a heart outline, laid out
 * on a plane in front of the caster. cast stops early when an entity or bound-spell override
 * handles the cast. Otherwise it builds a right/up basis perpendicular to the look direction and
 * maps each normalized point from heartPoints into world space. It then spawns one projectile per
 * point aimed at that spot.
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

public class HeartSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "heart";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "Heart";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:heart", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 8.0f, "Damage Per Shot"),
            ParamDef.floatParam("radius", 1.5f, "Radius Per Shot"),
            ParamDef.intParam("pointCount", 16, "Point Count"),
            ParamDef.floatParam("distance", 6.0f, "Shape Distance"),
            ParamDef.floatParam("scale", 2.0f, "Shape Scale"),
            ParamDef.floatParam("projectileSpeed", 1.0f, "Projectile Speed"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.entityAndSpellParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A configured entity or bound-spell override replaces the heart volley.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params, params.getFloat("damage", 8.0f), params.getFloat("radius", 1.5f),
            params.getString("school", "irons_spellbooks:fire"), SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:heart")))) {
            return;
        }

        // The point count is clamped into 3..60, so 100 becomes 60 and 1 becomes 3.
        int pointCount = Math.max(3, Math.min(60, params.getInt("pointCount", 16)));
        float distance = params.getFloat("distance", 6.0f);
        float scale = params.getFloat("scale", 2.0f);
        float speed = params.getFloat("projectileSpeed", 1.0f);

        Vec3 look = caster.m_20154_();
        Vec3 eye = caster.m_146892_();
        // The shape's center sits distance blocks along the look vector from the eye.
        Vec3 center = eye.m_82549_(look.m_82490_(distance));

        // (-z, 0, x) is horizontal and perpendicular to the look. When looking straight up or down
        // it is almost zero, so the +x axis stands in to avoid normalizing a zero vector.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();
        // The cross product gives an up axis perpendicular to both. For a look of (0, 0, 1), right
        // is (-1, 0, 0) and up is (0, 1, 0).
        Vec3 up = right.m_82537_(look).m_82541_();

        for (double[] point : heartPoints(pointCount)) {
            // Heart x spans -1..1 and y spans -17/16..5/16, so a scale of 2 gives a heart 4 blocks
            // wide and 2.75 tall.
            Vec3 target = center.m_82549_(right.m_82490_(point[0] * scale)).m_82549_(up.m_82490_(point[1] * scale));
            // Every projectile starts at the eye and is aimed at its own point, so the volley fans
            // out and traces the heart when it crosses the plane at distance.
            Vec3 direction = target.m_82546_(eye).m_82541_();

            CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
            // Each projectile is configured from the same params, so damage and visuals match
            // across the volley.
            projectile.configure(params);
            projectile.setModelId(params.getString("mainVisualModel", ""));
            projectile.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
            projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0f);
            level.m_7967_(projectile);
        }
    }

    /**
     * Samples the parametric heart x = 16 sin³t, y = 13 cos t - 5 cos 2t - 2 cos 3t - cos 4t at
     * count evenly spaced angles over a full turn, dividing by 16. For example, with count 4, t =
     * π/2 gives (1, 0.25) and t = 0 gives the top notch at (0, 5/16).
     */
    private static List<double[]> heartPoints(int count) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double t = (Math.PI * 2.0D * i) / count;
            double x = 16.0D * Math.pow(Math.sin(t), 3.0D);
            double y = 13.0D * Math.cos(t) - 5.0D * Math.cos(2.0D * t) - 2.0D * Math.cos(3.0D * t) - Math.cos(4.0D * t);
            points.add(new double[] {x / 16.0D, y / 16.0D});
        }
        return points;
    }
}
