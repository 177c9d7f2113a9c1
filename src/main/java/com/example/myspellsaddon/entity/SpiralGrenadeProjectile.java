package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * This class only supplies the item, stats and a radius curve; the motion comes from the parent
 * class.
 */
public class SpiralGrenadeProjectile extends CorkscrewGrenadeProjectile {

    private static final float DAMAGE = 50.0F;
    private static final float RADIUS = 4.0F;

    // Max radius in blocks that the spiral's swing circles reach
    private static final double MAX_SPIN_RADIUS = 2.2D;
    // Radius added per tick as the spiral opens up
    private static final double GROWTH_PER_TICK = 0.05D;

    public SpiralGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public SpiralGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SPIRAL_GRENADE.get(), level, shooter);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SPIRAL_GRENADE.get();
    }

    @Override
    protected float getDamage() {
        return DAMAGE;
    }

    @Override
    protected float getExplosionRadius() {
        return RADIUS;
    }

    /**
     * Radius grows linearly with the tick count, capped at MAX_SPIN_RADIUS.
     */
    @Override
    protected double spinRadius(int ticks) {
        // Negative ticks give zero. The cap is reached at 2.2 / 0.05 = 44 ticks.
        return Math.min(MAX_SPIN_RADIUS, GROWTH_PER_TICK * Math.max(0, ticks));
    }
}
