/*
 * Emits, in one instant, a fixed set of damaging particle line segments around a point at half the
 * caster's height value, and keeps no state between casts. cast clamps the arm count and reads the
 * damage settings once. For each evenly spaced angle it computes two endpoints whose horizontal
 * reach and height vary with multiples of that angle. It then hands each pair to
 * ParticleGeometryUtil.damageLine for drawing and hit detection.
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
 * 4D Kaleidoscope — a ring of damaging particle lines around the caster's
 * center. Each arm runs from a point at angle theta to a point a quarter turn
 * further, with radius and height modulated by harmonics of theta, dealing
 * damage via {@link ParticleGeometryUtil#damageLine}.
 */
public class FourDKaleidoscopeSpellTemplate implements SpellMakerTemplate {
    /**
     * This upper bound stops a large setting from drawing an unbounded number of lines in one
     * cast.
     */
    private static final int MAX_ARMS = 64;

    @Override
    public String id() {
        return "four_d_kaleidoscope";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "4D Kaleidoscope";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:happy_villager", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5f, "Radius"),
                ParamDef.intParam("arms", 12, "Kaleidoscope Arms"),
                ParamDef.floatParam("damage", 5f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Arm Collision Thickness")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }

        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        float radius = v.getFloat("radius", 5f);
        // Arms are clamped to 3..64, so 0 becomes 3 and 100 becomes 64.
        int arms = Math.min(MAX_ARMS, Math.max(3, v.getInt("arms", 12)));
        float damage = v.getFloat("damage", 5f);
        float collisionRadius = v.getFloat("collisionRadius", 0.3f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:happy_villager"));

        for (int k = 0; k < arms; k++) {
            // The arms are evenly spaced, so with 12 arms theta steps by 30 degrees.
            double theta = Math.PI * 2 * k / arms;
            // amp ranges from 0.5 to 1.5 with three lobes per turn. At k = 1 of 12, theta is 30
            // degrees, sin(90 degrees) = 1, and amp = 1.5.
            double amp = 1.0 + 0.5 * Math.sin(theta * 3);
            // The start height follows sin(2 theta) and the end height follows cos(3 theta), each
            // up to half the radius above or below center. The end is a quarter turn further
            // around but reuses the start's amp, so both ends share one horizontal reach. For
            // radius 5 at k = 1 of 12, the start height is 2.5 * sin 60 ≈ 2.17 and the end height
            // is 2.5 * cos 90 = 0.
            Vec3 orangeStart = center.m_82520_(Math.cos(theta) * radius * amp, Math.sin(theta * 2) * radius * 0.5, Math.sin(theta) * radius * amp);
            Vec3 orangeEnd = center.m_82520_(Math.cos(theta + Math.PI / 2) * radius * amp, Math.cos(theta * 3) * radius * 0.5, Math.sin(theta + Math.PI / 2) * radius * amp);
            ParticleGeometryUtil.damageLine(level, caster, orangeStart, orangeEnd, damage, school, particle, collisionRadius);
        }
    }
}
