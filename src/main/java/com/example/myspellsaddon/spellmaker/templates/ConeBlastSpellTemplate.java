/*
 * Deals one burst of damage to each living entity other than the caster inside a cone along the
 * caster's look direction, unless SpellMakerUtil.tryBoundSpellOverride returns true first. A fan
 * of five particle lines marks the cone. Then a cube around the cast origin is scanned, and a
 * candidate is kept only if its bounding-box center lies within range and within the half-angle of
 * the look vector. The damage-over-time settings are passed through to applyDamage.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ConeBlastSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "cone_blast"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }

    @Override public String displayName() { return "Cone Blast"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:flame", "Cone Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 8f, "Cone Range"),
                ParamDef.floatParam("coneAngleDegrees", 45f, "Cone Half-Angle (degrees off center)"),
                ParamDef.floatParam("damage", 10f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float range = v.getFloat("range", 8f);
        float coneAngle = v.getFloat("coneAngleDegrees", 45f);
        float damage = v.getFloat("damage", 10f);
        String school = v.getString("school", "irons_spellbooks:fire");
        boolean dot = v.getBoolean("damageOverTime", false);
        int dotDuration = v.getInt("dotDurationTicks", 60);
        int dotInterval = v.getInt("dotTickInterval", 10);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:flame"));
        Vec3 caretPos = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();

        // Sparse particle fan so the cone is actually visible, not just an invisible hitbox.
        if (particle != null) {
            for (int i = -2; i <= 2; i++) {
                // i from -2 to 2 gives fractions -1, -0.5, 0, 0.5 and 1 of the half-angle, so at
                // 45 the lines sit at -45, -22.5, 0, 22.5 and 45 degrees. The fan turns only about
                // the vertical axis, while the hit test below measures the full 3D angle.
                double a = Math.toRadians(coneAngle * (i / 2.0));
                Vec3 dir = rotateAroundY(look, a);
                SpellMakerUtil.spawnParticleLine(level, particle, caretPos, caretPos.m_82549_(dir.m_82490_(range)), 8);
            }
        }

        // The cube has side 2 * range, and its corners lie farther than range, which is why
        // distance is checked again below.
        AABB scan = new AABB(caretPos.f_82479_ - range, caretPos.f_82480_ - range, caretPos.f_82481_ - range,
                caretPos.f_82479_ + range, caretPos.f_82480_ + range, caretPos.f_82481_ + range);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, scan, x -> x != caster && x.m_6084_())) {
            Vec3 toTarget = e.m_20191_().m_82399_().m_82546_(caretPos);
            double distance = toTarget.m_82553_();
            // A center that coincides with the origin is skipped because its direction cannot be
            // normalized.
            if (distance > range || distance < 0.0001) continue;
            // acos of the dot product of two unit vectors is the angle between them, so a target
            // 30 degrees off the look direction passes a 45-degree half-angle.
            double angle = Math.toDegrees(Math.acos(look.m_82541_().m_82526_(toTarget.m_82541_())));
            // Written as a negation so that a NaN angle is also skipped.
            if (!(angle <= coneAngle)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, dot, dotDuration, dotInterval);
        }
    }

    private Vec3 rotateAroundY(Vec3 v, double rad) {
        double cos = Math.cos(rad), sin = Math.sin(rad);
        // Rotation about the Y axis keeps y and mixes x and z by cos and sin, preserving length:
        // rotating (0, 0, 1) by 90 degrees gives (1, 0, 0).
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }
}
