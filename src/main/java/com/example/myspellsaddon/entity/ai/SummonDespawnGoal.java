/*
 * Counts down a fixed lifetime for a summoned mob and removes it when the time is used up, with a
 * particle burst when the level is a ServerLevel. Its m_8036_ and m_8045_ overrides always return
 * true and it claims no goal flags, so it runs alongside the mob's other goals.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class SummonDespawnGoal extends Goal {
    private final Mob mob;
    /**
     * This counter goes down by one per m_8037_ call; a starting value of 1 or less removes the
     * mob on its first call.
     */
    private int ticksRemaining;

    public SummonDespawnGoal(Mob mob, int ticksRemaining) {
        this.mob = mob;
        this.ticksRemaining = ticksRemaining;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        return true;
    }

    @Override
    public boolean m_8045_() {
        return true;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        ticksRemaining--;
        if (ticksRemaining <= 0) {
            if (mob.m_9236_() instanceof ServerLevel server) {
                // Spawns 20 particles at the mob's mid-height, spread by 30% of its width and
                // height.
                server.m_8767_(ParticleTypes.f_123760_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.5D, mob.m_20189_(),
                        20, mob.m_20205_() * 0.3D, mob.m_20206_() * 0.3D, mob.m_20205_() * 0.3D, 0.05D);
            }
            mob.m_146870_();
        }
    }
}
