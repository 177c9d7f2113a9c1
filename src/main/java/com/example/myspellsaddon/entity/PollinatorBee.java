/*
 * Drives a short-lived bee that flies at one homing target and stacks a POLLINATED effect on it.
 * On the server, m_8119_ ages the bee and removes it when the target is null, m_6084_ is false, or
 * LIFETIME_TICKS has passed. Otherwise it steers toward the target's box centre and, within 0.8
 * blocks and at most once per STING_INTERVAL_TICKS, calls pollinate. pollinate raises the effect
 * amplifier by one up to MAX_STACKS and refreshes its duration.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PollinatorBee extends Bee {
    /**
     * 120 ticks, which allows at most 6 stings at the 20-tick interval.
     */
    private static final int    LIFETIME_TICKS = 6 * 20;
    private static final int    STING_INTERVAL_TICKS = 20;
    private static final int    MAX_STACKS = 5;
    private static final int    POLLINATED_DURATION_TICKS = 80;
    private static final double TURN_STRENGTH = 0.25;
    private static final double CONTACT_DISTANCE_SQR = 0.8 * 0.8;
    private static final double FLIGHT_SPEED = 0.5;

    private LivingEntity owner;
    private LivingEntity homingTarget;
    private int ticksAlive = 0;
    /**
     * Starts at the full interval, so the first contact stings at once instead of waiting 20
     * ticks.
     */
    private int ticksSinceContact = STING_INTERVAL_TICKS;

    public PollinatorBee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
        this.f_21345_.m_262460_(g -> true);
        this.f_21346_.m_262460_(g -> true);
        this.m_20242_(true);
    }

    public void setOwner(LivingEntity owner) { this.owner = owner; }
    public void setHomingTarget(LivingEntity t) { this.homingTarget = t; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;

        ticksAlive++;
        ticksSinceContact++;

        // The parent tick has already run, so removal takes effect after this tick's vanilla
        // update.
        if (homingTarget == null || !homingTarget.m_6084_() || ticksAlive >= LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        // Homing flight
        steerToward(homingTarget);

        // Periodic pollination on contact
        if (this.m_20280_(homingTarget) <= CONTACT_DISTANCE_SQR && ticksSinceContact >= STING_INTERVAL_TICKS) {
            ticksSinceContact = 0;
            pollinate(homingTarget);
        }
    }

    private void steerToward(LivingEntity target) {
        Vec3 desired = target.m_20191_().m_82399_().m_82546_(m_20182_());
        if (desired.m_82556_() < 0.01) return;
        Vec3 current = m_20184_();
        // Keeps at least FLIGHT_SPEED (0.5), so a bee slowed by contact still closes in.
        double speed = Math.max(current.m_82553_(), FLIGHT_SPEED);
        Vec3 newDir = current.m_82556_() > 0.01 ? current.m_82541_() : desired.m_82541_();
        // A 75/25 blend of current and desired direction; TURN_STRENGTH is higher here than in
        // PiranhaSubProjectile, so the bee turns faster.
        newDir = newDir.m_82490_(1.0 - TURN_STRENGTH).m_82549_(desired.m_82541_().m_82490_(TURN_STRENGTH));
        this.m_20256_(newDir.m_82541_().m_82490_(speed));
        m_21391_(target, 30F, 30F);
    }

    private void pollinate(LivingEntity target) {
        MobEffectInstance existing = target.m_21124_(ModMobEffects.POLLINATED.get());
        // Stacks are amplifier + 1, and a missing effect counts as 0 stacks.
        int currentStacks = existing != null ? existing.m_19564_() + 1 : 0;
        // Example: amplifier 2 means 3 stacks, which become 4 and are stored as amplifier 3. At 5
        // stacks (amplifier 4) the count stays capped.
        int newStacks = Math.min(currentStacks + 1, MAX_STACKS);
        // Every sting resets the duration to 80 ticks, so regular stings keep the stacks alive.
        target.m_7292_(new MobEffectInstance(ModMobEffects.POLLINATED.get(), POLLINATED_DURATION_TICKS, newStacks - 1, false, true));
    }
}
