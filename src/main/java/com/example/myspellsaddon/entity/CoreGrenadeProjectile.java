/*
 * Turns a thrown projectile into a delayed beam. The first m_6532_ call freezes the grenade at
 * landedPos, zeroes its velocity, sets f_19794_, and stores the normalized incoming velocity as
 * fireDirection. After that, m_8119_ pins the grenade in place, and on the server it emits a
 * shrinking particle ring on every fourth call. On the CHARGE_TICKS-th call it fires once:
 * PiercingBeamUtil.gatherAlongLine collects living entities along a BEAM_RANGE line from just
 * above the landing point, each takes DAMAGE, particles trace the line, and the grenade is
 * removed.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lands and "charges" for ~4 seconds before firing a long instant beam in the
 * direction it was travelling when it landed. The beam pierces every entity
 * along its line and deals heavy damage. Sort of a fixed-anchor laser cannon.
 */
public class CoreGrenadeProjectile extends ThrowableItemProjectile {

    private static final int CHARGE_TICKS = 80;     // ~4s
    private static final double BEAM_RANGE = 15.0;
    private static final float DAMAGE = 120f;

    private int ticksSinceLanded = -1;
    private Vec3 landedPos;
    /**
     * Default of +z, kept when the landing velocity is too small to normalize.
     */
    private Vec3 fireDirection = new Vec3(0, 0, 1);
    /**
     * Ensures the beam fires at most once, since the firing branch sets it before anything else.
     */
    private boolean fired = false;

    public CoreGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CoreGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CORE_GRENADE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.CORE_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (ticksSinceLanded < 0) {
            this.ticksSinceLanded = 0;
            this.landedPos = this.m_20182_();
            Vec3 vel = this.m_20184_();
            // A squared speed at or below 0.001, meaning a speed of about 0.032 or less, leaves
            // the +z default in place.
            if (vel.m_82556_() > 1.0e-3) fireDirection = vel.m_82541_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
        }
    }

    @Override
    public void m_8119_() {
        // Before landing, the inherited logic runs and nothing is charged or fired.
        if (ticksSinceLanded < 0) {
            super.m_8119_();
            return;
        }

        // Stay at landed position
        this.m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);
        // Both sides stay pinned to landedPos, but charging and firing happen only when f_46443_
        // is false.
        if (this.m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) this.m_9236_();
        spawnChargeParticles(level);

        ticksSinceLanded++;
        // ticksSinceLanded is 1 after the first landed call, so the beam fires on the 80th server
        // call after landing.
        if (ticksSinceLanded >= CHARGE_TICKS && !fired) {
            fired = true;
            fireBeam(level);
            this.m_146870_();
        }
    }

    private void spawnChargeParticles(ServerLevel level) {
        // Converging particle ring around the landed position
        if (ticksSinceLanded % 4 != 0) return;
        // Radius shrinks linearly from 1.6 at landing to 0.1 at CHARGE_TICKS; at count 40 it is
        // 1.5 * 0.5 + 0.1 = 0.85.
        double radius = 1.5 * (1.0 - Math.min(1.0, ticksSinceLanded / (double) CHARGE_TICKS)) + 0.1;
        for (int i = 0; i < 4; i++) {
            // Four points 90° apart, with the whole ring turned 0.2 rad per count, which is 0.8
            // rad between drawn frames.
            double angle = i * Math.PI / 2 + ticksSinceLanded * 0.20;
            double x = landedPos.f_82479_ + Math.cos(angle) * radius;
            double z = landedPos.f_82481_ + Math.sin(angle) * radius;
            level.m_8767_(ParticleTypes.f_123745_, x, landedPos.f_82480_ + 0.3, z,
                    1, 0, 0.02, 0, 0);
        }
    }

    private void fireBeam(ServerLevel level) {
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        // The beam starts 0.3 above the landing point, at the same height as the charge particles.
        Vec3 from = landedPos.m_82520_(0, 0.3, 0);
        // fireDirection is unit length in both of its cases, so the end point is exactly 15 blocks
        // away.
        Vec3 to = from.m_82549_(fireDirection.m_82490_(BEAM_RANGE));

        // owner is null when m_19749_ is not a LivingEntity, and it is passed on as it is.
        List<LivingEntity> hits = PiercingBeamUtil.gatherAlongLine(level, from, to, owner);
        DamageSource source = this.m_269291_().m_269425_();
        for (LivingEntity victim : hits) {
            victim.m_6469_(source, DAMAGE);
        }

        // Visual beam - dense line of particles
        int steps = 20;
        // Twenty-one samples spaced 0.75 blocks apart along the 15-block beam.
        for (int s = 0; s <= steps; s++) {
            Vec3 p = from.m_165921_(to, s / (double) steps);
            level.m_8767_(ParticleTypes.f_123745_,
                    p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0);
        }
    }
}
