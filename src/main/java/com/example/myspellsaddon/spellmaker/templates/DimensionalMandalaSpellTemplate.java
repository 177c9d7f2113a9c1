/*
 * Draws concentric rings of particle lines around the caster's mid-height and damages living
 * things along every line in one immediate pass. Each layer is a closed polygon whose radius grows
 * linearly up to the full radius; its height follows sin(2·angle), so each ring rises and falls
 * twice per turn, and every layer is rotated by its own phase. All drawing and collision go
 * through ParticleGeometryUtil.damageLine.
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

public class DimensionalMandalaSpellTemplate implements SpellMakerTemplate {
    /**
     * Together these caps limit one cast to at most 32 × 48 = 1536 damageLine calls.
     */
    private static final int MAX_LAYERS = 32;
    private static final int MAX_POINTS = 48;

    @Override
    public String id() {
        return "dimensional_mandala";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "Dimensional Mandala";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchant", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5.0f, "Maximum Radius"),
                ParamDef.intParam("layers", 5, "Mandala Layers"),
                ParamDef.intParam("points", 12, "Points Per Layer"),
                ParamDef.floatParam("damage", 6.0f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Line Collision Thickness")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        // The centre sits half the caster's height above its position.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        float radius = v.getFloat("radius", 5.0f);
        int layers = Math.min(MAX_LAYERS, Math.max(1, v.getInt("layers", 5)));
        // Layers are clamped to 1..32 and points to 3..48, so each layer is at least a closed
        // triangle; e.g. 2 points becomes 3 and 60 becomes 48.
        int points = Math.min(MAX_POINTS, Math.max(3, v.getInt("points", 12)));
        float damage = v.getFloat("damage", 6.0f);
        float collisionRadius = v.getFloat("collisionRadius", 0.3f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:enchant"));

        for (int layer = 1; layer <= layers; layer++) {
            // Layer 1 is the smallest; with 5 layers and radius 5 the rings have radii 1, 2, 3, 4
            // and 5.
            double layerProgress = (double) layer / layers;
            double layerRadius = radius * layerProgress;
            // Each layer is turned by its fraction of a full turn, so the outermost layer's phase
            // is a whole turn and it lines up with an unrotated ring.
            double phase = layerProgress * Math.PI * 2.0;
            for (int point = 0; point < points; point++) {
                double angleA = (Math.PI * 2.0 * point / points) + phase;
                // For the last point, point+1 equals points, giving an angle one full turn past
                // point 0's, so the final line returns to the first vertex and closes the ring.
                double angleB = (Math.PI * 2.0 * (point + 1) / points) + phase;
                // Height is sin(2·angle) times 0.35 times layerRadius, so a ring of radius 5
                // swings up to 1.75 blocks above and below the centre.
                Vec3 a = center.m_82520_(Math.cos(angleA) * layerRadius, Math.sin(angleA * 2.0) * layerRadius * 0.35, Math.sin(angleA) * layerRadius);
                Vec3 b = center.m_82520_(Math.cos(angleB) * layerRadius, Math.sin(angleB * 2.0) * layerRadius * 0.35, Math.sin(angleB) * layerRadius);
                ParticleGeometryUtil.damageLine(level, caster, a, b, damage, school, particle, collisionRadius);
            }
        }
    }
}
