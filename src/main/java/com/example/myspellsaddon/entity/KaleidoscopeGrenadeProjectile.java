package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Kaleidoscope Grenade. Flies along its trajectory like the other trajectory
 * grenades. A first-generation grenade spawns a duplicate every
 * {@value #DUPLICATE_INTERVAL_TICKS} flight ticks, up to
 * {@value #MAX_DUPLICATES} in total. Each duplicate is turned off the current
 * heading by a further {@value #ROTATION_STEP_DEGREES} degrees around it.
 * Duplicates do not spawn duplicates of their own.
 */
public class KaleidoscopeGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 45.0F;
    private static final float RADIUS = 3.0F;
    private static final int DUPLICATE_INTERVAL_TICKS = 10;
    private static final int MAX_DUPLICATES = 6;
    private static final double ROTATION_STEP_DEGREES = 40.0;

    /**
     * Zero marks a thrown grenade; only generation 0 spawns duplicates, so each copy is set to 1
     * and the fan never grows past MAX_DUPLICATES.
     */
    private int generation = 0;
    private int duplicatesSpawned = 0;
    private double rotationAngle = 0.0;

    public KaleidoscopeGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public KaleidoscopeGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.KALEIDOSCOPE_GRENADE.get(), level);
        if (thrower != null) {
            m_5602_(thrower);
        }
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    protected Item m_7881_() {
        return ModItems.KALEIDOSCOPE_GRENADE.get();
    }

    @Override
    protected float getDamage() {
        return DAMAGE;
    }

    @Override
    protected float getExplosionRadius() {
        return RADIUS;
    }

    @Override
    protected Vec3 reshapeVelocity(Vec3 velocity, int flightTicks) {
        // Runs on the server only; with a 10-tick interval and 6 duplicates, copies appear on
        // flight ticks that are multiples of 10 until six have spawned.
        if (generation == 0 && duplicatesSpawned < MAX_DUPLICATES
                && flightTicks % DUPLICATE_INTERVAL_TICKS == 0
                && m_9236_() instanceof ServerLevel serverLevel) {
            spawnDuplicate(serverLevel, velocity);
        }
        return velocity;
    }

    private void spawnDuplicate(ServerLevel serverLevel, Vec3 velocity) {
        // A near-zero velocity has no heading to build a frame around, so no duplicate is spawned
        // and the counter is left unchanged.
        if (velocity.m_82556_() < 1e-06) {
            return;
        }
        duplicatesSpawned++;
        // The angle accumulates per duplicate: 40, 80, ... 240 degrees for the six copies, so they
        // spread around the heading.
        rotationAngle += ROTATION_STEP_DEGREES;

        LivingEntity thrower = (m_19749_() instanceof LivingEntity l) ? l : null;

        // Orthonormal frame around the current heading
        Vec3 forward = velocity.m_82541_();
        // When the heading is almost vertical, crossing it with the Y axis would give a near-zero
        // vector, so the X axis is used instead.
        Vec3 side = forward.m_82537_(Math.abs(forward.f_82480_) > 0.99 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0))
                .m_82541_();
        Vec3 up = side.m_82537_(forward).m_82541_();

        // Tilt the heading towards the rotating offset direction
        double angle = Math.toRadians(rotationAngle);
        // The offset has length 0.5 before normalising, so each copy leaves atan(0.5), about 26.6
        // degrees, off the current heading.
        Vec3 direction = forward.m_82549_(side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)))
                .m_82490_(0.5)).m_82541_();

        KaleidoscopeGrenadeProjectile duplicate = new KaleidoscopeGrenadeProjectile(m_9236_(), thrower);
        duplicate.setGeneration(generation + 1);
        duplicate.m_6034_(m_20185_(), m_20186_(), m_20189_());
        // The copy keeps the parent's speed and changes only its direction.
        duplicate.m_20256_(direction.m_82490_(velocity.m_82553_()));
        serverLevel.m_7967_(duplicate);
    }
}
