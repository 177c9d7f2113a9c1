/*
 * Deals damage along a set of closed, wavy ribbons drawn around the caster's mid-height. cast
 * reads and clamps the parameters, then for each ribbon walks MAX_LOOPS points of a parametric
 * curve and calls ParticleGeometryUtil.damageLine on each segment between consecutive points. The
 * ribbons are offset by equal phase steps, so they are spread evenly around the circle. Twist sets
 * how many vertical waves each ribbon makes per turn.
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

public class MobiusBloomSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the ribbon count and also sets the fixed number of segments per ribbon.
     */
    private static final int MAX_LOOPS = 48;

    @Override
    public String id() {
        return "mobius_bloom";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Mobius Bloom";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:firework", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 4.0f, "Radius"),
                ParamDef.intParam("loops", 4, "Ribbon Count"),
                ParamDef.floatParam("twist", 3.0f, "Twist"),
                ParamDef.floatParam("thickness", 1.2f, "Ribbon Thickness"),
                ParamDef.floatParam("damage", 7.0f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Ribbon Collision Thickness")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The center is raised by half of caster.m_20206_() above m_20182_, and every ribbon point
        // is offset from it.
        Vec3 center = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:firework"));
        String school = params.getString("school", "irons_spellbooks:evocation");
        double radius = params.getFloat("radius", 4.0f);
        // The ribbon count is clamped to 1..48; for example 0 becomes 1 and 100 becomes 48.
        int loops = Math.min(MAX_LOOPS, Math.max(1, params.getInt("loops", 4)));
        double twist = params.getFloat("twist", 3.0f);
        double thickness = params.getFloat("thickness", 1.2f);
        float damage = params.getFloat("damage", 7.0f);
        float collisionRadius = params.getFloat("collisionRadius", 0.3f);

        // The segment count is fixed, so damageLine runs loops × 48 times per cast, which is 192
        // with the defaults and at most 2304.
        int steps = MAX_LOOPS;
        for (int loop = 0; loop < loops; loop++) {
            // Equal phase offsets spread the ribbons evenly; with 4 loops they are 0, π/2, π and
            // 3π/2.
            double phase = (Math.PI * 2.0 * loop) / loops;
            // Starting each ribbon at the center makes its first segment a spoke from the center
            // out to the curve.
            Vec3 previous = center;
            for (int i = 1; i <= steps; i++) {
                // t runs from phase + 2π/48 up to phase + 2π, so the last point lands at the
                // ribbon's starting angle and closes the loop.
                double t = (i / (double) steps) * Math.PI * 2.0 + phase;
                // The horizontal radius swings by ±thickness twice per turn; with the defaults it
                // varies between 2.8 and 5.2.
                double localRadius = radius + Math.sin(t * 2.0) * thickness;
                Vec3 next = center.m_82520_(
                        Math.cos(t) * localRadius,
                        Math.sin(t * twist) * radius * 0.55,
                        Math.sin(t) * localRadius);
                ParticleGeometryUtil.damageLine(level, caster, previous, next,
                        damage, school, particle, collisionRadius);
                // The current point becomes the start of the next segment, so the segments join
                // into one continuous path.
                previous = next;
            }
        }
    }
}
