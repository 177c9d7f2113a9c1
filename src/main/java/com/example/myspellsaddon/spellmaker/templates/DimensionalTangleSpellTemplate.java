/*
 * Casts a spiral of damaging tendrils outward from the caster's mid-body, unless a bound spell
 * override handles the cast first. params() lists the tunable values and appends the shared
 * spell-only ones. cast reads those values back with the same defaults and clamps the tendril
 * count. It then traces each tendril as 32 chained segments along a twisting curve. Every segment
 * goes to ParticleGeometryUtil.damageLine with the particle, damage, school and collision
 * thickness.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.ParticleGeometryUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DimensionalTangleSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on tendrils. Each tendril costs 32 damageLine calls, so a single cast makes at
     * most 48 × 32 = 1536.
     */
    private static final int MAX_TENDRILS = 48;

    @Override
    public String id() {
        return "dimensional_tangle";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Dimensional Tangle";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5.0f, "Radius"),
                ParamDef.floatParam("length", 7.0f, "Tendril Length"),
                ParamDef.intParam("tendrils", 9, "Tendril Count"),
                ParamDef.floatParam("twist", 5.0f, "Twist"),
                ParamDef.floatParam("chaos", 1.5f, "Chaos"),
                ParamDef.floatParam("damage", 8.0f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Tendril Collision Thickness")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the override reports it handled the cast, no tendrils are drawn and no damage is
        // dealt here.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // The center sits half of m_20206_ above m_20182_, and every tendril starts there.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:end_rod"));
        String school = params.getString("school", "irons_spellbooks:evocation");
        float radius = params.getFloat("radius", 5.0f);
        float length = params.getFloat("length", 7.0f);
        // Clamped to 1..48: a value of 0 or below becomes 1, and 100 becomes 48.
        int tendrils = Math.min(MAX_TENDRILS, Math.max(1, params.getInt("tendrils", 9)));
        double twist = params.getFloat("twist", 5.0f);
        double chaos = params.getFloat("chaos", 1.5f);
        float damage = params.getFloat("damage", 8.0f);
        float collisionRadius = params.getFloat("collisionRadius", 0.3f);

        for (int i = 0; i < tendrils; i++) {
            // Tendrils are evenly spaced around the circle; with the default 9 they are 40° apart.
            double baseAngle = Math.PI * 2.0 * i / tendrils;
            Vec3 previous = center;

            // Step 0 would be the center itself, so t runs from 1/32 to 1 and the first segment
            // starts at the center.
            for (int step = 1; step <= 32; step++) {
                double t = step / 32.0;
                // By the tip, twist has added up to `twist` radians of rotation. The sine term
                // wobbles the angle by ±chaos, and adding i keeps tendrils out of phase with each
                // other.
                double angle = baseAngle + t * twist + Math.sin(t * 11.0 + i) * chaos;
                double spread = radius * t;
                double x = Math.cos(angle) * spread;
                double z = Math.sin(angle) * spread;
                // A vertical wave of amplitude 0.35·radius plus a rise toward 0.25·length. With
                // the defaults the tip sits at 1.75·sin(baseAngle) + 1.75, so `length` only
                // affects height.
                double y = Math.sin(t * Math.PI * 2.0 + baseAngle) * radius * 0.35 + t * length * 0.25;

                Vec3 next = center.m_82520_(x, y, z);
                ParticleGeometryUtil.damageLine(level, caster, previous, next, damage, school, particle, collisionRadius);
                // Advancing previous chains the segments end to end, so each tendril forms one
                // continuous damaging line.
                previous = next;
            }
        }
    }
}
