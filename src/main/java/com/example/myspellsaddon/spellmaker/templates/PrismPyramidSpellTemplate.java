/*
 * Casts a static pyramid of particle beams running from a ring around the caster's cast-time
 * position up to a single apex, damaging living entities inside it on an interval and optionally
 * imploding at the apex when it expires. cast builds the ring and apex once and starts tick, which
 * reschedules itself every game tick with the same geometry. tick draws every beam, calls
 * applyZoneDamage on each interiorTickInterval-th tick, and hands off to collapse when the
 * duration runs out. closestDistanceToSegment serves the beam-contact test. The loop ends early,
 * without a collapse, once the caster check fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PrismPyramidSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "prism_pyramid"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Prism Pyramid"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:blaze_rod", "Visual"),
                ParamDef.particleParam("beamParticle", "minecraft:flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("beamCount", 14, "Number of Beams (ring density)"),
                ParamDef.floatParam("baseRadius", 5.0f, "Base Ring Radius"),
                ParamDef.floatParam("apexHeight", 10.0f, "Apex Height Above Base"),
                ParamDef.intParam("pyramidDurationTicks", 100, "How Long Pyramid Persists (ticks)"),
                ParamDef.floatParam("beamTouchDamage", 5.0f, "Instant Damage on Beam Contact"),
                ParamDef.floatParam("interiorTickDamage", 1.5f, "Damage for Standing Inside Pyramid"),
                ParamDef.intParam("interiorTickInterval", 10, "Interior Damage Tick Rate"),
                ParamDef.floatParam("beamHitboxThickness", 0.3f, "Beam Collision Thickness"),
                ParamDef.boolParam("collapseOnExpire", true, "Pyramid Implodes to Apex on Expiry"),
                ParamDef.floatParam("collapseDamage", 8.0f, "Damage on Final Implosion"),
                ParamDef.floatParam("collapseRadius", 4.0f, "Implosion AoE Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // At least 3 beams are needed to form a ring. baseRadius is used unclamped.
        int beamCount = Math.max(3, p.getInt("beamCount", 14));
        float baseRadius = p.getFloat("baseRadius", 5.0f);
        // The 0.5 floor keeps the later division by apexHeight away from zero.
        float apexHeight = Math.max(0.5f, p.getFloat("apexHeight", 10.0f));
        int durationTicks = Math.max(1, p.getInt("pyramidDurationTicks", 100));

        // The position is captured once, so the pyramid stays where it was cast even if the caster
        // moves.
        Vec3 center = caster.m_20182_();
        Vec3 apex = center.m_82520_(0, apexHeight, 0);

        // Build the ring of base-edge points once, at cast time — the pyramid is static geometry,
        // only the damage tick re-checks which entities are inside/touching the zone.
        List<Vec3> base = new ArrayList<>(beamCount);
        for (int i = 0; i < beamCount; i++) {
            // With 14 beams the points are 2π/14 ≈ 0.449 rad (about 25.7°) apart, the first one on
            // the +x side of the centre.
            double angle = (Math.PI * 2 / beamCount) * i;
            base.add(new Vec3(center.f_82479_ + Math.cos(angle) * baseRadius, center.f_82480_, center.f_82481_ + Math.sin(angle) * baseRadius));
        }

        // Ticking starts at tick 0, and the same base list and apex are reused on every later
        // call.
        tick(level, caster, p, base, center, apex, baseRadius, apexHeight, durationTicks, 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p,
                      List<Vec3> base, Vec3 center, Vec3 apex,
                      float baseRadius, float apexHeight, int durationTicks, int tick) {
        // This check comes before the expiry test, so a failing caster check also skips the
        // implosion.
        if (!caster.m_6084_()) return;
        // With the default 100 ticks, beams are drawn on ticks 0 to 99 and the collapse runs on
        // the call for tick 100.
        if (tick >= durationTicks) {
            if (p.getBoolean("collapseOnExpire", true)) collapse(level, caster, p, apex);
            return;
        }

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("beamParticle", "minecraft:flame"));
        if (beamParticle != null) {
            for (Vec3 b : base) {
                // Each beam is redrawn every tick with 10 particle points.
                SpellMakerUtil.spawnParticleLine(level, beamParticle, b, apex, 10);
            }
        }

        // Beam-contact and interior damage are applied together on the same interval.
        if (tick % Math.max(1, p.getInt("interiorTickInterval", 10)) == 0) {
            applyZoneDamage(level, caster, p, base, center, apex, baseRadius, apexHeight);
        }

        DelayedTaskScheduler.schedule(() ->
                PrismPyramidSpellTemplate.this.tick(level, caster, p, base, center, apex,
                        baseRadius, apexHeight, durationTicks, tick + 1), 1);
    }

    private void applyZoneDamage(ServerLevel level, LivingEntity caster, ParamValues p,
                                 List<Vec3> base, Vec3 center, Vec3 apex,
                                 float baseRadius, float apexHeight) {
        float touchDamage = p.getFloat("beamTouchDamage", 5.0f);
        float interiorDamage = p.getFloat("interiorTickDamage", 1.5f);
        float beamHitboxRadius = p.getFloat("beamHitboxThickness", 0.3f);
        String school = p.getString("school", "irons_spellbooks:fire");

        // The square search box covers the base disc from base height up to the apex. Its x and z
        // limits are exactly baseRadius.
        AABB searchBox = new AABB(center.f_82479_ - baseRadius, center.f_82480_, center.f_82481_ - baseRadius,
                center.f_82479_ + baseRadius, apex.f_82480_, center.f_82481_ + baseRadius);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, searchBox,
                e -> e != caster && e.m_6084_())) {
            Vec3 pos = target.m_20182_();

            // Interior test: height fraction (0 at base, 1 at apex) decides how wide the pyramid
            // is at that height, then a horizontal distance check against that width.
            double heightFraction = (pos.f_82480_ - center.f_82480_) / apexHeight;
            // Entities below the base or above the apex are skipped.
            if (heightFraction < 0 || heightFraction > 1) continue;
            // The shape narrows linearly with height. Its cross-section is a circle, because the
            // test uses radial distance. Example: baseRadius 5, apexHeight 10, target 4 above the
            // base gives fraction 0.4 and width 3, which passes within 3.5 horizontally.
            double maxWidthAtThisHeight = baseRadius * (1.0 - heightFraction);
            double horizontalDist = Math.sqrt(Math.pow(pos.f_82479_ - center.f_82479_, 2) + Math.pow(pos.f_82481_ - center.f_82481_, 2));
            // The 0.5 margin is partly cut off by the square search box, which already stops at
            // baseRadius along the x and z axes.
            boolean insideInterior = horizontalDist <= maxWidthAtThisHeight + 0.5;
            // Entities outside the interior take no damage, even if they are near a beam.
            if (!insideInterior) continue;

            // Beam-surface test: closest distance from the target's position to any of the
            // base-to-apex lines, treating the entity as a single point.
            boolean touchingBeam = false;
            for (Vec3 b : base) {
                // Checking stops at the first beam within reach.
                double distToBeam = closestDistanceToSegment(pos, b, apex);
                if (distToBeam <= beamHitboxRadius) {
                    touchingBeam = true;
                    break;
                }
            }

            // Beam contact replaces the interior damage for that round rather than adding to it.
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    touchingBeam ? touchDamage : interiorDamage, school, p);
        }
    }

    private void collapse(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 apex) {
        float damage = p.getFloat("collapseDamage", 8.0f);
        float radius = p.getFloat("collapseRadius", 4.0f);
        String school = p.getString("school", "irons_spellbooks:fire");

        // One particle is sent at the apex, then a 30-particle burst spread by 0.3 × radius on
        // each axis.
        SpellParticles.send(level, ParticleTypes.f_123747_, apex.f_82479_, apex.f_82480_, apex.f_82481_, 1, 0, 0, 0, 0);
        SpellParticles.send(level, ParticleTypes.f_123797_, apex.f_82479_, apex.f_82480_, apex.f_82481_,
                30, radius * 0.3, radius * 0.3, radius * 0.3, 0.2);

        // Every entity within the box around the apex is hit.
        AABB searchBox = new AABB(apex.f_82479_ - radius, apex.f_82480_ - radius, apex.f_82481_ - radius,
                apex.f_82479_ + radius, apex.f_82480_ + radius, apex.f_82481_ + radius);
        // The filter only excludes the caster. Because the area is a cube, its corners reach
        // radius × √3, about 6.9 blocks for the default 4.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, searchBox,
                e -> e != caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
        }
    }

    /** Standard closest-point-on-segment distance. */
    private static double closestDistanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double lengthSq = ab.m_82556_();
        // A segment shorter than 0.001 is treated as the point a, which also avoids dividing by a
        // near-zero length.
        if (lengthSq < 1e-6) return p.m_82554_(a);
        // t is the projection of p onto ab, clamped to the range 0 to 1. Example: a=(0,0,0),
        // b=(0,10,0), p=(1,12,0) gives 12/10, clamped to 1.
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / lengthSq, 0.0, 1.0);
        // The distance is measured to the clamped point, which is b in the example, giving 1.
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
