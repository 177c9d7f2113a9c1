/*
 * A thrown grenade that, on its first hit, pins itself at the impact point, waits, then fires a
 * spiral of flat SpiralBarrageBoltProjectile shots around that point and removes itself. m_6532_
 * records firePos, and a non-null firePos switches m_8119_ from normal flight to the stationary
 * countdown. m_8119_ advances ticksSinceBolt and boltsFired, and fireBolt reads boltsFired to turn
 * each shot a further slice of the circle.
 */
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

public class SpiralBarrageGrenadeProjectile extends ThrowableItemProjectile {

    private static final int POP_TICKS = 10;          // ticks after landing before bolts start
    private static final int BOLT_INTERVAL_TICKS = 3; // ticks between each bolt fired
    private static final int BURST_DURATION_TICKS = 50; // total ticks for complete spiral
    /**
     * Integer division: 50 / 3 = 16 bolts, so the last one fires 48 ticks after popping.
     */
    private static final int BOLT_COUNT = BURST_DURATION_TICKS / BOLT_INTERVAL_TICKS;
    private static final double BOLT_SPEED = 1.4D;

    private int ticksAlive = 0;
    private boolean popped = false;
    private int boltsFired = 0;
    private int ticksSinceBolt = 0;
    private Vec3 firePos = null;

    public SpiralBarrageGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SpiralBarrageGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SPIRAL_BARRAGE_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SPIRAL_BARRAGE_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05F; // very mild gravity
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the first hit records firePos; later hits leave the pinned spot unchanged.
        if (this.firePos == null && !this.popped) {
            this.firePos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        if (this.firePos == null) {
            super.m_8119_();
            return;
        }
        this.m_6034_(this.firePos.f_82479_, this.firePos.f_82480_, this.firePos.f_82481_);
        // ticksAlive counts from landing, not from the throw, because the flight branch returns
        // before reaching here.
        ++this.ticksAlive;
        if (this.m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) this.m_9236_();

        if (!this.popped) {
            // With POP_TICKS 10 this flips on the tenth landed tick, and no bolt fires on that
            // same tick.
            if (this.ticksAlive >= POP_TICKS) this.popped = true;
            return;
        }

        ++this.ticksSinceBolt;
        // Bolts fire on the 3rd, 6th, ... tick after popping; the 16th one leads to m_146870_.
        if (this.ticksSinceBolt >= BOLT_INTERVAL_TICKS) {
            this.ticksSinceBolt = 0;
            this.fireBolt(level);
            ++this.boltsFired;
            if (this.boltsFired >= BOLT_COUNT) {
                this.m_146870_();
            }
        }
    }

    private void fireBolt(ServerLevel level) {
        LivingEntity shooterLiving = (this.m_19749_() instanceof LivingEntity e) ? e : null;

        // boltsFired is read before it is incremented, so bolt 0 goes along +X, bolt 4 along +Z,
        // each step turning 22.5 degrees.
        double angle = ((double) this.boltsFired / (double) BOLT_COUNT) * Math.PI * 2.0D;
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);

        SpiralBarrageBoltProjectile bolt = new SpiralBarrageBoltProjectile(this.m_9236_(), shooterLiving);
        // Each bolt starts 0.3 blocks above the pinned point with a purely horizontal speed of
        // 1.4.
        bolt.m_6034_(this.firePos.f_82479_, this.firePos.f_82480_ + 0.3D, this.firePos.f_82481_);
        bolt.m_20334_(dx * BOLT_SPEED, 0.0D, dz * BOLT_SPEED);
        level.m_7967_(bolt);
    }
}
