// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.monster;

/** A mob that attacks from afar. */
public interface RangedAttackMob {
    /** Fires at the target; the power scales the shot (1 = full). */
    void m_6504_(net.minecraft.world.entity.LivingEntity target, float power);
}
