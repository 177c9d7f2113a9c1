/*
 * Resolves the whole slash in one call. cast takes a horizontal forward direction from the look
 * vector and places an arc centre ahead of the caster. It then samples segments+1 points along a
 * vertical arc and sweeps each consecutive pair as a collision segment. Entities found along the
 * segments are damaged and lifted once each, using a set local to this call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rising Slash: an instant vertical blade arc in front of the caster. The arc
 * is centred on a point "distance" ahead along the horizontal look direction,
 * has radius "reach", and spans "arcDegrees" split evenly below and above the
 * horizontal. Each target is hit at most once per slash, even if several
 * segments overlap it, and is launched upward by "launchStrength".
 */
public class RisingSlashSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on arc segments, which limits the particle lines and collision sweeps per cast.
     */
    private static final int MAX_SEGMENTS = 48;

    @Override
    public String id() {
        return "rising_slash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Rising Slash";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("reach", 3.5f, "Slash Reach"),
                ParamDef.floatParam("arcDegrees", 120f, "Vertical Sweep Arc (degrees)"),
                ParamDef.floatParam("distance", 1.5f, "Distance in Front of Caster"),
                ParamDef.intParam("segments", 16, "Blade Edge Segments (smoothness)"),
                ParamDef.floatParam("slashThickness", 0.4f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 11f, "Damage"),
                ParamDef.floatParam("launchStrength", 1.1f, "Upward Launch Applied to Hits"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues vals) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, vals)) return;

        float reach = vals.getFloat("reach", 3.5f);
        float arcDegrees = vals.getFloat("arcDegrees", 120f);
        float distance = vals.getFloat("distance", 1.5f);
        // Clamped to 2..48, and segments+1 sample points make that many segments.
        int segments = Math.min(MAX_SEGMENTS, Math.max(2, vals.getInt("segments", 16)));
        float thickness = vals.getFloat("slashThickness", 0.4f);
        float damage = vals.getFloat("damage", 11f);
        float launchStrength = vals.getFloat("launchStrength", 1.1f);
        String school = vals.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(vals.getResourceLocation("particle", "minecraft:sweep_attack"));

        Vec3 look = caster.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal part, so a fixed direction is
        // used instead of normalising a near-zero vector.
        Vec3 forward = horizontal.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : horizontal.m_82541_();
        Vec3 upward = new Vec3(0, 1, 0);

        // The arc centre is distance ahead on the horizontal, raised by 0.2 of the caster's
        // m_20206_ value.
        Vec3 origin = caster.m_20182_().m_82549_(forward.m_82490_(distance)).m_82520_(0, caster.m_20206_() * 0.2, 0);
        // 120 degrees gives a half-arc of about 1.047 radians, so the blade spans from 60 degrees
        // below the horizontal to 60 above it.
        double halfArcRadians = Math.toRadians(arcDegrees) / 2.0;

        Set<LivingEntity> alreadyHit = new HashSet<>();
        Vec3 previous = null;
        for (int i = 0; i <= segments; i++) {
            // t steps evenly from minus to plus the half-arc; with 16 segments over 120 degrees
            // each step is 7.5 degrees.
            double t = -halfArcRadians + (2.0 * halfArcRadians) * i / segments;
            // A point on a circle of radius reach in the vertical plane through forward: cos t
            // along forward and sin t straight up.
            Vec3 direction = forward.m_82490_(Math.cos(t)).m_82549_(upward.m_82490_(Math.sin(t))).m_82490_(reach);
            Vec3 segment = origin.m_82549_(direction);

            // The first point only seeds previous, so collision and particles start from the
            // second point.
            if (previous != null) {
                if (particle != null) {
                    SpellMakerUtil.spawnParticleLine(level, particle, previous, segment, 4);
                }
                for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, previous, segment, caster, thickness)) {
                    // Set.add returns false for an entity already struck by an earlier segment, so
                    // overlapping segments never hit it twice.
                    if (alreadyHit.add(hit)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, vals);
                        // A launchStrength of zero skips both the velocity change and setting
                        // f_19864_.
                        if (launchStrength != 0) {
                            hit.m_20256_(hit.m_20184_().m_82520_(0, launchStrength, 0));
                            hit.f_19864_ = true;
                        }
                    }
                }
            }
            previous = segment;
        }
    }
}
