/*
 * Casts a branching beam whose damage is all applied at once during the cast. A trunk raycast runs
 * from the caster's cast origin along their facing, and every entity gathered along it takes full
 * damage. If the trunk hit something and range remains, it fans out into a cone of split beams.
 * Each split beam ricochets independently, with damage reduced at each step. Every path's points
 * are collected into one list that drawBeamVisual redraws on each tick until the beam's lifetime
 * runs out.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * {@code beamLifetimeTicks} is how many game ticks the rendered beam (trunk + any forked branches)
 * stays on screen before fading; damage is resolved all at once at cast time regardless.
 */
public class CatONineTailsSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "cat_o_nine_tails";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Cat O' Nine Tails";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Core Particle"),
                ParamDef.particleParam("glowParticle", "minecraft:soul_fire_flame", "Impact Glow Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("beamDamage", 6.0f, "Damage Per Segment Hit"),
                ParamDef.floatParam("beamWidth", 0.15f, "Beam Hitbox Width"),
                ParamDef.floatParam("maxRange", 40.0f, "Max Total Travel Distance"),
                ParamDef.intParam("splitCount", 9, "Number of Beams on First Impact Split"),
                ParamDef.floatParam("splitSpreadDegrees", 35.0f, "Cone Spread of Split Beams (Degrees)"),
                ParamDef.intParam("maxBounces", 1, "Max Ricochets Per Split Beam"),
                ParamDef.floatParam("damageFalloffPerBounce", 0.15f, "Damage Reduction Per Bounce/Split"),
                ParamDef.intParam("beamLifetimeTicks", 3, "How Long the Beam Renders Before Fading"),
                ParamDef.boolParam("bouncesOffEntities", true, "Ricochet/Split Off Enemies Too, Not Just Blocks"),
                ParamDef.boolParam("piercing", true, "Trunk Beam Pierces Entities Before Its First Surface Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell takes over the cast, the beam, its damage and its visual are all
        // skipped.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        float beamDamage = params.getFloat("beamDamage", 6.0f);
        float beamWidth = params.getFloat("beamWidth", 0.15f);
        float maxRange = params.getFloat("maxRange", 40.0f);
        // splitCount is at least 1 and maxBounces at least 0. With these floors, a trunk that hits
        // something always produces at least one split beam, and each split beam casts at least
        // one ray.
        int splitCount = Math.max(1, params.getInt("splitCount", 9));
        float splitSpreadDegrees = params.getFloat("splitSpreadDegrees", 35.0f);
        int maxBounces = Math.max(0, params.getInt("maxBounces", 1));
        float damageFalloff = params.getFloat("damageFalloffPerBounce", 0.15f);
        boolean bouncesOffEntities = params.getBoolean("bouncesOffEntities", true);
        boolean piercing = params.getBoolean("piercing", true);
        String school = params.getString("school", "irons_spellbooks:evocation");
        boolean dot = params.getBoolean("damageOverTime", false);
        int dotDur = params.getInt("dotDurationTicks", 60);
        int dotInt = params.getInt("dotTickInterval", 10);

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 forward = caster.m_20154_();

        // Holds one polyline per beam path: the trunk first, then one per split beam. Only
        // drawBeamVisual reads it.
        List<List<Vec3>> allSegments = new ArrayList<>();

        // Trunk beam: stops at the first block, or at the first entity when bouncing off entities is on
        // and piercing is off.
        List<Vec3> trunk = new ArrayList<>();
        trunk.add(origin);
        HitResult trunkFirstHit = raycastFirstSurface(level, caster, origin, forward, maxRange, bouncesOffEntities, piercing, beamWidth);
        // On a miss, the trunk runs the full maxRange. This leaves no range for splitting.
        Vec3 trunkEnd = trunkFirstHit != null ? trunkFirstHit.m_82450_() : origin.m_82549_(forward.m_82490_(maxRange));
        trunk.add(trunkEnd);
        allSegments.add(trunk);
        // Trunk damage is never reduced. The piercing flag only decides where the trunk stops, not
        // which entities along that line get hit.
        for (var hit : SpellMakerUtil.gatherAlongLine(level, origin, trunkEnd, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, beamDamage, school, dot, dotDur, dotInt);
        }

        float traveled = (float) origin.m_82554_(trunkEnd);
        // Each split beam gets this whole remainder on its own rather than sharing it. For
        // example, with maxRange 40 and a trunk hit at 12, each split beam has 28 to travel.
        float remainingOnTrunk = maxRange - traveled;

        if (trunkFirstHit != null && remainingOnTrunk > 0.01f) {
            // Split into N beams in a cone around the bounce direction at the trunk's first hit. Each split
            // beam then bounces (maxBounces) independently, with its own per-bounce damage falloff.
            List<Vec3> splitDirs = buildSplitDirections(forward, trunkFirstHit, splitCount, splitSpreadDegrees, level.f_46441_);
            for (Vec3 splitDir : splitDirs) {
                List<Vec3> seg = new ArrayList<>();
                // The ray starts 0.05 past the impact point so its first raycast does not catch
                // the surface it is leaving. The drawn path still begins exactly at trunkEnd.
                Vec3 segOrigin = trunkEnd.m_82549_(splitDir.m_82490_(0.05));
                seg.add(trunkEnd);
                Vec3 rayOrigin = segOrigin;
                Vec3 rayDir = splitDir;
                float distLeft = remainingOnTrunk;
                // The loop runs up to maxBounces + 1 rays, so the default of 1 gives a first split
                // ray plus one ricochet. It also stops early once less than 0.01 of range is left.
                for (int bounce = 0; bounce <= maxBounces && distLeft > 0.01f; bounce++) {
                    HitResult hit = raycastNext(level, caster, rayOrigin, rayDir, distLeft, bouncesOffEntities, beamWidth);
                    Vec3 end = hit != null ? hit.m_82450_() : rayOrigin.m_82549_(rayDir.m_82490_(distLeft));
                    seg.add(end);
                    // The split already counts as one falloff step. With 6 damage and 0.15
                    // falloff, bounce 0 deals 6 × 0.85 = 5.1 and bounce 1 deals 6 × 0.7 = 4.2.
                    // From the seventh step onward the factor is 1.05 or more, so damage is
                    // clamped to 0.
                    float segDamage = Math.max(0.0f, beamDamage * (1.0f - damageFalloff * (bounce + 1)));
                    for (var hit2 : SpellMakerUtil.gatherAlongLine(level, rayOrigin, end, caster)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, hit2, segDamage, school, dot, dotDur, dotInt);
                    }
                    // Range is spent by the length of each ray actually travelled. A miss ends the
                    // path, because that ray already used all the range that was left.
                    distLeft -= (float) rayOrigin.m_82554_(end);
                    if (hit == null) {
                        break;
                    }
                    // A block hit mirrors the direction off the struck face. An entity hit takes a
                    // random deflection instead.
                    if (hit instanceof BlockHitResult blockHit) {
                        Vec3 n = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
                        rayDir = reflect(rayDir, n);
                    } else {
                        rayDir = randomEntityBounceDirection(rayDir, level.f_46441_);
                    }
                    // The new ray origin gets the same 0.05 nudge as the first split ray, so the
                    // next raycast starts just off the surface.
                    rayOrigin = end.m_82549_(rayDir.m_82490_(0.05));
                }
                allSegments.add(seg);
            }
        }

        // Drawing starts at tick 0 in the same call. Later frames come from the scheduler.
        drawBeamVisual(level, params, allSegments, 0);
    }

    /**
     * Raycast for the trunk beam: returns the first block hit, or the first living entity in the way when
     * {@code bouncesOffEntities} is on and {@code piercing} is off; {@code null} if nothing was hit.
     */
    private HitResult raycastFirstSurface(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 dir, double maxDist, boolean bouncesOffEntities, boolean piercing, float beamWidth) {
        Vec3 end = origin.m_82549_(dir.m_82490_(maxDist));
        // The block raycast runs first. Its hit distance then caps the entity search, so an entity
        // behind the block is never returned.
        HitResult blockHit = level.m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean hitBlock = blockHit.m_6662_() != HitResult.Type.MISS;
        double blockDist = hitBlock ? origin.m_82554_(blockHit.m_82450_()) : maxDist;
        // Only when entity bouncing is on and piercing is off can an entity stop the trunk. When
        // that happens, the entity result is returned ahead of the block.
        if (bouncesOffEntities && !piercing) {
            Vec3 checkEnd = origin.m_82549_(dir.m_82490_(blockDist));
            AABB box = new AABB(origin, checkEnd).m_82400_(beamWidth);
            // Candidates must be living, alive and not the caster. The search box is the segment's
            // bounds widened by beamWidth.
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, origin, checkEnd, box, e -> e instanceof LivingEntity && e != caster && e.m_6084_());
            if (entityHit != null) {
                return entityHit;
            }
        }
        return hitBlock ? blockHit : null;
    }

    /**
     * Raycast for each split/bounce segment: returns the first block hit, or the first living entity in
     * the way when {@code bouncesOffEntities} is on; {@code null} if nothing was hit.
     */
    private HitResult raycastNext(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 dir, double maxDist, boolean bouncesOffEntities, float beamWidth) {
        Vec3 end = origin.m_82549_(dir.m_82490_(maxDist));
        HitResult blockHit = level.m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean hitBlock = blockHit.m_6662_() != HitResult.Type.MISS;
        double blockDist = hitBlock ? origin.m_82554_(blockHit.m_82450_()) : maxDist;
        // This is the same as raycastFirstSurface except that piercing is not consulted. Once the
        // trunk has split, any living entity in the way ends the ray whenever bouncesOffEntities
        // is on.
        if (bouncesOffEntities) {
            Vec3 checkEnd = origin.m_82549_(dir.m_82490_(blockDist));
            AABB box = new AABB(origin, checkEnd).m_82400_(beamWidth);
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, origin, checkEnd, box, e -> e instanceof LivingEntity && e != caster && e.m_6084_());
            if (entityHit != null) {
                return entityHit;
            }
        }
        return hitBlock ? blockHit : null;
    }

    /**
     * Builds count directions around the bounce direction at the trunk's hit. For a block hit that
     * direction is the mirror off the face; for an entity hit it is random. u and v give the plane
     * that theta turns in around that direction.
     */
    private List<Vec3> buildSplitDirections(Vec3 incoming, HitResult hit, int count, float spreadDegrees, RandomSource random) {
        Vec3 reflected;
        if (hit instanceof BlockHitResult blockHit) {
            Vec3 n = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            reflected = reflect(incoming, n);
        } else {
            reflected = randomEntityBounceDirection(incoming, random);
        }
        Vec3 axis1 = Math.abs(reflected.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = reflected.m_82537_(axis1).m_82541_();
        Vec3 v = reflected.m_82537_(u).m_82541_();
        List<Vec3> result = new ArrayList<>(count);
        double spreadRad = Math.toRadians(spreadDegrees);
        for (int i = 0; i < count; i++) {
            // Angles are spaced evenly around the axis, plus jitter of up to 0.3 times the random
            // draw. With count 9 the base spacing is 40 degrees.
            double theta = (2 * Math.PI * i / count) + (random.m_188501_() * 0.3);
            // Each beam's tilt from the axis is spreadRad × (0.4 + 0.6r) for a draw r. With the
            // default 35 degrees, r = 0 gives 14 degrees and r = 1 gives 35 degrees.
            double yawOffset = spreadRad * (0.4 + random.m_188501_() * 0.6);
            Vec3 perp = u.m_82490_(Math.cos(theta)).m_82549_(v.m_82490_(Math.sin(theta)));
            Vec3 dir = reflected.m_82490_(Math.cos(yawOffset)).m_82549_(perp.m_82490_(Math.sin(yawOffset))).m_82541_();
            result.add(dir);
        }
        return result;
    }

    private Vec3 reflect(Vec3 dir, Vec3 normal) {
        // The result is re-normalised, so direction vectors stay unit length as later ray lengths
        // are scaled from them.
        return dir.m_82546_(normal.m_82490_(2.0 * dir.m_82526_(normal))).m_82541_();
    }

    /**
     * Reverses the incoming direction, then tilts it by a random angle around a random roll. The
     * same basis construction as buildSplitDirections turns these into a direction.
     */
    private Vec3 randomEntityBounceDirection(Vec3 incoming, RandomSource random) {
        // Random direction tilted 20-120 degrees away from straight back along the incoming path.
        Vec3 away = incoming.m_82490_(-1.0);
        double yaw = Math.toRadians(20.0f + random.m_188501_() * 100.0f);
        double roll = random.m_188501_() * Math.PI * 2.0;
        Vec3 axis = Math.abs(away.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = away.m_82537_(axis).m_82541_();
        Vec3 v = away.m_82537_(u).m_82541_();
        Vec3 perp = u.m_82490_(Math.cos(roll)).m_82549_(v.m_82490_(Math.sin(roll)));
        return away.m_82490_(Math.cos(yaw)).m_82549_(perp.m_82490_(Math.sin(yaw))).m_82541_();
    }

    /**
     * Re-schedules itself one tick later with tick + 1 until tick reaches the lifetime. The
     * default lifetime of 3 draws frames at ticks 0, 1 and 2.
     */
    private void drawBeamVisual(ServerLevel level, ParamValues params, List<List<Vec3>> segments, int tick) {
        // Lifetime and particles are re-read from params on every frame. The floor of 1 guarantees
        // the first frame is drawn.
        int lifetime = Math.max(1, params.getInt("beamLifetimeTicks", 3));
        if (tick >= lifetime) {
            return;
        }
        ParticleOptions beamPart = SpellMakerUtil.resolveParticle(params.getResourceLocation("beamParticle", "minecraft:end_rod"));
        ParticleOptions glowPart = SpellMakerUtil.resolveParticle(params.getResourceLocation("glowParticle", "minecraft:soul_fire_flame"));
        for (List<Vec3> seg : segments) {
            for (int i = 0; i < seg.size() - 1; i++) {
                Vec3 a = seg.get(i);
                Vec3 b = seg.get(i + 1);
                // A particle that fails to resolve is simply not drawn; the other particle and the
                // scheduling still go ahead.
                if (beamPart != null) {
                    // Particle density scales with segment length, at three per block with a floor
                    // of 4. A 10-block segment gets 30 particles, and a 1-block segment gets 4.
                    SpellMakerUtil.spawnParticleLine(level, beamPart, a, b, Math.max(4, (int) (a.m_82554_(b) * 3)));
                }
                // The glow appears only at interior points of a path, which are the split point
                // and ricochet points. The two-point trunk and each path's final endpoint get
                // none.
                if (i > 0 && glowPart != null) {
                    SpellParticles.send(level, glowPart, a.f_82479_, a.f_82480_, a.f_82481_,
                            12, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }
        DelayedTaskScheduler.schedule(() -> drawBeamVisual(level, params, segments, tick + 1), 1);
    }
}
