package com.example.myspellsaddon.entity.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Targets whatever last hurt the owner; works with any {@code LivingEntity} owner.
 */
public class SummonDefendOwnerGoal extends Goal {
    private final Mob mob;
    private final LivingEntity owner;
    private long lastReactedTimestamp = -1L;

    public SummonDefendOwnerGoal(Mob mob, LivingEntity owner) {
        this.mob = mob;
        this.owner = owner;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (!owner.m_6084_()) {
            return false;
        }
        LivingEntity attacker = owner.m_21188_();
        if (attacker == null || !attacker.m_6084_() || attacker == mob) {
            return false;
        }
        // Same hurt timestamp means this attack was already answered, so a dropped target is not
        // re-acquired from it.
        if (owner.m_21213_() == lastReactedTimestamp) {
            return false;
        }
        return mob.m_5448_() != attacker;
    }

    @Override
    public void m_8056_() {
        lastReactedTimestamp = owner.m_21213_();
        // Reads the attacker again at start, which matches what canUse saw within the same tick.
        mob.m_6710_(owner.m_21188_());
    }

    // Fire-once: the target is set in start and the goal stops right after.
    @Override
    public boolean m_8045_() {
        return false;
    }
}
