package com.example.myspellsaddon.entity.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Targets whatever the owner just hurt; works with any {@code LivingEntity} owner.
 */
public class SummonAvengeOwnerAttackGoal extends Goal {
    private final Mob mob;
    private final LivingEntity owner;
    private int lastReactedTimestamp = -1;

    public SummonAvengeOwnerAttackGoal(Mob mob, LivingEntity owner) {
        this.mob = mob;
        this.owner = owner;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (!owner.m_6084_()) {
            return false;
        }
        LivingEntity attacking = owner.m_21214_();
        if (attacking == null || !attacking.m_6084_() || attacking == mob) {
            return false;
        }
        // Remembering the timestamp of the owner's last attack stops the goal from re-firing for
        // the same hit after the summon loses or changes target.
        if (owner.m_21215_() == lastReactedTimestamp) {
            return false;
        }
        // Skips when the summon is already targeting this entity.
        return mob.m_5448_() != attacking;
    }

    @Override
    public void m_8056_() {
        // Timestamp is taken before targeting so the next canUse check sees this hit as handled.
        lastReactedTimestamp = owner.m_21215_();
        mob.m_6710_(owner.m_21214_());
    }

    // Fire-once: the target is set in start and the goal stops right after.
    @Override
    public boolean m_8045_() {
        return false;
    }
}
