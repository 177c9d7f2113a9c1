package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.entity.ai.SummonAggroNearbyGoal;
import com.example.myspellsaddon.entity.ai.SummonDespawnGoal;
import com.example.myspellsaddon.entity.ai.SummonMeleeAttackGoal;
import com.example.myspellsaddon.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A cod-based summoned piranha. Inside an optional vortex zone it counts as being
 * in water. Carries summon owner data and aggressive goals like other crafted summons.
 */
public class CraftedPiranha extends Cod {

    private Vec3 vortexCenter;
    private float vortexRadius;

    public CraftedPiranha(EntityType<? extends Cod> type, Level level) {
        super(type, level);
    }

    public CraftedPiranha(Level level) {
        super(ModEntities.CRAFTED_PIRANHA.get(), level);
    }

    /** Sets the zone in which the piranha behaves as if in water. */
    public void setVortexZone(Vec3 center, float radius) {
        this.vortexCenter = center;
        this.vortexRadius = radius;
    }

    private boolean inVortexZone() {
        // Compares squared distances so no square root is needed, e.g. radius 4 admits a squared
        // distance of up to 16.
        return vortexCenter != null && this.m_20238_(vortexCenter) <= (double) vortexRadius * vortexRadius;
    }

    @Override
    public boolean m_20069_() {
        // While cruising the vortex, behave as swimming.
        return inVortexZone() || super.m_20069_();
    }

    /** Apply summon metadata + combat goals after spawn. */
    public void configureCombatAi(LivingEntity owner, float damage, float speed, int attackIntervalTicks,
                                   String school, int durationTicks) {
        // The owner UUID is stored in persistent data so other code can tell whose summon this is.
        this.getPersistentData().m_128362_("myspellsaddon:summonOwner", owner.m_20148_());
        // Every existing target goal is cleared so the fish only targets through the aggro goal
        // added below.
        this.f_21346_.m_262460_(g -> true);
        // A duration of zero or less means the summon never despawns on its own.
        if (durationTicks > 0) {
            this.f_21345_.m_25352_(0, new SummonDespawnGoal(this, durationTicks));
        }
        this.f_21345_.m_25352_(2, new SummonMeleeAttackGoal(this, owner, damage, school,
                false, 0, 0, speed, attackIntervalTicks, 1.0D));
        // Aggro searches 16 blocks around the owner's UUID. Target priority 1 and goal priority 2
        // are separate goal sets.
        this.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(this, 16.0D, owner.m_20148_(), true));
    }
}
