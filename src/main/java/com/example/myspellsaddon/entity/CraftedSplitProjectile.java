package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Split — on impact, runs the parent's impact handling and then spawns secondary projectiles
 * from the impact point along the primary's flight direction, configured from the same
 * parameter map.
 *
 * <p>Subclasses {@link CraftedImpactProjectile}; the parent's impact behaviour stays on the
 * primary.
 */
public class CraftedSplitProjectile extends CraftedImpactProjectile {

    /**
     * Kept so the secondary projectiles are built from the same parameters as the primary.
     */
    private ParamValues values;

    public CraftedSplitProjectile(EntityType<? extends CraftedImpactProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSplitProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_SPLIT.get(),
                level, thrower);
    }

    @Override
    public void configure(ParamValues p) {
        super.configure(p);
        this.values = p;
    }

    @Override
    protected void onImpact(ServerLevel sl) {
        // Parent impact handling runs first, then the split spawns from the same point.
        super.onImpact(sl);
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        var velocity = this.m_20184_();
        // Fall back to +Z when the projectile has (almost) stopped.
        Vec3 forward = velocity.m_82556_() > 0.01 ? velocity.m_82541_() : new Vec3(0, 0, 1);
        SpellMakerUtil.spawnSplitSecondaries(sl, owner, this.m_20182_(), forward, values);
    }
}
