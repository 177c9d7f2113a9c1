/*
 * Casting fixes a centre one ring radius above the aimed ground point and starts a tick that
 * reschedules itself until the duration ends. Each tick draws three dashed rings through
 * WireframeSpellUtil.circle, one in the plane of each AXES pair. A ring's phase is elapsed times
 * that ring's speed. Every damage interval, entities whose body middle lies within the ring
 * thickness of any circle (tested against the NORMALS entries, using the same centre and radius)
 * are passed to hitAll. One map of per-entity last-hit ticks is created in cast and carried
 * through every call, so one cooldown covers all three rings.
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
 * Trisect Gyroscope — three rings locked into the XY, YZ and XZ planes around one centre. The
 * planes never move; each ring turns within its own plane, about its own perpendicular axis, at its
 * own speed, drawn dashed so the turning shows. Anything touching a ring takes damage, once per
 * cooldown.
 */
public class TrisectGyroscopeSpellTemplate implements SpellMakerTemplate {

    /** Plane normals: XY ring about Z, YZ ring about X, XZ ring about Y. */
    private static final Vec3[] NORMALS = {new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0)};
    /** In-plane axes of each ring, matching {@link #NORMALS}. */
    private static final Vec3[][] AXES = {
            {new Vec3(1, 0, 0), new Vec3(0, 1, 0)},
            {new Vec3(0, 1, 0), new Vec3(0, 0, 1)},
            {new Vec3(0, 0, 1), new Vec3(1, 0, 0)}};

    @Override public String id() { return "trisect_gyroscope"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Trisect Gyroscope"; }

    @Override
    public List<ParamDef> params() {
        // Speeds are in degrees per tick, and a negative speed turns that ring the other way. The
        // whole ParamValues, including the appended groups, is later handed on to hitAll.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("xyParticle", "minecraft:flame", "XY Ring Particle"),
                ParamDef.particleParam("yzParticle", "minecraft:soul_fire_flame", "YZ Ring Particle"),
                ParamDef.particleParam("xzParticle", "minecraft:end_rod", "XZ Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.floatParam("radius", 3f, "Ring Radius"),
                ParamDef.intParam("ringPoints", 24, "Segments Per Ring"),
                ParamDef.floatParam("xySpeed", 9f, "XY Ring Speed (deg/tick)"),
                ParamDef.floatParam("yzSpeed", -6f, "YZ Ring Speed (deg/tick)"),
                ParamDef.floatParam("xzSpeed", 14f, "XZ Ring Speed (deg/tick)"),
                ParamDef.intParam("durationTicks", 140, "Duration (ticks)"),
                ParamDef.floatParam("ringThickness", 0.5f, "Ring Collision Thickness"),
                ParamDef.floatParam("touchDamage", 3.5f, "Damage Per Contact"),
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
        // The centre is raised by the clamped radius, so the lowest points of the two vertical
        // rings sit at the ground point. For example, a radius of 3 puts the centre 3 blocks up.
        float radius = Math.max(0.5f, p.getFloat("radius", 3f));
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, radius, 0);
        // The duration floors at 1. This HashMap is the only cooldown record for the whole cast.
        tick(level, caster, p, center, 0, Math.max(1, p.getInt("durationTicks", 140)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      int elapsed, int duration, Map<UUID, Integer> hitTimes) {
        // The end check runs before drawing, so the ending tick draws nothing. Nothing is spawned,
        // so nothing needs removing.
        if (!caster.m_6084_() || elapsed >= duration) return;
        double radius = Math.max(0.5f, p.getFloat("radius", 3f));
        // Each ring has at least 6 points. Dashed drawing keeps every other segment, so 24 points
        // give 12 dashes.
        int points = Math.max(6, p.getInt("ringPoints", 24));
        String[] particleKeys = {"xyParticle", "yzParticle", "xzParticle"};
        String[] particleDefaults = {"minecraft:flame", "minecraft:soul_fire_flame", "minecraft:end_rod"};
        float[] speeds = {p.getFloat("xySpeed", 9f), p.getFloat("yzSpeed", -6f), p.getFloat("xzSpeed", 14f)};
        for (int i = 0; i < 3; i++) {
            // The phase grows linearly with elapsed. At 9 degrees per tick the XY ring turns once
            // every 40 ticks, and at 14 the XZ ring turns about every 25.7 ticks.
            double phase = Math.toRadians(elapsed * speeds[i]);
            ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation(particleKeys[i], particleDefaults[i]));
            // If the particle resolves to null, drawRing skips that ring only.
            WireframeSpellUtil.drawRing(level, particle,
                    WireframeSpellUtil.circle(center, AXES[i][0], AXES[i][1], radius, points, phase), 2, true);
        }

        // The interval floors at 1. With the default of 2, contact is tested on even ticks only,
        // while cooldowns are still measured in elapsed ticks.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 2)) == 0) {
            double thickness = Math.max(0.05f, p.getFloat("ringThickness", 0.5f));
            List<LivingEntity> touching = new ArrayList<>();
            // The search radius is the ring radius plus the thickness plus one block of margin.
            // For example, radius 3 and thickness 0.5 search 4.5 around the centre, enough for any
            // middle within thickness of a ring.
            for (LivingEntity e : WireframeSpellUtil.near(level, caster, center, radius + thickness + 1.0)) {
                Vec3 mid = WireframeSpellUtil.middle(e);
                for (Vec3 n : NORMALS) {
                    // distanceToCircle combines the height off the ring's plane with the radial
                    // offset. The break adds an entity only once, even when it is near two rings.
                    if (WireframeSpellUtil.distanceToCircle(mid, center, n, radius) <= thickness) {
                        touching.add(e);
                        break;
                    }
                }
            }
            // All rings share one map, so an entity touching several rings is damaged once per
            // cooldown. With 12 ticks, it is hit at most once every 12 ticks. A cooldown of 0 lets
            // every check hit.
            WireframeSpellUtil.hitAll(level, caster, p, touching, hitTimes, elapsed,
                    Math.max(0, p.getInt("hitCooldownTicks", 12)), p.getFloat("touchDamage", 3.5f),
                    p.getString("school", "irons_spellbooks:evocation"));
        }
        // The same map instance is carried forward, so recorded hit ticks survive from one tick to
        // the next.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, elapsed + 1, duration, hitTimes), 1);
    }
}
