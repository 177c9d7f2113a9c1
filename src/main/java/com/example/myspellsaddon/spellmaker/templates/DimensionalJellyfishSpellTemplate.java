/*
 * Draws a jellyfish of particle lines hanging from a point three blocks above the caster's
 * position, damaging living things along each tentacle and around the bell centre in one immediate
 * pass. Each tentacle is a chain of 40 segments running outward and downward from the centre;
 * every segment goes through ParticleGeometryUtil.damageLine, which handles both drawing and
 * collision, and a final damagePoint covers the centre.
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

public class DimensionalJellyfishSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on tentacles; each costs 40 damageLine calls, so one cast makes at most 1920.
     */
    private static final int MAX_TENTACLES = 48;

    @Override
    public String id() {
        return "dimensional_jellyfish";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Dimensional Jellyfish";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:glow", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5.0f, "Radius"),
                ParamDef.intParam("tentacles", 12, "Tentacles"),
                ParamDef.floatParam("wave", 2.0f, "Tentacle Wave"),
                ParamDef.floatParam("damage", 6.0f, "Damage"),
                ParamDef.floatParam("collisionRadius", 1.5f, "Bell Core Collision Thickness"),
                ParamDef.floatParam("tentacleCollisionRadius", 0.3f, "Tentacle Line Collision Thickness")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        Vec3 center = caster.m_20182_().m_82520_(0, 3.0, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:glow"));
        String school = v.getString("school", "irons_spellbooks:evocation");
        double radius = v.getFloat("radius", 5.0f);
        // Clamped to 1..48, e.g. 0 becomes 1 and 100 becomes 48.
        int tentacles = Math.min(MAX_TENTACLES, Math.max(1, v.getInt("tentacles", 12)));
        double wave = v.getFloat("wave", 2.0f);
        float damage = v.getFloat("damage", 6.0f);
        // Read from the tentacleCollisionRadius key; the collisionRadius key is read separately
        // for the damagePoint at the end.
        float collisionRadius = v.getFloat("tentacleCollisionRadius", 0.3f);

        for (int tentacleIndex = 0; tentacleIndex < tentacles; tentacleIndex++) {
            // Tentacles start evenly spaced around the circle, e.g. 12 tentacles sit 30 degrees
            // apart.
            double angle = Math.PI * 2 * tentacleIndex / tentacles;
            Vec3 previous = center;
            for (int segment = 1; segment <= 40; segment++) {
                double progress = segment / 40.0;
                // At progress p the tentacle sways sideways by sin(10p) times wave radians,
                // reaches p times radius horizontally, and drops 4p blocks plus a ripple of up to
                // one block; at p=1 it is radius out and 3 to 5 blocks below the centre.
                double theta = angle + Math.sin(progress * 10.0) * wave;
                double ring = radius * progress;
                double y = -progress * 4.0 + Math.sin(progress * 12.0 + angle);
                Vec3 next = center.m_82520_(Math.cos(theta) * ring, y, Math.sin(theta) * ring);
                ParticleGeometryUtil.damageLine(level, caster, previous, next, damage, school, particle, collisionRadius);
                // Each segment starts where the previous one ended, so the tentacle is a
                // continuous polyline beginning at the centre.
                previous = next;
            }
        }
        ParticleGeometryUtil.damagePoint(level, caster, center, v.getFloat("collisionRadius", 1.5f), damage, school);
    }
}
