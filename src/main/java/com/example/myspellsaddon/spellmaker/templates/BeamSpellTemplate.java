/*
 * Performs an instant line attack from the caster's cast origin along the look direction, damaging
 * every living entity whose center lies within the beam radius of that segment. Targets are found
 * in two passes: a coarse box query around the whole segment, then an exact point-to-segment
 * distance test. No block ray test is made, so the segment always runs its full range. A particle
 * line is drawn along the same segment afterwards.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Instant hit-scan line drawn in front of the caster. */
public class BeamSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "beam"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Beam"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 20.0f, "Damage"),
                ParamDef.floatParam("maxRange", 20.0f, "Max Range"),
                ParamDef.floatParam("beamRadius", 0.75f, "Beam Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell is configured it replaces the beam.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float damage = v.getFloat("damage", 20.0f);
        String school = v.getString("school", "irons_spellbooks:fire");
        float maxRange = v.getFloat("maxRange", 20.0f);
        float beamRadius = v.getFloat("beamRadius", 0.75f);
        boolean damageOverTime = v.getBoolean("damageOverTime", false);
        int dotDurationTicks = v.getInt("dotDurationTicks", 60);
        int dotTickInterval = v.getInt("dotTickInterval", 10);
        ParticleOptions type = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(maxRange));

        // The box spanning start and end, grown by the radius, contains every point within the
        // radius of the segment, so it is a safe prefilter.
        AABB searchBox = new AABB(start, end).m_82400_(beamRadius);
        // The caster and dead entities are excluded here, so the exact test only sees candidate
        // victims.
        List<LivingEntity> hits = level.m_6443_(LivingEntity.class, searchBox,
                e -> e != caster && e.m_6084_());
        for (LivingEntity victim : hits) {
            // Distance is measured from the center of the victim's bounding box, so a large mob
            // whose edge crosses the beam is missed when its center is outside the radius.
            if (distanceToSegment(victim.m_20191_().m_82399_(), start, end) <= beamRadius) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school,
                        damageOverTime, dotDurationTicks, dotTickInterval);
            }
        }
        // About two particles per block with a floor of 4: maxRange 20 gives 40 steps, and
        // maxRange 1 gives 4.
        int steps = (int) Math.max(4, maxRange * 2);
        SpellMakerUtil.spawnParticleLine(level, type, start, end, steps);
    }

    /**
     * Projects the point onto the line through a and b, clamps the projection to the segment and
     * returns the distance to that closest point. For a = (0,0,0), b = (10,0,0) and point
     * (12,1,0), t = 1.2 clamps to 1, so the result is the distance to b, about 2.24.
     */
    private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double abLenSq = ab.m_82556_();
        // A near-zero-length segment (maxRange close to 0) would divide by almost zero, so it is
        // treated as the single point a.
        if (abLenSq < 1.0e-6) return point.m_82554_(a);
        double t = point.m_82546_(a).m_82526_(ab) / abLenSq;
        t = Math.max(0.0, Math.min(1.0, t));
        Vec3 closest = a.m_82549_(ab.m_82490_(t));
        return point.m_82554_(closest);
    }
}
