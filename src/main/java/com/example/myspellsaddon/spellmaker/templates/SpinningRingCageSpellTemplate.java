/*
 * Draws three equal rings around one fixed centre. Each ring's normal turns about a different axis
 * at its own rate. On check ticks, every nearby entity within blade thickness of any ring is
 * collected once and sliced. cast fixes the centre and creates the hit-time map. tick keeps
 * rescheduling itself one tick ahead and passes that same map along, so the per-entity cooldown
 * spans the whole duration. All settings are read again from p on every tick.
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
 * Spinning Ring Cage — three rings of one radius share a centre at the aimed spot, each swinging
 * around its own axis like the gimbals of a gyroscope, so together they sweep the whole sphere.
 * Anything a ring passes through is sliced, once per cooldown.
 */
public class SpinningRingCageSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "spinning_ring_cage"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Spinning Ring Cage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("ringParticle", "minecraft:enchanted_hit", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("radius", 3.5f, "Ring Radius"),
                ParamDef.intParam("ringPoints", 28, "Segments Per Ring"),
                ParamDef.floatParam("spinSpeed", 7f, "Swing Speed (deg/tick)"),
                ParamDef.intParam("durationTicks", 140, "Duration (ticks)"),
                ParamDef.floatParam("bladeThickness", 0.5f, "Ring Collision Thickness"),
                ParamDef.floatParam("sliceDamage", 4f, "Damage Per Slice"),
                ParamDef.intParam("damageIntervalTicks", 2, "Contact Check Interval (ticks)"),
                ParamDef.intParam("hitCooldownTicks", 12, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float radius = Math.max(0.5f, p.getFloat("radius", 3.5f));
        // The centre is lifted by 0.6 of the radius clamped at cast time. tick re-reads the radius
        // later, but this height stays as it was when cast.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, radius * 0.6, 0);
        // A new map per cast maps entity UUIDs to hit ticks, so separate casts never share
        // cooldowns.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 140)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      int elapsed, int duration, Map<UUID, Integer> hitTimes) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        double radius = Math.max(0.5f, p.getFloat("radius", 3.5f));
        // One angle drives all three rings. At 7 deg/tick, tick 10 gives 70 degrees for the first
        // ring, and the second ring turns 1.3 times as fast.
        double a = Math.toRadians(elapsed * p.getFloat("spinSpeed", 7f));
        // At least 6 points per ring, so a ring never collapses into a few dots.
        int points = Math.max(6, p.getInt("ringPoints", 28));
        // Each ring's normal is swung about a different fixed axis (X, Z, then Y) at its own
        // rate, the way nested gimbals turn; the offsets keep them from starting stacked.
        Vec3[] normals = {
                WireframeSpellUtil.rotate(new Vec3(0, 1, 0), 0, a, 0),
                WireframeSpellUtil.rotate(new Vec3(1, 0, 0), 0, 0, a * 1.3 + 0.6),
                WireframeSpellUtil.rotate(new Vec3(0, 0, 1), a * 0.8 + 1.2, 0, 0)};
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("ringParticle", "minecraft:enchanted_hit"));
        for (Vec3 n : normals) {
            // The second axis passed to circle is built from n and u. Together they define the
            // ring's plane, which is the same plane distanceToCircle measures against with n.
            Vec3 u = WireframeSpellUtil.perpendicular(n);
            WireframeSpellUtil.drawRing(level, particle,
                    WireframeSpellUtil.circle(center, u, n.m_82537_(u).m_82541_(), radius, points, 0), 2, false);
        }

        // Contact is checked only on ticks that are multiples of the interval. With 2, those are
        // ticks 0, 2, 4 and so on; rings are still drawn on every tick.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 2)) == 0) {
            double thickness = Math.max(0.05f, p.getFloat("bladeThickness", 0.5f));
            List<LivingEntity> touching = new ArrayList<>();
            // The search radius is a coarse pre-filter before the exact ring test. With the
            // defaults it is 3.5 + 0.5 + 1.0 = 5.0.
            for (LivingEntity e : WireframeSpellUtil.near(level, caster, center, radius + thickness + 1.0)) {
                Vec3 mid = WireframeSpellUtil.middle(e);
                for (Vec3 n : normals) {
                    // The break adds an entity once even when it touches two or three rings, so it
                    // is sliced at most once per check.
                    if (WireframeSpellUtil.distanceToCircle(mid, center, n, radius) <= thickness) {
                        touching.add(e);
                        break;
                    }
                }
            }
            // Cooldown is clamped to 0 or more. elapsed serves as the clock that hitAll compares
            // against hitTimes.
            WireframeSpellUtil.hitAll(level, caster, p, touching, hitTimes, elapsed,
                    Math.max(0, p.getInt("hitCooldownTicks", 12)), p.getFloat("sliceDamage", 4f),
                    p.getString("school", "irons_spellbooks:evocation"));
        }
        // The same hitTimes map travels to every later tick, which keeps the cooldown working
        // across ticks.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, duration, hitTimes), 1);
    }
}
