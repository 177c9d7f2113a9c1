/*
 * A pellet whose heading swings to one side and back on the server, and which damages an area when
 * it hits. configureArc sets the look, damage settings and curve after construction, and clamps
 * arcDurationTicks to at least 1. On each server m_8119_ call, the first nonzero velocity fixes
 * baseDirection and baseSpeed. After that, the velocity is rebuilt from baseDirection tilted
 * toward the first perpendicular basis vector by a sine-shaped amount, before the inherited logic
 * runs. On a server hit, explode shows particles and passes each living entity in a cube of
 * half-size radius, except the owner, to SpellMakerUtil.applyDamage.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Crafted pellet whose path bends to one side and back over
 * arcDurationTicks, using the perpendicular basis computed by
 * {@link GrenadeMath}. On impact it damages living entities within
 * its radius.
 */
public class CraftedArcPelletProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected ParticleOptions particle;
    protected float damage = 6f;
    protected float radius = 1.5f;
    /**
     * Forwarded to SpellMakerUtil.applyDamage exactly as given.
     */
    protected String school = "irons_spellbooks:fire";
    /**
     * The damage-over-time fields are only forwarded to applyDamage and are not read anywhere else
     * here.
     */
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    // Curve parameters
    protected double amplitude = 1.5;
    /**
     * Length of the bend; from this tick onward the tilt is sin(π) ≈ 0, so the pellet flies
     * straight along baseDirection again.
     */
    protected int arcDurationTicks = 20;
    /**
     * Multiplier on the tilt: 1 bends toward basis[0], -1 bends away from it, and larger
     * magnitudes scale the bend.
     */
    protected int side = 1;

    /**
     * Captured from the first nonzero server-side velocity and kept; later speed or direction
     * changes are ignored.
     */
    private Vec3 baseDirection;
    private double baseSpeed;
    private int ticksAlive = 0;

    public CraftedArcPelletProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedArcPelletProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_ARC_PELLET.get(), level);
        // m_5602_ is skipped when owner is null.
        if (owner != null) this.m_5602_(owner);
    }

    public void configureArc(Item visualItem, ParticleOptions particle,
                             float damage, float radius, String school, boolean dot, int dotDur, int dotInt,
                             double amplitude, int arcDuration, int side) {
        this.visualItem = visualItem;
        SpellMakerUtil.applyVisual(this, this.visualItem);
        this.particle = particle;
        this.damage = damage;
        this.radius = radius;
        this.school = school;
        this.damageOverTime = dot;
        this.dotDurationTicks = dotDur;
        this.dotTickInterval = dotInt;
        this.amplitude = amplitude;
        // Clamped so the division in m_8119_ never uses zero.
        this.arcDurationTicks = Math.max(1, arcDuration);
        this.side = side;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_) {
            if (baseDirection == null) {
                Vec3 vel = this.m_20184_();
                // Velocities with a squared length of 1e-6 or less are ignored, so baseDirection
                // stays null and no bending happens until the pellet moves.
                if (vel.m_82556_() > 1.0e-6) {
                    baseDirection = vel.m_82541_();
                    baseSpeed = vel.m_82553_();
                }
            }

            if (baseDirection != null) {
                ticksAlive++;
                // With arcDurationTicks 20: tick 10 gives sin(0.5π) = 1 for full tilt, ticks 5 and
                // 15 give ≈ 0.71, and tick 20 onward gives ≈ 0.
                double progress = Math.sin(Math.min(1.0, ticksAlive / (double) arcDurationTicks) * Math.PI);
                double curveAmount = progress * amplitude * side;

                Vec3[] basis = GrenadeMath.perpendicularBasis(baseDirection);
                // Tilt is divided by the speed (floored at 1), so faster pellets bend less;
                // amplitude 1.5 at speed 2 and peak gives a sideways part of 0.75 before
                // normalizing.
                Vec3 wobble = basis[0].m_82490_(curveAmount / Math.max(1.0, baseSpeed));
                Vec3 newDir = baseDirection.m_82549_(wobble).m_82541_();

                // Normalizing and then rescaling by baseSpeed keeps the speed constant while only
                // the heading changes.
                Vec3 newVel = newDir.m_82490_(baseSpeed);
                this.m_20256_(newVel);
            }
        }

        // Runs after the velocity is replaced, and on both sides; the client never bends the path
        // itself.
        super.m_8119_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            explode((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void explode(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();

        // particle is null until configureArc sets it, and in that case no particles are shown.
        if (particle != null) {
            level.m_8767_(particle, x, y, z, 10, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
        }

        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        AABB aabb = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // With no living owner, the filter compares against null and excludes nobody.
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, aabb, e -> e != owner);
        for (LivingEntity target : entities) {
            SpellMakerUtil.applyDamage(level, this, owner, target,
                    damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
