/*
 * Chases the mob's current target and deals damage through SpellMakerUtil.applyDamage when in
 * range, on a fixed cooldown. Other goals choose the target; this one runs only while a live
 * target is set, and it stops navigation when it ends. Damage, school and damage-over-time
 * settings are fixed at construction and passed unchanged on each hit, together with the owner.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class SummonMeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final LivingEntity owner;
    private final float damage;
    private final String school;
    private final boolean damageOverTime;
    private final int dotDurationTicks;
    private final int dotTickInterval;
    /**
     * Stored squared so the per-tick check compares directly with m_20280_; a range of 3 gives 9.
     */
    private final double attackRangeSqr;
    private final int attackCooldownTicks;
    private final double speedModifier;

    /**
     * Zero means an attack may happen on this tick.
     */
    private int ticksUntilNextAttack;

    public SummonMeleeAttackGoal(PathfinderMob mob, LivingEntity owner, float damage, String school,
            boolean damageOverTime, int dotDurationTicks, int dotTickInterval, double attackRange,
            int attackCooldownTicks, double speedModifier) {
        this.mob = mob;
        this.owner = owner;
        this.damage = damage;
        this.school = school;
        this.damageOverTime = damageOverTime;
        this.dotDurationTicks = dotDurationTicks;
        this.dotTickInterval = dotTickInterval;
        this.attackRangeSqr = attackRange * attackRange;
        this.attackCooldownTicks = attackCooldownTicks;
        this.speedModifier = speedModifier;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        // Resetting to 0 lets the first hit land on the first tick the target is in range.
        ticksUntilNextAttack = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }

        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Pathing is renewed every tick before the cooldown check, so the mob keeps chasing while
        // it waits.
        mob.m_21573_().m_5624_(target, speedModifier);

        double distanceSq = mob.m_20280_(target);
        // The cooldown runs down whether or not the target is in range. Once it reaches 0 it stays
        // there, so the hit lands as soon as the target comes within range.
        if (ticksUntilNextAttack > 0) {
            ticksUntilNextAttack--;
            return;
        }

        if (distanceSq > attackRangeSqr || !(mob.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        // With a cooldown of 20, an attack at tick T sets 20, the next 20 ticks count it down to
        // 0, and the next attack comes at T+21.
        ticksUntilNextAttack = attackCooldownTicks;
        SpellMakerUtil.applyDamage(server, mob, owner, target, damage, school, damageOverTime,
                dotDurationTicks, dotTickInterval);
    }
}
