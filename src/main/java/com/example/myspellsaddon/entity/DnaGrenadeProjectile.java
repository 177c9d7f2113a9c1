/*
 * Makes a trajectory grenade that, on the server, spawns two DnaOrbiterProjectile at its position
 * the first time reshapeVelocity sees a non-zero velocity. Each later call advances helixAngle and
 * places the orbiters at opposite points of a 0.5-radius circle perpendicular to the direction of
 * travel, without changing the grenade's own velocity. On explosion it rebuilds the same frame
 * from helixAngle and releases both orbiters along opposite tangents at speed 1.0. It then calls
 * explode with 50 damage and radius 4.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DnaGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float DAMAGE = 50.0f;
    private static final float RADIUS = 4.0f;
    private static final double HELIX_RADIUS = 0.5;
    /**
     * Radians added per call, so about 12.6 calls make a full turn.
     */
    private static final double HELIX_ANGULAR_SPEED = 0.5;
    private static final double DETACH_SPEED = 1.0;

    private DnaOrbiterProjectile orbiterA;
    private DnaOrbiterProjectile orbiterB;
    private double helixAngle = 0.0;
    /**
     * Set before spawning, so orbiters are created only once even if they later disappear.
     */
    private boolean orbitersSpawned = false;

    public DnaGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public DnaGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.DNA_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.DNA_GRENADE.get();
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
    protected Vec3 reshapeVelocity(Vec3 velocity, int tick) {
        // A near-zero vector cannot be normalized, so that call neither spawns nor moves the
        // orbiters.
        if (velocity.m_82556_() < 1e-6) return velocity;
        Vec3 forward = velocity.m_82541_();

        if (!orbitersSpawned && m_9236_() instanceof ServerLevel serverLevel) {
            orbitersSpawned = true;
            LivingEntity owner = m_19749_() instanceof LivingEntity lo ? lo : null;
            orbiterA = new DnaOrbiterProjectile(m_9236_(), owner);
            orbiterB = new DnaOrbiterProjectile(m_9236_(), owner);
            orbiterA.m_6034_(m_20185_(), m_20186_(), m_20189_());
            orbiterB.m_6034_(m_20185_(), m_20186_(), m_20189_());
            serverLevel.m_7967_(orbiterA);
            serverLevel.m_7967_(orbiterB);
        }

        // Always false on the client, where no orbiters are created.
        if (orbiterA != null && orbiterB != null) {
            helixAngle += HELIX_ANGULAR_SPEED;
            // Switches the reference axis to X when travel is nearly vertical, because forward × Y
            // would be close to zero.
            Vec3 axis = Math.abs(forward.f_82480_) > 0.99
                    ? new Vec3(1.0, 0.0, 0.0)
                    : new Vec3(0.0, 1.0, 0.0);
            // u and v are unit vectors perpendicular to forward and to each other, and they span
            // the orbit plane.
            Vec3 u = forward.m_82537_(axis).m_82541_();
            Vec3 v = u.m_82537_(forward).m_82541_();

            // offsetA is 0.5·(u·cos θ + v·sin θ), e.g. θ=0.5 gives about 0.44u + 0.24v; B sits at
            // the mirrored point.
            Vec3 offsetA = u.m_82490_(Math.cos(helixAngle))
                    .m_82549_(v.m_82490_(Math.sin(helixAngle)))
                    .m_82490_(HELIX_RADIUS);
            Vec3 offsetB = offsetA.m_82490_(-1.0);

            Vec3 pos = m_20182_();
            // followTo has no effect on an orbiter that has already been detached.
            orbiterA.followTo(pos.m_82549_(offsetA));
            orbiterB.followTo(pos.m_82549_(offsetB));
        }

        // Returned unchanged, so the helix does not bend the grenade's path.
        return velocity;
    }

    @Override
    protected void onExplode(ServerLevel level) {
        Vec3 velocity = m_20184_();
        // Falls back to +Z when there is no velocity, so u and v can still be built.
        Vec3 forward = velocity.m_82556_() > 1e-6
                ? velocity.m_82541_()
                : new Vec3(0.0, 0.0, 1.0);

        if (orbiterA != null && orbiterB != null) {
            Vec3 axis = Math.abs(forward.f_82480_) > 0.99
                    ? new Vec3(1.0, 0.0, 0.0)
                    : new Vec3(0.0, 1.0, 0.0);
            Vec3 u = forward.m_82537_(axis).m_82541_();
            Vec3 v = u.m_82537_(forward).m_82541_();

            // -sin θ·u + cos θ·v is the direction A was moving around the circle; B, at the
            // mirrored point, was moving the opposite way.
            Vec3 tTangent = u.m_82490_(-Math.sin(helixAngle))
                    .m_82549_(v.m_82490_(Math.cos(helixAngle)));
            Vec3 reverse = tTangent.m_82490_(-1.0);

            // Both orbiters get DETACH_SPEED regardless of the grenade's speed, and they are freed
            // before the main blast.
            orbiterA.detach(tTangent.m_82541_().m_82490_(DETACH_SPEED));
            orbiterB.detach(reverse.m_82541_().m_82490_(DETACH_SPEED));
        }

        explode(level, getDamage(), getExplosionRadius());
    }
}
