/*
 * Resolves a whole chain at once during the cast, with no scheduling. Starting at
 * caster.m_146892_(), it repeatedly picks the nearest unvisited entity inside a cube around the
 * current origin. It damages everything gathered along the line to that entity and fires a
 * crosswise side beam centred on it. Then it moves the origin to the target and multiplies the
 * damage by falloff. One visited set is shared by the loop, fireSideBeams and findNearest, so
 * entities already chained or hit on a line are never picked as a later jump target.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Starburst Chain — a chain that jumps to the nearest unvisited target,
 * damaging everything along each segment with falloff per jump. At each
 * target a horizontal side-beam perpendicular to the jump direction damages
 * anything caught along it.
 */
public class StarburstChainSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "starburst_chain"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Starburst Chain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("mainParticle", "minecraft:end_rod", "Main Chain Particle"),
                ParamDef.particleParam("sideParticle", "minecraft:electric_spark", "Side-Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("damage", 15.0f, "Main Chain Damage"),
                ParamDef.intParam("jumpCount", 4, "Jump Count"),
                ParamDef.floatParam("jumpRange", 10.0f, "Jump Range"),
                ParamDef.floatParam("falloff", 0.75f, "Damage Falloff Per Jump"),
                ParamDef.floatParam("sideBeamLength", 4.0f, "Side-Beam Length"),
                ParamDef.floatParam("sideBeamDamage", 5.0f, "Side-Beam Damage"),
                ParamDef.boolParam("sideBeamsHitVisitedTargets", false, "Side-Beams Can Re-Hit Already-Chained Targets"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float damage = params.getFloat("damage", 15.0f);
        String school = params.getString("school", "irons_spellbooks:lightning");
        // Clamped so at least one jump is attempted.
        int jumpCount = Math.max(1, params.getInt("jumpCount", 4));
        double jumpRange = params.getFloat("jumpRange", 10.0f);
        float falloff = params.getFloat("falloff", 0.75f);
        float sideBeamLength = params.getFloat("sideBeamLength", 4.0f);
        float sideBeamDamage = params.getFloat("sideBeamDamage", 5.0f);
        boolean sideBeamsHitVisited = params.getBoolean("sideBeamsHitVisitedTargets", false);
        boolean dot = params.getBoolean("damageOverTime", false);
        int dotDurationTicks = params.getInt("dotDurationTicks", 60);
        int dotTickInterval = params.getInt("dotTickInterval", 10);
        ParticleOptions mainParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("mainParticle", "minecraft:end_rod"));
        ParticleOptions sideParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("sideParticle", "minecraft:electric_spark"));

        // Grows during the cast; findNearest excludes its members, and side beams skip them unless
        // sideBeamsHitVisitedTargets is set.
        Set<LivingEntity> visited = new HashSet<>();
        Vec3 origin = caster.m_146892_();
        LivingEntity target = findNearest(level, origin, caster, visited, jumpRange);
        float currentDamage = damage;

        // Ends early once no candidate is found. With damage 15 and falloff 0.75, the jumps deal
        // 15, 11.25, 8.4375 and about 6.33.
        for (int jump = 0; jump < jumpCount; jump++) {
            if (target == null) break;
            // The target is marked before the line is processed, so the next findNearest call can
            // never return it.
            visited.add(target);

            Vec3 targetCenter = target.m_20191_().m_82399_();
            // The visited set is not checked here, so an entity already chained is still damaged
            // again if it lies on a later segment.
            for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, origin, targetCenter, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, currentDamage, school, dot, dotDurationTicks, dotTickInterval);
                visited.add(hit);
            }
            SpellMakerUtil.spawnParticleLine(level, mainParticle, origin, targetCenter, 10);

            fireSideBeams(level, caster, params, origin, targetCenter, sideBeamLength, sideBeamDamage, school, sideParticle, visited, sideBeamsHitVisited, dot, dotDurationTicks, dotTickInterval);

            // The next jump starts from the target's centre, and findNearest measures from there.
            origin = targetCenter;
            currentDamage *= falloff;
            target = findNearest(level, origin, caster, visited, jumpRange);
        }
    }

    private void fireSideBeams(ServerLevel level, LivingEntity caster, ParamValues params,
                               Vec3 from, Vec3 to, float beamLength, float beamDamage, String school,
                               ParticleOptions particle, Set<LivingEntity> visited, boolean canHitVisited,
                               boolean dot, int dotDurationTicks, int dotTickInterval) {
        // The jump direction is flattened to the horizontal plane. If its squared length is under
        // 1e-4, as in a near-vertical jump, +X is used instead of normalizing a near-zero vector.
        Vec3 dir = to.m_82546_(from);
        Vec3 horizontal = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
        Vec3 forward = horizontal.m_82556_() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : horizontal.m_82541_();
        // (-z, 0, x) is forward turned 90° in the horizontal plane; for example, forward (1, 0, 0)
        // gives perp (0, 0, 1).
        Vec3 perp = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        // The beam is centred on the target, half its length to each side: a length of 4 reaches 2
        // blocks either way.
        Vec3 aStart = to.m_82546_(perp.m_82490_(beamLength * 0.5));
        Vec3 aEnd = to.m_82549_(perp.m_82490_(beamLength * 0.5));

        for (LivingEntity candidate : SpellMakerUtil.gatherAlongLine(level, aStart, aEnd, caster)) {
            // By default this skips visited entities, which always include the current jump
            // target.
            if (!canHitVisited && visited.contains(candidate)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, candidate, beamDamage, school, dot, dotDurationTicks, dotTickInterval);
        }

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, aStart, aEnd, 6);
        }
    }

    private LivingEntity findNearest(ServerLevel level, Vec3 from, LivingEntity caster,
                                     Set<LivingEntity> visited, double range) {
        // The search area is a cube with half-side range, so corner candidates can be up to range
        // × √3 away; there is no further distance cap.
        AABB box = new AABB(from.f_82479_ - range, from.f_82480_ - range, from.f_82481_ - range,
                from.f_82479_ + range, from.f_82480_ + range, from.f_82481_ + range);
        // The filter drops the caster, entities failing m_6084_, and visited entities.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box,
                entity -> entity != caster && entity.m_6084_() && !visited.contains(entity));

        LivingEntity closest = null;
        double closestDistSq = Double.MAX_VALUE;
        for (LivingEntity entity : candidates) {
            double distSq = entity.m_20191_().m_82399_().m_82557_(from);
            // The strict comparison keeps the first candidate on equal distances.
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = entity;
            }
        }
        return closest;
    }
}
