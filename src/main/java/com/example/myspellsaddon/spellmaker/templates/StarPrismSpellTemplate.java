/*
 * Builds two flat stars above the aimed ground point, the upper one spinning opposite to the
 * lower, and joins them with beams. Each tick draws both outlines and the beams. On check ticks it
 * damages entities within beam thickness of any beam. Beams run from the lower star's outer points
 * to the upper star's outer points. Which upper point each beam reaches moves up one step every
 * shift interval. The base position and the hit-time map are fixed at cast and carried through
 * each rescheduled tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Star Prism — two flat stars, one on the ground and one floating above it, spin in opposite
 * directions. Beams join each point of the lower star to a point of the upper one; which point
 * each beam reaches shifts round over time. The stars are only drawn; the beams damage what they
 * cross, once per cooldown.
 */
public class StarPrismSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "star_prism"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Star Prism"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("starParticle", "minecraft:end_rod", "Star Outline Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Link Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.intParam("starPoints", 5, "Points Per Star"),
                ParamDef.floatParam("starRadius", 4f, "Star Radius"),
                ParamDef.floatParam("prismHeight", 4f, "Height Between the Stars"),
                ParamDef.floatParam("spinSpeed", 3f, "Star Spin Speed (deg/tick)"),
                ParamDef.intParam("shiftIntervalTicks", 20, "Ticks Between Beam Shifts"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.floatParam("beamThickness", 0.45f, "Beam Collision Thickness"),
                ParamDef.floatParam("beamDamage", 4f, "Damage Per Beam Contact"),
                ParamDef.intParam("damageIntervalTicks", 3, "Contact Check Interval (ticks)"),
                ParamDef.intParam("hitCooldownTicks", 15, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The base is fixed at cast time, a little off the chosen ground point. Both stars and the
        // damage search are placed from it.
        Vec3 base = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, 0.1, 0);
        tick(level, caster, p, base, 0, Math.max(1, p.getInt("durationTicks", 160)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 base,
                      int elapsed, int duration, Map<UUID, Integer> hitTimes) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        // Points are clamped to 3 through 12. Each star array therefore has 2 × points entries,
        // between 6 and 24.
        int points = Math.max(3, Math.min(12, p.getInt("starPoints", 5)));
        double radius = Math.max(0.5f, p.getFloat("starRadius", 4f));
        double height = Math.max(0.5f, p.getFloat("prismHeight", 4f));
        // The upper star gets -spin, so at 3 deg/tick the two stars are 60 degrees apart after 10
        // ticks.
        double spin = Math.toRadians(elapsed * p.getFloat("spinSpeed", 3f));
        Vec3[] lower = star(base, radius, points, spin);
        Vec3[] upper = star(base.m_82520_(0, height, 0), radius, points, -spin);

        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("starParticle", "minecraft:end_rod"));
        WireframeSpellUtil.drawRing(level, starParticle, lower, 3, false);
        WireframeSpellUtil.drawRing(level, starParticle, upper, 3, false);

        // Beams run from each outer point (even indices) of the lower star to an outer point of
        // the upper star, offset by a shift that steps forward every interval.
        int shift = elapsed / Math.max(1, p.getInt("shiftIntervalTicks", 20));
        // There is one beam per star point; each entry holds a start point and an end point.
        Vec3[][] beams = new Vec3[points][];
        for (int i = 0; i < points; i++) {
            // Index 2 × i always lands on an even (outer) slot, and the modulo keeps it below 2 ×
            // points. For example, with 5 points, elapsed 45 and interval 20, shift is 2, so beam
            // 4 joins lower[8] to upper[2 × (6 % 5)] = upper[2].
            beams[i] = new Vec3[]{lower[2 * i], upper[2 * ((i + shift) % points)]};
        }
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("beamParticle", "minecraft:electric_spark"));
        if (beamParticle != null) {
            // Each beam is drawn with 8 particles whatever its length. Beams are skipped entirely
            // when the particle does not resolve, but their damage still applies.
            for (Vec3[] b : beams) SpellMakerUtil.spawnParticleLine(level, beamParticle, b[0], b[1], 8);
        }

        // With the default of 3, contact is checked on ticks 0, 3, 6 and so on. Beams move every
        // tick, so fast stars can pass an entity between checks.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 3)) == 0) {
            double thickness = Math.max(0.05f, p.getFloat("beamThickness", 0.45f));
            // The search is centred halfway between the stars.
            Vec3 mid = base.m_82520_(0, height / 2, 0);
            List<LivingEntity> touching = new ArrayList<>();
            // Every beam endpoint lies within √(r² + (h/2)²) of mid, so this radius covers them.
            // With radius 4 and height 4 it comes to about 6.66.
            for (LivingEntity e : WireframeSpellUtil.near(level, caster, mid, Math.sqrt(radius * radius + height * height) + 1.0)) {
                Vec3 body = WireframeSpellUtil.middle(e);
                for (Vec3[] b : beams) {
                    // The break makes an entity crossing several beams count once per check.
                    if (WireframeSpellUtil.distanceToSegment(body, b[0], b[1]) <= thickness) {
                        touching.add(e);
                        break;
                    }
                }
            }
            // hitAll applies the damage and skips entities still inside the cooldown recorded in
            // hitTimes.
            WireframeSpellUtil.hitAll(level, caster, p, touching, hitTimes, elapsed,
                    Math.max(0, p.getInt("hitCooldownTicks", 15)), p.getFloat("beamDamage", 4f),
                    p.getString("school", "irons_spellbooks:lightning"));
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, base, elapsed + 1, duration, hitTimes), 1);
    }

    /** A flat star's outline: outer points at even indices, inner notches (40% radius) at odd ones. */
    private static Vec3[] star(Vec3 center, double radius, int points, double phase) {
        // The outline alternates outer and inner points, so there are twice as many entries as
        // star points.
        Vec3[] out = new Vec3[points * 2];
        for (int i = 0; i < points * 2; i++) {
            // The points step by π / points. With 5 points that is 36 degrees, so outer points sit
            // at phase + 0°, 72°, 144° and so on, with inner notches halfway between.
            double a = phase + Math.PI * i / points;
            double r = i % 2 == 0 ? radius : radius * 0.4;
            // Only the first and third offsets vary and the middle one stays 0, so every point of
            // one star is at the same height as its centre.
            out[i] = center.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
        }
        return out;
    }
}
