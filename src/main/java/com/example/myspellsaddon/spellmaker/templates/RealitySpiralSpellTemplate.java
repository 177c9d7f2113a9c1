/*
 * Sweeps damaging particle lines along several spiral strands that widen outward from a point one
 * block above the caster. params() declares the tunable values. cast() reads them back with the
 * same defaults, clamps the strand count and walks each strand in 80 short segments. Each segment
 * goes to ParticleGeometryUtil.damageLine, which both draws and hits along it.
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

public class RealitySpiralSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on strands; cast applies the same limit of 24 when clamping.
     */
    private static final int MAX_STRANDS = 24;

    public String id() {
        return "reality_spiral";
    }

    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    public String displayName() {
        return "Reality Spiral";
    }

    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:reverse_portal", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("radius", 7.0F, "Radius"),
            ParamDef.floatParam("height", 5.0F, "Height"),
            ParamDef.floatParam("turns", 5.0F, "Turns"),
            ParamDef.intParam("strands", 4, "Strands"),
            ParamDef.floatParam("damage", 7.0F, "Damage"),
            ParamDef.floatParam("collisionRadius", 0.3F, "Strand Collision Thickness")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When tryBoundSpellOverride returns true the bound spell has taken over, and no spiral is
        // drawn.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = caster.m_20182_().m_82520_(0.0, 1.0, 0.0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:reverse_portal"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double radius = (double)values.getFloat("radius", 7.0F);
        double height = (double)values.getFloat("height", 5.0F);
        double turns = (double)values.getFloat("turns", 5.0F);
        // Keeps strands in 1..24, so a value of 0 becomes 1 and 30 becomes 24; the lower bound
        // also keeps the division in the offset below from being by zero.
        int strands = Math.min(24, Math.max(1, values.getInt("strands", 4)));
        float damage = values.getFloat("damage", 7.0F);
        float thick = values.getFloat("collisionRadius", 0.3F);
        for(int s = 0; s < strands; ++s) {
            // Spaces strands evenly around the circle, e.g. 4 strands start at 0, π/2, π and 3π/2
            // radians.
            double offset = s * Math.PI * 2.0 / strands;
            // The first segment of every strand starts at the centre; after that each segment
            // starts where the previous one ended.
            Vec3 prev = center;
            for(int k = 1; k <= 80; ++k) {
                double t = (double)k / 80.0;
                // Angle grows linearly to turns full revolutions at the tip; with turns 5, the
                // point at t = 0.5 sits 5π past the strand's offset.
                double angle = offset + t * Math.PI * 2.0 * turns;
                // Radius grows linearly from zero to the full radius, e.g. 3.5 blocks halfway
                // along a 7-block spiral.
                double r = radius * t;
                // Height bobs as sin(4πt + offset) * height, giving two full up-and-down waves per
                // strand within ±height, regardless of turns.
                Vec3 point = center.m_82520_(
                    Math.cos(angle) * r,
                    Math.sin(t * Math.PI * 4.0 + offset) * height,
                    Math.sin(angle) * r);
                ParticleGeometryUtil.damageLine(level, caster, prev, point, damage, school, particle, thick);
                prev = point;
            }
        }
    }
}
