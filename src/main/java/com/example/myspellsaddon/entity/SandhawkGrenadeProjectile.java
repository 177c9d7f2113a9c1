package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A hurled Sandhawk Grenade that, after sailing a few blocks (or on impact),
 * splits into a volley of Magic Missile bolts that scatter off in different
 * directions.
 */
public class SandhawkGrenadeProjectile extends ThrowableItemProjectile {

    /** Distance travelled before the munition splits into the missile volley. */
    private static final double FOCUS_DISTANCE = 6.0;
    /** Speed each split bolt inherits on launch. */
    private static final double BOLT_SPEED = 1.4;

    /**
     * Fan of split directions, expressed as (horizontal, vertical) offsets applied
     * around the grenade's original heading.
     */
    private static final double[][] SPREAD_OFFSETS = {
            {-1.00, 0.15}, { 1.00, 0.15},
            {-0.65, 0.05}, { 0.65, 0.05},
            {-0.30,-0.05}, { 0.30,-0.05},
            { 0.00, 0.25}, { 0.00,-0.20}
    };

    /**
     * Captured on the first tick rather than in a constructor, so it is the position the grenade
     * actually starts ticking from.
     */
    private Vec3 origin;
    private boolean split = false;

    public SandhawkGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SandhawkGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SANDHAWK_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SANDHAWK_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    public void m_8119_() {
        // Null until the first tick; after that the split distance is measured from this fixed
        // point.
        if (origin == null) {
            origin = this.m_20182_();
        }
        super.m_8119_();
        // Only the server splits, because bolts are spawned into a ServerLevel; the split flag
        // stops a second volley on a later tick.
        if (!split && !this.m_9236_().f_46443_
                && this.m_20182_().m_82554_(origin) >= FOCUS_DISTANCE) {
            split((ServerLevel) this.m_9236_());
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // An impact before six blocks still splits, and the flag keeps a hit after a distance
        // split from firing again.
        if (!split && !this.m_9236_().f_46443_) {
            split((ServerLevel) this.m_9236_());
        }
    }

    private void split(ServerLevel level) {
        // Both the tick path and the impact path can reach this in the same tick, so the flag is
        // set before any bolt spawns.
        if (split) return;
        split = true;

        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        Vec3 at = this.m_20182_();
        // A near-zero velocity has no usable direction, so it falls back to +Z instead of
        // normalising noise.
        Vec3 forward = this.m_20184_().m_82556_() > 0.01 ? this.m_20184_().m_82541_() : new Vec3(0, 0, 1);
        // Two perpendicular axes stable for the grenade's current heading.
        Vec3 ref = Math.abs(forward.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // The reference axis switches to X when heading is almost vertical, since a cross product
        // with a parallel Y axis would be near zero.
        Vec3 right = forward.m_82537_(ref).m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();

        for (double[] spread : SPREAD_OFFSETS) {
            // Example: offset (1.00, 0.15) adds a full unit of right and 0.15 of up to forward,
            // about 45 degrees right and slightly raised, then normalises so every bolt has speed
            // 1.4.
            Vec3 dir = forward
                    .m_82549_(right.m_82490_(spread[0]))
                    .m_82549_(up.m_82490_(spread[1]))
                    .m_82541_();
            MagicMissileBoltProjectile bolt = new MagicMissileBoltProjectile(this.m_9236_(), owner);
            bolt.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            bolt.m_20256_(dir.m_82490_(BOLT_SPEED));
            level.m_7967_(bolt);
        }

        this.m_146870_();
    }
}
