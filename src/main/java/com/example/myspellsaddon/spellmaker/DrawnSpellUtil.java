package com.example.myspellsaddon.spellmaker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared aiming, targeting and ally checks for drawn spells.
 */
public final class DrawnSpellUtil {
    private DrawnSpellUtil() {
    }

    /** Precise aim point of the caster's cursor (true 3D, not ground-snapped). */
    public static Vec3 lookPoint(ServerLevel level, LivingEntity owner, float partialTick) {
        return SpellMakerUtil.getTargetedPoint(level, owner, partialTick);
    }

    /**
     * Where the caster is actually aiming at an enemy: the centre of a nearby
     * living entity along the look ray. Falls back to {@link #lookPoint} when no
     * enemy sits under the cursor.
     */
    public static Vec3 enemyAimPoint(ServerLevel level, LivingEntity owner, float partialTick) {
        LivingEntity target = aimedEnemy(level, owner, partialTick);
        return target != null ? target.m_20191_().m_82399_() : lookPoint(level, owner, partialTick);
    }

    /** Feet position of the aimed enemy, or {@link #lookPoint} when there is none. */
    public static Vec3 enemyFeetPoint(ServerLevel level, LivingEntity owner, float partialTick) {
        LivingEntity target = aimedEnemy(level, owner, partialTick);
        return target != null ? target.m_20182_() : lookPoint(level, owner, partialTick);
    }

    /** {@link #enemyFeetPoint} snapped to the ground. */
    public static Vec3 enemyGroundPoint(ServerLevel level, LivingEntity owner, float partialTick) {
        return SpellMakerUtil.groundSnap(level, owner, enemyFeetPoint(level, owner, partialTick));
    }

    /** The caster's look point snapped to the ground. */
    public static Vec3 groundLookPoint(ServerLevel level, LivingEntity owner, float partialTick) {
        return SpellMakerUtil.groundSnap(level, owner, lookPoint(level, owner, partialTick));
    }

    /** True once the caster is dead or removed, time is up, or they sneak after the first few ticks. */
    public static boolean finished(LivingEntity owner, int elapsed, int maxTicks) {
        return !owner.m_6084_()
                || owner.m_213877_()
                || elapsed >= maxTicks
                || (elapsed > 6 && owner.m_6144_());
    }

    /** Self, same team, entities owned by the caster, or two players. */
    public static boolean isAlly(LivingEntity owner, LivingEntity target) {
        if (target == owner || target.m_7307_(owner)) return true;
        if (owner.m_20148_().equals(SpellEntityGuard.ownerOf(target))) return true;
        if (target instanceof net.minecraft.world.entity.OwnableEntity ownable
                && owner.m_20148_().equals(ownable.m_21805_())) {
            return true;
        }
        // Any two players count as allies, so player-cast spells never treat other players as
        // enemies.
        return owner instanceof net.minecraft.world.entity.player.Player
                && target instanceof net.minecraft.world.entity.player.Player;
    }

    public static java.util.List<LivingEntity> enemiesNear(ServerLevel level, LivingEntity owner,
                                                           Vec3 center, double radius) {
        // The owner is passed to gatherInRadius here, while alliesNear passes null. Allies are
        // then filtered out.
        return SpellMakerUtil.gatherInRadius(level, center, radius, owner).stream()
                .filter(entity -> !isAlly(owner, entity))
                .toList();
    }

    public static java.util.List<LivingEntity> alliesNear(ServerLevel level, LivingEntity owner,
                                                          Vec3 center, double radius) {
        java.util.List<LivingEntity> allies = new java.util.ArrayList<>(
                SpellMakerUtil.gatherInRadius(level, center, radius, null));
        allies.removeIf(entity -> !isAlly(owner, entity));
        return allies;
    }

    /** Configured block id with a safe fallback when the item is missing. */
    public static net.minecraft.world.level.block.state.BlockState blockOf(
            ParamValues params, String key, String fallbackKey,
            net.minecraft.world.level.block.Block fallback) {
        net.minecraft.world.item.Item item = SpellMakerUtil.resolveItem(
                params.getResourceLocation(key, fallbackKey));
        if (item instanceof net.minecraft.world.item.BlockItem blockItem
                && blockItem.m_40614_() != net.minecraft.world.level.block.Blocks.f_50016_) {
            return blockItem.m_40614_().m_49966_();
        }
        return fallback.m_49966_();
    }

    /** The block just above the ground snap of {@code point} (placement target). */
    public static net.minecraft.core.BlockPos groundBlock(ServerLevel level,
                                                          LivingEntity owner, Vec3 point) {
        Vec3 snapped = SpellMakerUtil.groundSnap(level, owner, point);
        // Nudged 0.01 up so a snap landing exactly on a block's top face resolves to the space
        // above it.
        return net.minecraft.core.BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_ + 0.01, snapped.f_82481_);
    }

    public static LivingEntity aimedEnemy(ServerLevel level, LivingEntity owner, float partialTick) {
        Vec3 eye = owner.m_146892_();
        Vec3 look = owner.m_20154_().m_82541_();
        // The ray length equals the distance to the look point, so entities behind the aimed
        // surface are not considered.
        double range = eye.m_82554_(lookPoint(level, owner, partialTick));
        Vec3 rayEnd = eye.m_82549_(look.m_82490_(range));
        // The box spanning the ray is grown by 3 blocks so near misses are still found as
        // candidates.
        AABB search = new AABB(eye, rayEnd).m_82400_(3.0);

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        LivingEntity nearest = null;
        double nearestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                e -> e != owner && e.m_6084_() && !e.m_5833_() && !isAlly(owner, e))) {
            // Direct ray hit wins outright.
            var hit = candidate.m_20191_().m_82400_(0.3).m_82371_(eye, rayEnd);
            if (hit.isPresent()) {
                double dist = eye.m_82557_(hit.get());
                if (dist < bestDist) {
                    bestDist = dist;
                    best = candidate;
                }
                continue;
            }
            // Fallback: prefer an entity close to the ray, but only when terrain
            // does not block the line of sight to it.
            Vec3 center = candidate.m_20191_().m_82399_();
            double along = center.m_82546_(eye).m_82526_(look);
            // Near-miss candidates must lie in front of the eye and at most 2 blocks past the look
            // point.
            if (along <= 0.0 || along > range + 2.0) continue;
            Vec3 axis = eye.m_82549_(look.m_82490_(along));
            double off = axis.m_82554_(center);
            // The allowed off-axis distance widens with range. For a target 0.6 wide at 20 blocks
            // along: 0.3 + 0.8 + 1.6 = 2.7.
            double tolerance = candidate.m_20205_() * 0.5 + 0.8 + along * 0.08;
            if (off > tolerance) continue;
            var blocked = level.m_45547_(new ClipContext(eye, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            // Only terrain hit more than 0.5 blocks before the centre counts as blocking, so a
            // target standing against a wall is not rejected.
            if (blocked.m_6662_() != HitResult.Type.MISS
                    && blocked.m_82450_().m_82557_(eye) < center.m_82557_(eye) - 0.5) {
                continue;
            }
            // Mostly relative off-axis distance, with a small bias toward nearer targets. Any
            // direct hit beats every near-miss.
            double score = off / tolerance + along * 0.01;
            if (score < nearestScore) {
                nearestScore = score;
                nearest = candidate;
            }
        }
        return best != null ? best : nearest;
    }
}
