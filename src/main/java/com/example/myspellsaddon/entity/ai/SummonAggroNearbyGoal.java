package com.example.myspellsaddon.entity.ai;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

/**
 * Target goal used by summons: picks the nearest alive, non-invulnerable hostile (or any
 * living entity, when {@code targetAnyLiving} is true) in range that isn't the summon itself,
 * the owner or a sibling summon.
 */
public class SummonAggroNearbyGoal extends Goal {
    private final Mob mob;
    private final double range;
    private final UUID ownerId;
    private final boolean targetAnyLiving;

    public SummonAggroNearbyGoal(Mob mob, double range, UUID ownerId) {
        this(mob, range, ownerId, false);
    }

    public SummonAggroNearbyGoal(Mob mob, double range, UUID ownerId, boolean targetAnyLiving) {
        this.mob = mob;
        this.range = range;
        this.ownerId = ownerId;
        this.targetAnyLiving = targetAnyLiving;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        // Only picks a target when the mob has none, so it never overrides a current target.
        if (mob.m_5448_() != null) {
            return false;
        }
        return findTarget() != null;
    }

    @Override
    public void m_8056_() {
        LivingEntity target = findTarget();
        if (target != null) {
            mob.m_6710_(target);
        }
    }

    // Fire-once: the target is set in start and the goal stops right after.
    @Override
    public boolean m_8045_() {
        return false;
    }

    private LivingEntity findTarget() {
        // Search box is the mob's own bounding box grown by range on every side, so reach is per
        // axis, not a sphere.
        AABB box = mob.m_20191_().m_82400_(range);
        return mob.m_9236_().m_6443_(LivingEntity.class, box, entity -> {
            // Entities that are dead, invulnerable or the mob itself are skipped; without
            // targetAnyLiving only Enemy types qualify.
            if (!(targetAnyLiving || (entity instanceof Enemy)) || !entity.m_6084_() || entity.m_20147_() || entity == mob) {
                return false;
            }
            // Never lock onto the owner or anything the owner has also summoned.
            if (isOwner(entity) || isSiblingSummon(entity)) {
                return false;
            }
            return true;
        }).stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
    }

    private boolean isOwner(LivingEntity entity) {
        // A null ownerId means no entity counts as the owner.
        return ownerId != null && ownerId.equals(entity.m_20148_());
    }

    private boolean isSiblingSummon(LivingEntity entity) {
        // Sibling status comes only from the UUID stored under this persistent-data key; entities
        // without it never match.
        if (ownerId == null || !entity.getPersistentData().m_128403_("myspellsaddon:summonOwner")) {
            return false;
        }
        return ownerId.equals(entity.getPersistentData().m_128342_("myspellsaddon:summonOwner"));
    }
}
