/*
 * Traces a single warped spiral outward from the caster in one cast call, damaging entities along
 * it. The curve is sampled at segs + 1 points from f = 0 to 1. Each pair of consecutive points
 * goes to damageLine, which draws the particle segment and applies damage at the configured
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

/**
 * Impossible Spiral. A warped spiral winds outward from the caster, traced in the chosen
 * particle and damaging entities touching it.
 */
public class ImpossibleSpiralSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_SEGMENTS = 200; // upper bound on the segment count

    @Override public String id() { return "impossible_spiral"; }
    @Override public String displayName() { return "Impossible Spiral"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:dragon_breath", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5.0f, "Radius"),
                ParamDef.intParam("turns", 4, "Spiral Turns"),
                ParamDef.intParam("segments", 80, "Segments"),
                ParamDef.floatParam("damage", 8f, "Damage"),
                ParamDef.floatParam("collisionRadius", 1.0f, "Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 c = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.5D, 0.0D);
        float radius = v.getFloat("radius", 5.0f);
        // Turns are floored at 1 and segments clamped to 10..200, so the default 80 segments give
        // 81 points and 80 damage lines.
        int turns = Math.max(1, v.getInt("turns", 4));
        int segs = Math.min(MAX_SEGMENTS, Math.max(10, v.getInt("segments", 80)));
        float damage = v.getFloat("damage", 8f);
        float col = v.getFloat("collisionRadius", 1.0f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:dragon_breath"));

        // last starts as null so the first point, at i = 0, only seeds the chain and draws no
        // line.
        Vec3 last = null;
        for (int i = 0; i <= segs; i++) {
            double f = i / (double) segs;
            double theta = f * Math.PI * 2.0D * turns;
            // warp ranges from 1/3.5 ≈ 0.29 to 1/1.5 ≈ 0.67, so the horizontal distance
            // radius·f·warp starts at the centre and never reaches the full radius. At the last
            // point with defaults, θ = 8π and sin(4π) = 0, so warp = 0.4, giving a distance of 5 ·
            // 1 · 0.4 = 2.
            double warp = 1.0D / (2.5D - Math.sin(theta * 0.5D));
            // The height term sin(2θ)·radius·0.4 does not scale with f, so the spiral bobs up and
            // down by up to 2 at radius 5 along its whole length, including near the centre.
            Vec3 p = c.m_82520_(Math.cos(theta) * (radius * f * warp), Math.sin(theta * 2.0D) * radius * 0.4D, Math.sin(theta) * (radius * f * warp));
            if (last != null) ParticleGeometryUtil.damageLine(level, caster, last, p, damage, school, particle, col);
            last = p;
        }
    }
}
