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
 * Fires a single raycast "beam" that, instead of one line, fractures off multiple
 * deflected children each time it hits a block (or off an entity too, if allowed).
 *
 * <p>Every fracture point becomes the origin of the next segments, bounded by a shared
 * segment budget and a depth cap so the recursion always ends.</p>
 */
public class ShatterFractalSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_SEGMENTS = 2000;

    @Override
    public String id() {
        return "shatter_fractal";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.FRACTALS;
    }

    @Override
    public String displayName() {
        return "Shatter Fractal";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("beamDamage", 8f, "Damage Per Segment"),
                ParamDef.floatParam("beamWidth", 0.15f, "Beam Hitbox Width"),
                ParamDef.floatParam("segmentRange", 10f, "Max Range Per Segment"),
                ParamDef.intParam("maxDepth", 4, "Max Fracture Generations"),
                ParamDef.intParam("minFractureCount", 2, "Min Children Per Fracture"),
                ParamDef.intParam("maxFractureCount", 4, "Max Children Per Fracture"),
                ParamDef.floatParam("fractureSpreadDegrees", 45f, "Cone Spread of Fractured Children"),
                ParamDef.floatParam("damageFalloffPerFracture", 0.2f, "Damage Reduction Per Fracture Generation"),
                ParamDef.boolParam("bouncesOffEntities", true, "Fracture Off Enemies Too, Not Just Blocks"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 dir = caster.m_20154_();
        float damage = params.getFloat("beamDamage", 8f);
        int maxDepth = Math.max(1, params.getInt("maxDepth", 4));

        // The segment budget is a one-element array so every recursive branch draws from the same
        // counter.
        int[] segmentBudget = {MAX_SEGMENTS};
        fireSegment(level, caster, params, origin, dir, damage, 1, maxDepth, level.f_46441_, segmentBudget);
    }

    private void fireSegment(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 from, Vec3 dir,
                             float damage, int depth, int maxDepth, RandomSource rng, int[] segmentBudget) {
        // Every segment, the root included, takes one unit of the budget, so at most MAX_SEGMENTS
        // segments run per cast.
        if (segmentBudget[0] <= 0) return;
        segmentBudget[0]--;

        float range = params.getFloat("segmentRange", 10f);
        float width = params.getFloat("beamWidth", 0.15f);
        boolean bouncesOffEntities = params.getBoolean("bouncesOffEntities", true);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:end_rod"));

        HitResult hit = raycastNext(level, caster, from, dir, range, bouncesOffEntities, width);
        // On a miss the segment runs its full range and ends in open air.
        Vec3 to = hit != null ? hit.m_82450_() : from.m_82549_(dir.m_82490_(range));

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, Math.max(4, (int) (from.m_82554_(to) * 3)));
        }

        // Every segment damages along its own path before it fractures.
        for (LivingEntity living : SpellMakerUtil.gatherAlongLine(level, from, to, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, living, damage, school, params);
        }

        // Only a real hit below the depth cap fractures; a miss ends the branch after it deals
        // damage.
        if (hit == null || depth >= maxDepth) return;

        int minCount = Math.max(1, params.getInt("minFractureCount", 2));
        // The max is raised to at least the min, so the random bound below is always positive.
        int maxCount = Math.max(minCount, params.getInt("maxFractureCount", 4));
        float spreadDegrees = params.getFloat("fractureSpreadDegrees", 45f);
        float falloff = params.getFloat("damageFalloffPerFracture", 0.2f);

        // The child count is uniform over [minCount, maxCount]; the defaults give 2, 3 or 4.
        int childCount = minCount + rng.m_188503_(maxCount - minCount + 1);
        // Damage falls off geometrically: with 8 and 0.2 the generations deal 8, 6.4, 5.12 and so
        // on, and a falloff above 1 is clamped to 0 rather than going negative.
        float nextDamage = Math.max(0f, damage * (1f - falloff));

        Vec3 newBase;
        if (hit instanceof BlockHitResult bhr) {
            // The fracture cone is centered on the mirror reflection about the face normal of the
            // block that was hit.
            newBase = reflect(dir, Vec3.m_82528_(bhr.m_82434_().m_122436_()));
        } else {
            // Entity bounce: a random ricochet since no real normal exists for a moving target.
            newBase = randomEntityBounceDirection(dir, rng);
        }

        for (Vec3 childDir : buildFractureDirections(newBase, childCount, spreadDegrees, rng)) {
            if (segmentBudget[0] <= 0) break;
            // Children start 0.05 blocks past the hit point so their raycast does not hit the same
            // surface again at once.
            fireSegment(level, caster, params, to.m_82549_(childDir.m_82490_(0.05)), childDir, nextDamage, depth + 1, maxDepth, rng, segmentBudget);
        }
    }

    /**
     * One raycast step: an entity in front of the block collision (only when bouncesOffEntities is on),
     * otherwise the block collision, or null if neither is hit within range.
     */
    private HitResult raycastNext(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double range, boolean bouncesOffEntities, float width) {
        Vec3 end = from.m_82549_(dir.m_82490_(range));
        HitResult blockHit = level.m_45547_(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean blockHitExists = blockHit.m_6662_() != HitResult.Type.MISS;
        // On a block miss the entity search covers the full range.
        double blockDist = blockHitExists ? from.m_82554_(blockHit.m_82450_()) : range;

        if (bouncesOffEntities) {
            // Search entities only up to the block hit (or the full segment range on a miss).
            Vec3 entityEnd = from.m_82549_(dir.m_82490_(blockDist));
            // The sweep box is inflated by the beam width so entities near the line are caught.
            AABB sweep = new AABB(from, entityEnd).m_82400_(width);
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, from, entityEnd, sweep,
                    e -> e instanceof LivingEntity && e != caster && e.m_6084_());
            if (entityHit != null) return entityHit;
        }

        return blockHitExists ? blockHit : null;
    }

    /**
     * Spreads childCount directions across a cone around base, with enough per-child randomness that
     * the fractures look organic rather than perfectly symmetric.
     */
    private List<Vec3> buildFractureDirections(Vec3 base, int childCount, float spreadDegrees, RandomSource rng) {
        // The helper axis switches to X when base is nearly vertical, since a cross product with a
        // parallel vector would be zero.
        Vec3 perpA = base.m_82537_(Math.abs(base.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 perpB = base.m_82537_(perpA).m_82541_();

        List<Vec3> out = new ArrayList<>(childCount);
        double spreadRad = Math.toRadians(spreadDegrees);
        for (int i = 0; i < childCount; i++) {
            // Children are spread evenly around the cone axis, with up to 0.3 radians of jitter
            // each.
            double spanAngle = (Math.PI * 2 * i / childCount) + rng.m_188501_() * 0.3;
            // Each child tilts between 40% and 100% of the spread angle from the base direction.
            double deflect = spreadRad * (0.4 + rng.m_188501_() * 0.6);
            Vec3 offset = perpA.m_82490_(Math.cos(spanAngle)).m_82549_(perpB.m_82490_(Math.sin(spanAngle)));
            out.add(base.m_82490_(Math.cos(deflect)).m_82549_(offset.m_82490_(Math.sin(deflect))).m_82541_());
        }
        return out;
    }

    private Vec3 reflect(Vec3 incoming, Vec3 normal) {
        double dot = incoming.m_82526_(normal);
        // Standard reflection d - 2(d·n)n; the normal comes from a block face, so it is unit
        // length.
        return incoming.m_82546_(normal.m_82490_(2 * dot)).m_82541_();
    }

    /**
     * Without a real surface normal on an entity hit, a fractured child is just kicked off at a
     * semi-random angle away from the incoming direction, so it reads as a ricochet.
     */
    private Vec3 randomEntityBounceDirection(Vec3 incoming, RandomSource rng) {
        Vec3 back = incoming.m_82490_(-1);
        // The bounce tilts 20 to 120 degrees away from straight back along the incoming ray, so
        // above 90 degrees it can continue partly forward.
        double deflect = Math.toRadians(20f + rng.m_188501_() * 100f);
        double span = rng.m_188501_() * Math.PI * 2;
        Vec3 perpA = back.m_82537_(Math.abs(back.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 perpB = back.m_82537_(perpA).m_82541_();
        Vec3 offset = perpA.m_82490_(Math.cos(span)).m_82549_(perpB.m_82490_(Math.sin(span)));
        return back.m_82490_(Math.cos(deflect)).m_82549_(offset.m_82490_(Math.sin(deflect))).m_82541_();
    }
}
