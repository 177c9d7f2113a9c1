package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Spawned by {@link BlackHoleOrbitGrenadeProjectile} — orbits around a fixed
 * origin point for {@link #ORBIT_TICKS}, then flies outward and damages the
 * first living entity it touches.
 */
public class BlackHoleOrbitPelletProjectile extends ThrowableItemProjectile {

    private static final float DAMAGE = 30.0f;
    private static final int ORBIT_TICKS = 20;        // 1 second orbit
    private static final double ORBIT_RADIUS = 1.2;
    private static final double ORBIT_ANGULAR_SPEED = 0.5; // radians per tick
    private static final double OUTWARD_SPEED = 1.2;
    private static final int MAX_LIFETIME_TICKS = 100;

    private Vec3 center = null;
    private double startAngle = 0;
    private int ticksAlive = 0;
    private boolean released = false;

    public BlackHoleOrbitPelletProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public BlackHoleOrbitPelletProjectile(Level level, LivingEntity thrower) {
        // Uses the type-only super constructor, so the owner is set explicitly and stays unset for
        // a null thrower.
        super(ModEntities.BLACK_HOLE_ORBIT_PELLET.get(), level);
        if (thrower != null) m_5602_(thrower);
    }

    /** Set by {@link BlackHoleOrbitGrenadeProjectile} after spawning. */
    public void setOrbit(Vec3 center, double startAngle) {
        this.center = center;
        this.startAngle = startAngle;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.BLACK_HOLE_ORBIT_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        // No gravity, so after release the pellet flies level along its outward line.
        return 0.0f;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;
        // Non-living entities neither take damage nor remove the pellet.
        if (!(result.m_82443_() instanceof LivingEntity target)) return;
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        target.m_6469_(m_269291_().m_269104_(this, owner), DAMAGE);
        m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        // Entity hits are handled by the entity-hit method; only block hits reach the check below.
        if (result instanceof EntityHitResult) return;
        // A block hit during the orbit is ignored, so orbiting pellets pass walls; after release
        // they are removed.
        if (released) m_146870_();
    }

    @Override
    public void m_8119_() {
        // The client, and any pellet without an orbit set, just runs normal projectile movement.
        if (m_9236_().f_46443_ || center == null) {
            super.m_8119_();
            return;
        }

        ticksAlive++;
        // Hard cap of 100 ticks, about 80 of them after release, so missed pellets always despawn.
        if (ticksAlive >= MAX_LIFETIME_TICKS) {
            m_146870_();
            return;
        }

        if (ticksAlive < ORBIT_TICKS) {
            // Pin the pellet to a circle around the original detonation center.
            double angle = startAngle + ORBIT_ANGULAR_SPEED * ticksAlive;
            double px = center.f_82479_ + Math.cos(angle) * ORBIT_RADIUS;
            double pz = center.f_82481_ + Math.sin(angle) * ORBIT_RADIUS;
            m_6034_(px, center.f_82480_, pz);
            // Zero velocity, otherwise base projectile momentum/gravity would fight the forced position.
            m_20256_(Vec3.f_82478_);
            super.m_8119_();
            return;
        }

        if (!released) {
            released = true;
            // Fly straight out from the center along the radius at the end of the orbit.
            double angle = startAngle + ORBIT_ANGULAR_SPEED * ORBIT_TICKS;
            Vec3 outward = new Vec3(Math.cos(angle), 0, Math.sin(angle)).m_82490_(OUTWARD_SPEED);
            m_20256_(outward);
        }
        super.m_8119_();
    }
}
