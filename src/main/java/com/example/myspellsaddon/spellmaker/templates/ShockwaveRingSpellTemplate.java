/*
 * Drives an expanding flat ring centred where the caster stood at cast time, rescheduling
 * spawnRing one tick at a time from tick 0 to expandDurationTicks inclusive. Each frame recomputes
 * the radius and draws the ring as particle lines between evenly spaced points. It then hands
 * those points to checkSweepCollision, which measures each nearby entity's distance to the ring's
 * segments. One hitAlready set is created in cast and carried through every scheduled call,
 * limiting each entity to a single hit per cast.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shockwave Ring — a flat ring that expands outward over a configurable number
 * of ticks, damaging entities it sweeps over (always excludes the caster).
 */
public class ShockwaveRingSpellTemplate implements SpellMakerTemplate {

    @Override public String id()          { return "shockwave_ring"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Shockwave Ring"; }

    @Override
    public List<ParamDef> params() {
        // Each default here matches the fallback read in spawnRing or checkSweepCollision.
        List<ParamDef> ps = new ArrayList<>(List.of(
                ParamDef.particleParam("ringParticle", "minecraft:cloud", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam  ("pointCount",            24, "Points Around the Ring"),
                ParamDef.floatParam("maxRadius",            8.0f, "Max Expansion Radius"),
                ParamDef.intParam  ("expandDurationTicks",  20, "Expansion Duration (ticks)"),
                ParamDef.floatParam("ringHitboxThickness", 0.4f, "Ring Collision Thickness"),
                ParamDef.floatParam("damage",              8.0f, "Damage on Sweep Contact"),
                ParamDef.boolParam ("damageOverTime",        false, "Damage Over Time"),
                ParamDef.intParam  ("dotDurationTicks",      60, "DoT Duration (ticks)"),
                ParamDef.intParam  ("dotTickInterval",       10, "DoT Tick Interval (ticks)")
        ));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 origin = caster.m_20182_();
        // The duration is at least one tick, which also keeps the division in spawnRing away from
        // zero.
        int tag = Math.max(1, v.getInt("expandDurationTicks", 20));
        // Per-entity hit ledger — the same mob sitting in the swept band for many
        // ticks must not be hit again on every tick.
        Set<LivingEntity> hitAlready = new HashSet<>();
        // Tick 0 runs at once in this call; every later frame is scheduled.
        spawnRing(level, caster, v, origin, tag, 0, hitAlready);
    }

    private void spawnRing(ServerLevel level,
                           LivingEntity caster, ParamValues v, Vec3 origin,
                           int totalDur, int tick,
                           Set<LivingEntity> hitAlready) {
        // Frames run for tick 0 through totalDur, so 20 ticks give 21 frames; a failing caster
        // check ends the chain early with nothing further scheduled.
        if (!caster.m_6084_() || tick > totalDur) return;

        // Fewer than three points cannot enclose an area, so the count is floored at 3.
        int pointCount = Math.max(3, v.getInt("pointCount", 24));
        float maxR = v.getFloat("maxRadius", 8.0f);
        // The radius grows linearly: with maxRadius 8 over 20 ticks, tick 5 gives 2 and tick 20
        // gives 8. At tick 0, every point sits on the origin.
        float t    = (float) tick / totalDur;
        float r    = maxR * Mth.m_14036_(t, 0.0f, 1.0f);

        Vec3[] pts = new Vec3[pointCount];
        for (int i = 0; i < pointCount; i++) {
            double ang = (2 * Math.PI * i) / pointCount;
            // Points are offsets in the horizontal plane, so the ring stays at the origin's
            // height.
            pts[i] = new Vec3(Math.cos(ang) * r, 0, Math.sin(ang) * r);
        }

        // Render as line segments between consecutive points at one tick.
        ParticleOptions prop = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("ringParticle", "minecraft:cloud"));
        if (prop != null) {
            for (int i = 0; i < pointCount; i++) {
                SpellMakerUtil.spawnParticleLine(level, prop,
                        origin.m_82549_(pts[i]), origin.m_82549_(pts[(i + 1) % pointCount]), 3);
            }
        }

        // Touch-test: any entity within `thickness` of any ring segment takes damage.
        checkSweepCollision(level, caster, v, origin, pts, pointCount, r, hitAlready);

        // Each frame schedules the next with a one-tick delay, passing along the same origin and
        // hit set.
        DelayedTaskScheduler.schedule(() ->
                spawnRing(level, caster, v, origin, totalDur, tick + 1, hitAlready), 1);
    }

    private void checkSweepCollision(ServerLevel level,
                                     LivingEntity caster, ParamValues v, Vec3 origin,
                                     Vec3[] pts, int pointCount, float ringR,
                                     Set<LivingEntity> hitAlready) {
        float thickness = v.getFloat("ringHitboxThickness", 0.4f);
        float dmg      = v.getFloat("damage", 8.0f);
        String school  = v.getString("school", "irons_spellbooks:evocation");

        // Broad phase: living entities inside the ring's bounding box.
        AABB box = new AABB(
                origin.f_82479_ - ringR - thickness, origin.f_82480_ - 2, origin.f_82481_ - ringR - thickness,
                origin.f_82479_ + ringR + thickness, origin.f_82480_ + 2, origin.f_82481_ + ringR + thickness);
        // The broad box reaches ringR + thickness sideways and 2 blocks up and down. The distance
        // test, however, is three-dimensional, so only targets whose position lies within
        // thickness of the ring's height can be hit.
        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class, box, e -> e != caster && e.m_6084_());
        for (LivingEntity target : nearby) {
            // Entities already struck on an earlier frame are skipped before the segment loop.
            if (hitAlready.contains(target)) continue;
            double distFromRing = Double.MAX_VALUE;
            // The distance to the ring is the minimum over all chords. Chords lie slightly inside
            // the circle, so with 24 points and radius 8 a chord's midpoint is about 7.93 from the
            // origin.
            for (int i = 0; i < pointCount; i++) {
                Vec3 a = origin.m_82549_(pts[i]);
                Vec3 b = origin.m_82549_(pts[(i + 1) % pointCount]);
                double d = distanceToSegment(target.m_20182_(), a, b);
                if (d < distFromRing) distFromRing = d;
            }
            // A target is only marked once it is hit, so an entity the ring has not yet reached is
            // tested again on later frames.
            if (distFromRing <= thickness) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, dmg, school, v);
                hitAlready.add(target);
            }
        }
    }

    /** Distance from point p to segment ab. */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto ab, clamps the parameter to the segment and measures to that point.
        // Example: a = (0,0,0), b = (4,0,0) and p = (6,1,0) give t = 24/16 = 1.5, clamped to 1, so
        // the distance to b is √5 ≈ 2.24.
        Vec3 ab = b.m_82546_(a);
        double abLen2 = ab.m_82556_();
        // A near-zero segment, as on tick 0 where all ring points coincide, is treated as a single
        // point to avoid dividing by zero.
        if (abLen2 < 1.0e-6) return p.m_82554_(a);
        Vec3 ap = p.m_82546_(a);
        double t = Mth.m_14008_(ap.m_82526_(ab) / abLen2, 0.0, 1.0);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
