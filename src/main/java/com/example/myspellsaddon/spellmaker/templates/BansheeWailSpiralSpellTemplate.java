/*
 * Expands a flat ring outward from where the caster stood, draws it with particle lines each tick,
 * and damages and optionally debuffs each living entity that touches a ring segment. cast fixes
 * the centre and starts spiralTick at tick 0 with an empty hit set. Each spiralTick call rebuilds
 * the ring, draws it, runs checkCollision and reschedules itself one tick later. The alreadyHit
 * set passed through every call limits each entity to one hit per cast. The loop stops when the
 * caster dies or the tick passes the duration.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BansheeWailSpiralSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "banshee_wail_spiral"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MYTHIC; }

    @Override
    public String displayName() { return "Banshee Wail Spiral"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sculk_soul", "Wail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                // ---- Spiral ----
                ParamDef.intParam("pointCount", 20, "Points Around the Spiral"),
                ParamDef.floatParam("maxRadius", 9f, "Max Expansion Radius"),
                ParamDef.intParam("expandDurationTicks", 30, "Expansion Duration (ticks)"),
                ParamDef.floatParam("spinSpeed", 12f, "Additional Spin Speed While Expanding (deg/tick)"),
                // ---- Hitbox + Fear/Slow (each entity is hit once per cast) ----
                ParamDef.floatParam("ringHitboxThickness", 0.4f, "Ring Collision Thickness"),
                ParamDef.floatParam("damage", 3.0f, "Damage on Contact"),
                ParamDef.boolParam("applyFearSlow", true, "Apply Fear/Slow Effect on Contact"),
                ParamDef.mobEffectParam("fearSlowEffect", "minecraft:slowness", "Fear/Slow Effect"),
                ParamDef.intParam("fearSlowDurationTicks", 60, "Fear/Slow Debuff Duration on Contact"),
                ParamDef.intParam("fearSlowAmplifier", 0, "Fear/Slow Amplifier"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * Caps the segment count, which bounds both the particle lines drawn and the segment tests per
     * entity each tick.
     */
    private static final int MAX_POINT_COUNT = 120;

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // Captured once, so the ring stays where the cast began even if the caster moves.
        Vec3 center = caster.m_20182_();
        // At least 1 so the progress division in spiralTick never divides by zero.
        int duration = Math.max(1, p.getInt("expandDurationTicks", 30));
        spiralTick(level, caster, p, center, duration, 0, new HashSet<>());
    }

    private void spiralTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                            int duration, int tick, Set<LivingEntity> alreadyHit) {
        // Using tick > duration means duration + 1 calls: tick 0 at radius 0 through the last tick
        // at full radius, 31 calls with defaults.
        if (!caster.m_6084_() || tick > duration) {
            return;
        }

        int points = Math.min(MAX_POINT_COUNT, Math.max(3, p.getInt("pointCount", 20)));
        float progress = tick / (float) duration;
        // With defaults at tick 15 of 30, progress is 0.5 and the radius is 4.5; the clamp keeps
        // the radius at most maxRadius.
        float radius = p.getFloat("maxRadius", 9f) * Mth.m_14036_(progress, 0f, 1f);
        // Spin grows linearly in degrees, for example 15 × 12 = 180 degrees at tick 15.
        float spinAngle = tick * p.getFloat("spinSpeed", 12f);

        // Offsets relative to the centre with y = 0, so the ring lies flat at the centre's height.
        Vec3[] ring = new Vec3[points];
        for (int i = 0; i < points; i++) {
            // Points are spaced evenly by 2π / points and all rotate together by the spin offset.
            double angle = Math.PI * 2.0 * i / points + Math.toRadians(spinAngle);
            ring[i] = new Vec3(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        }

        // If the particle does not resolve, drawing is skipped but collision still runs.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:sculk_soul"));
        if (particle != null) {
            for (int i = 0; i < points; i++) {
                // The modulo closes the loop by joining the last point back to the first.
                SpellMakerUtil.spawnParticleLine(level, particle, center.m_82549_(ring[i]),
                        center.m_82549_(ring[(i + 1) % points]), 3);
            }
        }

        checkCollision(level, caster, p, center, ring, points, radius, alreadyHit);
        DelayedTaskScheduler.schedule(
                () -> spiralTick(level, caster, p, center, duration, tick + 1, alreadyHit), 1);
    }

    private void checkCollision(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                                Vec3[] ring, int points, float radius, Set<LivingEntity> alreadyHit) {
        float thickness = p.getFloat("ringHitboxThickness", 0.4f);
        float damage = p.getFloat("damage", 3f);
        String school = p.getString("school", "irons_spellbooks:ender");
        boolean applyFearSlow = p.getBoolean("applyFearSlow", true);
        int fearSlowDuration = Math.max(0, p.getInt("fearSlowDurationTicks", 60));
        int fearSlowAmplifier = Math.max(0, p.getInt("fearSlowAmplifier", 0));
        MobEffect fearSlowEffect = SpellMakerUtil.resolveMobEffect(
                p.getResourceLocation("fearSlowEffect", "minecraft:slowness"));

        // Points sit at radius, so radius + thickness is a coarse prefilter; the segment test
        // below decides the actual hit.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius + thickness, caster)) {
            if (alreadyHit.contains(target)) {
                continue;
            }
            boolean touched = false;
            for (int i = 0; i < points; i++) {
                Vec3 a = center.m_82549_(ring[i]);
                Vec3 b = center.m_82549_(ring[(i + 1) % points]);
                // Measured in 3D from the entity's position, so height above or below the centre
                // counts toward the distance.
                if (closestDistanceToSegment(target.m_20182_(), a, b) <= thickness) {
                    touched = true;
                    break;
                }
            }
            if (!touched) {
                continue;
            }
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            // A non-positive duration disables the debuff, since the clamp above turns it into 0.
            if (applyFearSlow && fearSlowDuration > 0 && fearSlowEffect != null) {
                // The constructor's last two flags make the effect non-ambient with visible
                // particles.
                target.m_7292_(new MobEffectInstance(fearSlowEffect, fearSlowDuration, fearSlowAmplifier, false, true));
            }
            // Recorded after the hit so later ticks skip this entity even if it stays on the ring.
            alreadyHit.add(target);
        }
    }

    /**
     * Projects the point onto segment ab, clamps the projection to the segment's ends, and returns
     * the distance to that closest point.
     */
    private static double closestDistanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double lengthSq = ab.m_82556_();
        // At tick 0 the radius is 0 and every ring point coincides, so the segment has no length
        // and the distance to the centre is used.
        if (lengthSq < 1.0E-6) {
            return point.m_82554_(a);
        }
        // Example: a=(0,0,0), b=(2,0,0), point (3,0,1) gives t = 6/4 = 1.5, clamped to 1, so the
        // closest point is b at distance √2 ≈ 1.41.
        double t = Mth.m_14008_(point.m_82546_(a).m_82526_(ab) / lengthSq, 0.0, 1.0);
        return point.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
