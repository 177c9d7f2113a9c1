/*
 * Grenade that, on the first reshapeVelocity call in a ServerLevel with a usable velocity, spawns
 * STRAND_COUNT strand projectiles at its own position. Each later call advances helixAngle and
 * places the strands on a ring around the grenade's current position. Once flightTicks reaches
 * BRAID_DURATION_TICKS, or earlier if onExplode runs, every stored strand gets unravel() once. The
 * unraveled flag makes sure that release happens only once.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Zero-damage grenade that spawns five strand projectiles at the start of its flight and braids
 * them in a helix around itself. After the braid duration, or when it explodes earlier, the
 * strands break off and home on nearby enemies, dealing their damage on contact.
 */
public class HelixStormGrenadeProjectile extends TrajectoryGrenadeProjectile {
    private static final float DAMAGE = 0.0f;
    private static final float RADIUS = 0.1f;
    private static final int STRAND_COUNT = 5;
    private static final double HELIX_RADIUS = 0.6;
    private static final double HELIX_ANGULAR_SPEED = 0.45;
    /**
     * At 0.45 radians per call, the 40 braiding ticks sweep 18 radians, just under three full
     * turns if the call comes once per tick.
     */
    private static final int BRAID_DURATION_TICKS = 40;

    /**
     * Strands are added once and never removed, so each keeps a fixed index i and with it a fixed
     * phase slot in the ring.
     */
    private final List<HelixStrandProjectile> strands = new ArrayList<>();
    private double helixAngle = 0.0;
    private boolean strandsSpawned = false;
    /**
     * Shared guard between the braid timer and onExplode, so unravel() is sent to the strands only
     * once, by whichever path gets there first.
     */
    private boolean unraveled = false;

    public HelixStormGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public HelixStormGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.HELIX_STORM_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.HELIX_STORM_GRENADE.get();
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
        // A near-zero velocity gives no direction to build the ring plane from, so the call
        // returns before spawning or braiding.
        if (velocity.m_82556_() < 1.0E-6) {
            return velocity;
        }

        Vec3 forward = velocity.m_82541_();

        // Spawn helix strands once, at the start of the flight
        if (!strandsSpawned && m_9236_() instanceof ServerLevel serverLevel) {
            strandsSpawned = true;
            LivingEntity thrower = m_19749_() instanceof LivingEntity living ? living : null;
            for (int i = 0; i < STRAND_COUNT; i++) {
                HelixStrandProjectile strand = new HelixStrandProjectile(m_9236_(), thrower);
                strand.m_6034_(m_20185_(), m_20186_(), m_20189_());
                serverLevel.m_7967_(strand);
                strands.add(strand);
            }
        }

        if (!unraveled) {
            // When the duration passes, the strands are released and the grenade is removed; any
            // later onExplode call finds unraveled already set and does nothing.
            if (flightTicks >= BRAID_DURATION_TICKS) {
                unraveled = true;
                for (HelixStrandProjectile strand : strands) {
                    strand.unravel();
                }
                // Retire the underlying grenade (no explosion, zero damage)
                m_146870_();
                return velocity;
            }
            helixAngle += HELIX_ANGULAR_SPEED;
            // perp and perp2 span the plane across the flight direction. The reference axis
            // switches to x when forward is nearly vertical (|y| > 0.99), so it never lies almost
            // along forward.
            Vec3 perp = forward.m_82537_(Math.abs(forward.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
            Vec3 perp2 = perp.m_82537_(forward).m_82541_();
            Vec3 center = m_20182_();
            for (int i = 0; i < strands.size(); i++) {
                // Strands sit 2π/5 apart. With helixAngle at 0.45, strand 0 is at 0.45 rad and
                // strand 1 at about 1.71 rad, each HELIX_RADIUS (0.6) from the centre.
                double angle = helixAngle + (2 * Math.PI * i / STRAND_COUNT);
                Vec3 offset = perp.m_82490_(Math.cos(angle))
                        .m_82549_(perp2.m_82490_(Math.sin(angle)))
                        .m_82490_(HELIX_RADIUS);
                strands.get(i).followTo(center.m_82549_(offset));
            }
        }

        return velocity;
    }

    @Override
    protected void onExplode(ServerLevel serverLevel) {
        // An early explosion releases the strands the same way, unless the braid timer has already
        // done so.
        if (!unraveled) {
            unraveled = true;
            for (HelixStrandProjectile strand : strands) {
                strand.unravel();
            }
        }
    }
}
