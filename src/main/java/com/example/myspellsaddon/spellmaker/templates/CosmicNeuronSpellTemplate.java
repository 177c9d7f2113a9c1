/*
 * Draws a one-shot spiral of particle arms around the caster, then applies a single area hit
 * centred on the same point. cast computes the origin at just over half the caster's height and
 * clamps the arm count. For each arm it traces a parametric curve through
 * BranchingParticleUtil.drawPath and places a spark cloud partway out. Damage comes only from the
 * final damageArea call, with its own radius, so the drawn shape has no effect on who is hit.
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

public class CosmicNeuronSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on arms per cast, which limits how many paths and spark clouds one cast can
     * emit.
     */
    private static final int MAX_NEURONS = 48;

    @Override public String id() { return "cosmic_neuron"; }

    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override public String displayName() { return "Cosmic Neuron"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:glow", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 6f, "Radius"),
                ParamDef.intParam("neurons", 10, "Neuron Arms"),
                ParamDef.floatParam("wave", 1.8f, "Wave"),
                ParamDef.floatParam("damage", 8f, "Damage"),
                ParamDef.floatParam("aoeRadius", 6f, "AoE Radius")));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;

        // The origin sits at 55% of the caster's bounding-box height, roughly chest level.
        Vec3 origin = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.55, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:glow"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double maxDist = values.getFloat("radius", 6f);
        // The arm count is clamped to 1..48, so zero or negative input still draws one arm and
        // oversized input stops at MAX_NEURONS.
        int arms = Math.min(MAX_NEURONS, Math.max(1, values.getInt("neurons", 10)));
        double waveAmp = values.getFloat("wave", 1.8f);

        for (int i = 0; i < arms; i++) {
            // Arms are spaced evenly around the circle. With 10 arms, consecutive base angles
            // differ by 36°.
            double baseAngle = i * Math.PI * 2.0 / arms;
            // A random vertical tilt in [-0.25, 0.25), scaled later by radius and t, so each arm
            // rises or sinks a little differently.
            double vert = -0.25 + level.f_46441_.m_188500_() * 0.5;
            BranchingParticleUtil.drawPath(level, particle,
                    t -> {
                        // The angle winds with t and wobbles by a sine scaled by the wave setting,
                        // which makes the arm spiral and snake. A wave of 0 leaves a smooth
                        // spiral.
                        double ang = baseAngle + t * 4.2 + Math.sin(t * 12.0 + baseAngle) * waveAmp;
                        // The horizontal reach grows linearly with t, reaching the full radius at
                        // t = 1. For example, with radius 6 the point at t = 0.5 is 3 blocks out.
                        double d = maxDist * t;
                        return origin.m_82520_(
                                Math.cos(ang) * d,
                                Math.sin(t * Math.PI * 2.0 + baseAngle) * maxDist * 0.38 + vert * maxDist * t,
                                Math.sin(ang) * d);
                    }, 30);
            // The spark cloud sits at 62% of the radius along the arm's base angle, with a height
            // that varies with the angle. This places it near the arm's midsection, not at the
            // tip.
            BranchingParticleUtil.drawSparkCloud(level, particle,
                    origin.m_82520_(Math.cos(baseAngle) * maxDist * 0.62,
                            Math.sin(baseAngle * 2.7) * maxDist * 0.30,
                            Math.sin(baseAngle) * maxDist * 0.62), 0.5, 10, level.f_46441_);
        }
        // The damage radius (aoeRadius) is separate from the visual radius, so changing the
        // drawing size does not change who gets hit.
        BranchingParticleUtil.damageArea(level, entity, origin,
                values.getFloat("aoeRadius", 6f), values.getFloat("damage", 8f), school);
    }
}
