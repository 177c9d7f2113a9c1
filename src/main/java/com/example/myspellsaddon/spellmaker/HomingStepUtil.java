package com.example.myspellsaddon.spellmaker;

import net.minecraft.world.phys.Vec3;

/**
 * Homing movement math for steerable projectiles.
 */
public final class HomingStepUtil {
    private HomingStepUtil() {}

    /**
     * Result of one homing tick; when arrived is true, position equals the target and heading is
     * passed through unchanged.
     */
    public static final class Step {
        public final Vec3 position;
        public final Vec3 heading;
        public final boolean arrived;

        public Step(Vec3 position, Vec3 heading, boolean arrived) {
            this.position = position;
            this.heading = heading;
            this.arrived = arrived;
        }
    }

    /**
     * Advance one tick of homing flight. If {@code distanceToTarget <= stepLength} the projectile
     * is treated as arrived and snapped to {@code target}.
     * Otherwise the heading is nudged {@code turnFactor} toward the target (0 = no turn → straight,
     * 1 = fully homing) and the projectile steps {@code stepLength} along the normalized heading.
     */
    public static Step step(Vec3 current, Vec3 heading, Vec3 target, double stepLength, float turnFactor) {
        Vec3 toTarget = target.m_82546_(current);
        double distance = toTarget.m_82553_();
        if (distance <= stepLength) {
            return new Step(target, heading, true);
        }
        // distance is above stepLength here, so it is positive when stepLength is at least zero
        // and the division stays finite.
        Vec3 directionToTarget = toTarget.m_82490_(1.0D / distance);

        // A near-zero heading (squared length up to 0.01) has no usable direction, so the
        // projectile starts by flying straight at the target.
        Vec3 currentHeading = heading.m_82556_() > 1.0E-2
                ? heading.m_82541_()
                : directionToTarget;

        // Linear blend of two unit vectors; e.g. turnFactor 0.25 weights the old heading 0.75 and
        // the target direction 0.25.
        Vec3 blended = currentHeading.m_82490_(1.0D - turnFactor)
                .m_82549_(directionToTarget.m_82490_(turnFactor));
        // Opposite headings blended near 0.5 can cancel to almost zero; normalizing that would be
        // unstable, so it falls back to aiming at the target.
        Vec3 newHeading = blended.m_82556_() > 1.0E-4
                ? blended.m_82541_()
                : directionToTarget;

        return new Step(current.m_82549_(newHeading.m_82490_(stepLength)), newHeading, false);
    }
}
