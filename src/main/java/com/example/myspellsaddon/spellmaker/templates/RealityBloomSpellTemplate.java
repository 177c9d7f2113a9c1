/*
 * Draws a flower of particle petals around a point 1.2 blocks above the caster, adds a spark cloud
 * there, then damages everything within aoeRadius of that point in one call. Each petal is a
 * parametric path that BranchingParticleUtil.drawPath samples; radius and twist shape only the
 * drawing, while aoeRadius and damage alone decide the hit.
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

public class RealityBloomSpellTemplate implements SpellMakerTemplate {
    /* Upper cap for the petal count. */
    private static final int MAX_PETALS = 48;

    @Override public String id() { return "reality_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Reality Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:firework", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("radius", 7.0F, "Radius"), ParamDef.intParam("petals", 14, "Petals"), ParamDef.floatParam("twist", 4.0F, "Twist"), ParamDef.floatParam("damage", 13.0F, "Damage"), ParamDef.floatParam("aoeRadius", 7.0F, "AoE Radius")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, 1.2, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:firework"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double radius = values.getFloat("radius", 7.0F);
        // Petals are clamped to 3..48; radius and twist are used unclamped.
        int petals = Math.min(MAX_PETALS, Math.max(3, values.getInt("petals", 14)));
        double twist = values.getFloat("twist", 4.0F);

        for (int petal = 0; petal < petals; petal++) {
            // Petals start evenly spaced, about 25.7 degrees apart for 14 petals.
            final double petalAngle = (Math.PI * 2.0 * petal / petals);
            BranchingParticleUtil.drawPath(level, particle, t -> {
                // As t goes from 0 to 1, the angle makes one full extra turn plus a bulge of up to
                // twist radians at t = 0.5. The distance rises from 0 to radius at the midpoint
                // and falls back, so each petal begins and ends at the center.
                double angle = petalAngle + t * Math.PI * 2 + twist * Math.sin(t * Math.PI);
                double localRadius = radius * Math.sin(t * Math.PI);
                // Height swings by up to half the radius, with twist setting how many waves and
                // the petal angle shifting each petal's wave.
                double y = Math.sin(t * Math.PI * twist + petalAngle) * radius * 0.5;
                return center.m_82520_(Math.cos(angle) * localRadius, y, Math.sin(angle) * localRadius);
            }, 30);
        }
        // The spark cloud spreads over 35% of the radius, 2.45 blocks at the default radius of 7.
        BranchingParticleUtil.drawSparkCloud(level, particle, center, radius * 0.35, 180, level.f_46441_);
        BranchingParticleUtil.damageArea(level, caster, center, values.getFloat("aoeRadius", 7.0F), values.getFloat("damage", 13.0F), school);
    }
}
