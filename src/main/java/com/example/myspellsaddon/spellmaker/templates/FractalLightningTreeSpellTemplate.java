/*
 * Draws a ring of jagged particle bolts radiating from a point raised above the caster. Each bolt
 * forks recursively into two shorter bolts. The bolts are only visuals: the single
 * BranchingParticleUtil.damageArea call in cast, centred on the same point, applies all the
 * damage. lightningBranch draws one bolt with drawPath, then calls itself twice for the forks
 * until maxForkDepth is reached.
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

public class FractalLightningTreeSpellTemplate implements SpellMakerTemplate {
    /**
     * Each bolt draws 2^(forkDepth+1) - 1 paths, so at both caps a cast draws 24 × 127 = 3048
     * paths.
     */
    private static final int MAX_BOLTS = 24, MAX_FORK_DEPTH = 6;

    @Override
    public String id() {
        return "fractal_lightning_tree";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.FRACTALS;
    }

    @Override
    public String displayName() {
        return "Fractal Lightning Tree";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 8.0f, "Radius"),
                ParamDef.intParam("bolts", 9, "Primary Bolts"),
                ParamDef.intParam("forkDepth", 3, "Fork Depth"),
                ParamDef.floatParam("jaggedness", 1.5f, "Jaggedness"),
                ParamDef.floatParam("damage", 12.0f, "Damage"),
                ParamDef.floatParam("aoeRadius", 8.0f, "AoE Radius")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;

        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:electric_spark"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double radius = values.getFloat("radius", 8.0f);
        int bolts = Math.min(MAX_BOLTS, Math.max(1, values.getInt("bolts", 9)));
        // A forkDepth of 0 is allowed and draws each bolt as a single path with no forks.
        int forkDepth = Math.min(MAX_FORK_DEPTH, Math.max(0, values.getInt("forkDepth", 3)));

        for (int i = 0; i < bolts; i++) {
            // Bolts are spaced evenly around the circle. The random y component lies between -0.15
            // and 0.75 before normalizing, so most bolts tilt upward.
            double angle = (Math.PI * 2 * i) / bolts;
            Vec3 dir = new Vec3(Math.cos(angle), -0.15 + level.f_46441_.m_188500_() * 0.9, Math.sin(angle)).m_82541_();
            lightningBranch(level, center, dir, radius, 0, forkDepth, values.getFloat("jaggedness", 1.5f), particle);
        }

        BranchingParticleUtil.damageArea(level, caster, center, values.getFloat("aoeRadius", 8.0f),
                values.getFloat("damage", 12.0f), school);
    }

    private void lightningBranch(ServerLevel level, Vec3 start, Vec3 direction, double length, int depth, int maxForkDepth,
                                 double jaggedness, ParticleOptions particle) {
        Vec3 right = BranchingParticleUtil.perpendicular(direction);
        double seed = level.f_46441_.m_188500_() * 100.0;

        BranchingParticleUtil.drawPath(level, particle, t -> {
            // The seed shifts the wave phase so that bolts differ from one another. The sideways
            // wobble fades to zero at t=1, but the vertical wobble does not, so a drawn tip can
            // sit off the straight end.
            double sideOff = Math.sin(t * 17.0 + seed) * jaggedness * (1.0 - t);
            double upOff = Math.sin(t * 9.0 + seed) * jaggedness * 0.5;
            return start.m_82549_(direction.m_82490_(length * t))
                    .m_82549_(right.m_82490_(sideOff))
                    .m_82549_(new Vec3(0, upOff, 0));
        }, 14);

        if (depth >= maxForkDepth)
            return;

        // Forks start from the straight end point start + direction·length, not from the wobbled
        // path.
        Vec3 forkPoint = start.m_82549_(direction.m_82490_(length));
        int forkCount = 2;
        for (int i = 0; i < forkCount; i++) {
            // One fork is pushed to each side along right by 0.55 to 0.95 and gets vertical jitter
            // of ±0.35 before normalizing.
            double side = i == 0 ? -1 : 1;
            Vec3 forkDir = direction
                    .m_82549_(right.m_82490_(side * (0.55 + level.f_46441_.m_188500_() * 0.4)))
                    .m_82549_(new Vec3(0, (level.f_46441_.m_188500_() - 0.5) * 0.7, 0)).m_82541_();
            // Each generation shrinks length by 0.55 and jaggedness by 0.75. With radius 8,
            // lengths run 8, 4.4, 2.42, 1.331 over depths 0 to 3.
            lightningBranch(level, forkPoint, forkDir, length * 0.55, depth + 1, maxForkDepth, jaggedness * 0.75,
                    particle);
        }
    }
}
