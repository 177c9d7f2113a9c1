/*
 * Drapes particle tendrils downward from a point 4.5 above the caster, then deals one area hit
 * near the caster. The tendril count is clamped to 1..48. Each tendril gets its own random length
 * scaled by radius and is drawn through BranchingParticleUtil.drawPath with 28 samples. Damage and
 * aoeRadius are read only at the final damageArea call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.Vec3;

public class DimensionalWillowSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_TENDRILS = 48;

    @Override
    public String id() {
        return "dimensional_willow";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Dimensional Willow";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 6.0f, "Radius"),
                ParamDef.floatParam("drop", 6.0f, "Drop"),
                ParamDef.intParam("tendrils", 16, "Tendrils"),
                ParamDef.floatParam("sway", 2.0f, "Sway"),
                ParamDef.floatParam("damage", 8.0f, "Damage"),
                ParamDef.floatParam("aoeRadius", 6.0f, "AoE Radius")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // The anchor is 4.5 above m_20182_, and every tendril hangs from it.
        Vec3 anchor = caster.m_20182_().m_82520_(0, 4.5, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:cherry_leaves"));
        String school = params.getString("school", "irons_spellbooks:evocation");
        double radius = params.getFloat("radius", 6.0f);
        double drop = params.getFloat("drop", 6.0f);
        // Same 1..48 clamp as the tendril count elsewhere: 0 becomes 1, and 60 becomes 48.
        int tendrils = Math.min(MAX_TENDRILS, Math.max(1, params.getInt("tendrils", 16)));
        double sway = params.getFloat("sway", 2.0f);

        for (int i = 0; i < tendrils; i++) {
            double baseAngle = Math.PI * 2.0 * i / tendrils;
            // Each tendril's length is radius times 0.55 plus a random amount scaled by 0.6, so
            // tendrils in one cast differ in reach.
            double length = radius * (0.55 + level.f_46441_.m_188500_() * 0.6);
            BranchingParticleUtil.drawPath(level, particle, t -> {
                // The angle swings up to ±sway radians around the tendril's base angle as t
                // advances.
                double angle = baseAngle + Math.sin(t * 7.0 + baseAngle) * sway;
                // The horizontal spread starts at 30% of the length at the anchor and reaches the
                // full length at t=1; a length of 6 goes from 1.8 to 6.
                double spread = length * (0.3 + t * 0.7);
                double x = Math.cos(angle) * spread;
                double z = Math.sin(angle) * spread;
                // Falls linearly by `drop` plus a ±1.4 wave. With the defaults the tip is at
                // 1.4·sin(baseAngle) − 6 relative to the anchor.
                double y = -drop * t + Math.sin(t * Math.PI * 2.0 + baseAngle) * 1.4;
                return anchor.m_82520_(x, y, z);
            }, 28);
        }

        // The damage area is centered 1.5 above the caster, not at the hanging anchor.
        BranchingParticleUtil.damageArea(level, caster, caster.m_20182_().m_82520_(0, 1.5, 0),
                params.getFloat("aoeRadius", 6.0f), params.getFloat("damage", 8.0f), school);
    }
}
