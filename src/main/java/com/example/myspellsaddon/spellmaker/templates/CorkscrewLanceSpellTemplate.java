/*
 * Casts a lance that advances one step per tick along a helix around its flight axis, then
 * releases homing block shards where it stops. cast builds a fixed frame from the look direction
 * and starts corkscrewStep, which reschedules itself each tick through DelayedTaskScheduler with
 * the distance travelled, the step index and a set of entities already hit. The flight ends on a
 * newly hit entity, a block collision or reaching range, and spawnShards then launches
 * CraftedBlockBoltProjectile instances at the nearest target. Each shard is steered by its own
 * per-tick steerShard chain until it is removed or detonated.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Corkscrew Lance: a lance that spirals around its flight axis, stepped once
 * per tick, and on hitting an entity, a block or its range releases homing
 * {@link CraftedBlockBoltProjectile} shards.
 */
public class CorkscrewLanceSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap on lance steps; at the 0.05 minimum speed this limits flight to 3 blocks, and a lance
     * that hits the cap ends without releasing shards.
     */
    private static final int MAX_STEPS = 60;
    /**
     * Tick budget for each shard's homing chain; when it runs out the shard detonates where it is.
     */
    private static final int MAX_SHARD_FLIGHT_TICKS = 60;

    @Override
    public String id() {
        return "corkscrew_lance";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Corkscrew Lance";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Lance Particle"),
                ParamDef.itemParam("shardBlockVisual", "minecraft:quartz_block",
                        "Shard Block Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.floatParam("boltSpeed", 1.2f, "Lance Speed (blocks/tick)"),
                ParamDef.floatParam("corkscrewRadius", 0.8f, "Corkscrew Radius"),
                ParamDef.floatParam("corkscrewSpeed", 40f, "Corkscrew Spin Speed (deg/tick)"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Lance Contact Sweep Thickness"),
                ParamDef.floatParam("damage", 6f, "Damage on Contact"),
                ParamDef.intParam("shardCount", 3, "Homing Shard Fragments on Impact"),
                ParamDef.floatParam("shardSpeed", 1.0f, "Shard Homing Speed (blocks/tick)"),
                ParamDef.floatParam("shardDamage", 3f, "Shard Damage"),
                ParamDef.floatParam("shardBurstRadius", 1.5f, "Shard Detonation Radius"),
                ParamDef.floatParam("seekRadius", 12f, "Shard Target Search Radius")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Normalized so the distance travelled maps directly to blocks along the axis.
        Vec3 forward = caster.m_20154_().m_82541_();
        // The lance starts half a block ahead of castOrigin.
        Vec3 start = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(0.5));
        // A fixed perpendicular basis of the flight axis (not recomputed
        // per step): the spiral rotates around this same pair of offsets
        // every tick, which is the corkscrew motion.
        Vec3 up = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        // perpA is perpendicular to both forward and up, and perpB completes a right-angle frame,
        // so cos and sin of one angle trace a circle of the given radius.
        Vec3 perpA = forward.m_82537_(up).m_82541_();
        Vec3 perpB = forward.m_82537_(perpA).m_82541_();
        // First step: nothing travelled, angle 0, and an empty hit set that all later steps share.
        corkscrewStep(level, caster, values, start, forward, perpA, perpB, 0.0, 0, new HashSet<>());
    }

    /**
     * One tick of flight: it moves from the helix point at this step to the next, draws that
     * segment and checks blocks and entities along it, then either releases shards or schedules
     * itself again.
     */
    private void corkscrewStep(ServerLevel level, LivingEntity caster, ParamValues values,
                               Vec3 start, Vec3 forward, Vec3 perpA, Vec3 perpB,
                               double traveled, int step, Set<LivingEntity> hitThisCast) {
        // A dead caster stops the lance with no shards.
        if (!caster.m_6084_() || step >= MAX_STEPS) return;
        float range = values.getFloat("range", 20f);
        // Speed and thickness have a floor of 0.05, so the lance always advances and the sweep
        // never has zero width.
        float speed = Math.max(0.05f, values.getFloat("boltSpeed", 1.2f));
        float corkscrewRadius = values.getFloat("corkscrewRadius", 0.8f);
        float corkscrewSpeed = values.getFloat("corkscrewSpeed", 40f);
        float collisionThickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.6f));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:end_rod"));

        // Clamped so the last step lands exactly at range; with the defaults 20 and 1.2, step 16
        // moves from 19.2 to 20 and ends the flight.
        double nextTraveled = Math.min(range, traveled + speed);
        Vec3 curPos = corkscrewPoint(start, forward, perpA, perpB, traveled, step, corkscrewRadius, corkscrewSpeed);
        // The next point uses step + 1, so each segment also spans one increment of rotation.
        Vec3 nextPos = corkscrewPoint(start, forward, perpA, perpB, nextTraveled, step + 1, corkscrewRadius, corkscrewSpeed);

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, curPos, nextPos, 3);
        }

        // Block collision is tested along the helix segment itself, ignoring fluids.
        HitResult blockHit = level.m_45547_(new ClipContext(
                curPos, nextPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Only a newly hit entity ends the flight; one already in hitThisCast is passed through
        // without damage.
        boolean struckEnemy = false;
        List<LivingEntity> gathered = SpellMakerUtil.gatherAlongLine(
                level, curPos, nextPos, caster, collisionThickness);
        if (!gathered.isEmpty()) {
            float damage = values.getFloat("damage", 6f);
            String school = values.getString("school", "irons_spellbooks:evocation");
            for (LivingEntity entity : gathered) {
                if (hitThisCast.add(entity)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, entity, damage, school, values);
                    struckEnemy = true;
                }
            }
        }

        // In all three stop cases the shards are released from nextPos.
        if (struckEnemy || blockHit.m_6662_() != HitResult.Type.MISS || nextTraveled >= range) {
            spawnShards(level, caster, values, nextPos);
            return;
        }
        // Runs again one tick later with the advanced distance and step; start, frame and hit set
        // carry over unchanged.
        DelayedTaskScheduler.schedule(
                () -> corkscrewStep(level, caster, values, start, forward, perpA, perpB,
                        nextTraveled, step + 1, hitThisCast), 1);
    }

    /**
     * Helix point: start plus traveled along forward, plus radius around the axis at step ×
     * speedDeg degrees; at 40 degrees per tick one full turn takes 9 steps.
     */
    private Vec3 corkscrewPoint(Vec3 start, Vec3 forward, Vec3 perpA, Vec3 perpB,
                                double traveled, int step, float radius, float speedDeg) {
        double angle = Math.toRadians(step * speedDeg);
        return start.m_82549_(forward.m_82490_(traveled))
                .m_82549_(perpA.m_82490_(Math.cos(angle) * radius))
                .m_82549_(perpB.m_82490_(Math.sin(angle) * radius));
    }

    /**
     * Launches at least one shard from the impact point toward the nearest living entity within
     * seekRadius, looking up the target again for each shard; if the lookup yields null the loop
     * returns and any shards already launched keep flying.
     */
    private void spawnShards(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 impactPoint) {
        int shardCount = Math.max(1, values.getInt("shardCount", 3));
        float seekRadius = values.getFloat("seekRadius", 12f);
        for (int i = 0; i < shardCount; i++) {
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, impactPoint, seekRadius, caster);
            if (target == null) return;
            CraftedBlockBoltProjectile shard = new CraftedBlockBoltProjectile(level, caster);
            // The block visual comes from shardBlockVisual, and the impact stats reuse the lance's
            // particle.
            shard.configure(values, "shardBlockVisual", "minecraft:quartz_block");
            shard.setImpactStats(values.getFloat("shardDamage", 3f),
                    values.getFloat("shardBurstRadius", 1.5f),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod")));
            // With gravity off, only the velocity set here and by steerShard moves the shard.
            shard.m_20242_(true);
            shard.m_6034_(impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_);
            float speed = Math.max(0.05f, values.getFloat("shardSpeed", 1.0f));
            // Aimed at the target's mid-height: its position raised by half its bounding-box
            // height.
            Vec3 initialDir = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0)
                    .m_82546_(impactPoint).m_82541_();
            // Zero inaccuracy, so the launch follows initialDir exactly.
            shard.m_6686_(initialDir.f_82479_, initialDir.f_82480_, initialDir.f_82481_, speed, 0f);
            level.m_7967_(shard);
            // Steering starts in the same tick at step 0.
            steerShard(level, caster, values, shard, target, 0);
        }
    }

    private void steerShard(ServerLevel level, LivingEntity caster, ParamValues values,
                            CraftedBlockBoltProjectile shard, LivingEntity target, int step) {
        // Once the shard is removed the chain just ends, so detonateNow is not called on it.
        if (shard.m_213877_()) return;
        // Otherwise a dead caster, a dead target or 60 ticks of steering force a detonation where
        // the shard is.
        if (!caster.m_6084_() || step >= MAX_SHARD_FLIGHT_TICKS || !target.m_6084_()) {
            shard.detonateNow(level);
            return;
        }
        float speed = Math.max(0.05f, values.getFloat("shardSpeed", 1.0f));
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 toTarget = targetCenter.m_82546_(shard.m_20182_());
        // Skipped when the squared distance is at or below 1.0E-4 (0.01 blocks), where normalizing
        // would be unstable, and the previous velocity is kept.
        if (toTarget.m_82556_() > 1.0E-4) {
            // Velocity is reset every tick to point straight at the target at constant speed, so
            // the shard turns instantly.
            shard.m_20256_(toTarget.m_82541_().m_82490_(speed));
        }
        DelayedTaskScheduler.schedule(
                () -> steerShard(level, caster, values, shard, target, step + 1), 1);
    }
}
