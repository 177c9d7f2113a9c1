/*
 * Extends a grenade projectile with configurable damage, blast radius, visuals and a sideways
 * trajectory pattern. configure reads spell parameters into fields, and getDamage and
 * getExplosionRadius expose two of them through parent hooks. reshapeVelocity bends the path using
 * a basis perpendicular to the initial direction and an offset from TrajectoryPatterns, while
 * keeping the current speed. onExplode sends particles and damages the living entities in a cube
 * around the entity, leaving out the owner.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TrajectoryPatterns;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Grenade whose throw follows a chosen trajectory pattern.
 */
public class CraftedTrajectoryProjectile extends TrajectoryGrenadeProjectile {

    protected Item visualItem;
    protected float damage = 18f;
    protected float radius = 3.0f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    /**
     * Any value other than "straight" is passed on to TrajectoryPatterns.offset as the pattern
     * name.
     */
    protected String pattern = "straight";
    protected double amplitude = 0.6;
    protected double frequency = 0.3;
    protected ParamValues particleValues;

    public CraftedTrajectoryProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTrajectoryProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TRAJECTORY.get(), shooter, level);
    }

    public void configure(ParamValues v) {
        this.damage = v.getFloat("damage", 18f);
        this.radius = v.getFloat("radius", 3.0f);
        this.visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, v.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval = v.getInt("dotTickInterval", 10);
        this.pattern = v.getString("pattern", "straight");
        // Amplitude and frequency are read as floats and widened to double.
        this.amplitude = v.getFloat("amplitude", 0.6f);
        this.frequency = v.getFloat("frequency", 0.3f);
        this.particleValues = v;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }

    @Override protected float getDamage() { return damage; }
    @Override protected float getExplosionRadius() { return radius; }

    @Override
    protected Vec3 reshapeVelocity(Vec3 base, int tick) {
        // Returns null rather than a vector for the straight pattern, or when no initial direction
        // is known.
        if ("straight".equals(pattern) || this.initialDirection == null) return null;
        // axes[0] and axes[1] span the plane perpendicular to the initial direction, and the
        // two-component offset is mapped onto them.
        Vec3[] axes = GrenadeMath.perpendicularBasis(this.initialDirection);
        double[] off = TrajectoryPatterns.offset(pattern, tick, amplitude, frequency);
        Vec3 lateral = TrajectoryPatterns.toWorld(off, axes[0], axes[1]);
        // When the base velocity is nearly zero (length 0.01 or less), speed falls back to
        // initialSpeed, so a stalled grenade keeps its launch speed.
        double speed = base.m_82553_() > 0.01 ? base.m_82553_() : this.initialSpeed;
        // Blend forward momentum with the lateral wobble, then renormalize to keep a constant speed.
        Vec3 combined = this.initialDirection.m_82549_(lateral.m_82490_(1.0 / Math.max(1.0, this.initialSpeed)));
        // For direction (1,0,0), lateral (0,0.6,0) and initialSpeed 1.5, the lateral part shrinks
        // to (0,0.4,0). The sum (1,0.4,0) is then normalized and scaled to speed. At initial
        // speeds below 1 the lateral part is left unscaled.
        return combined.m_82541_().m_82490_(speed);
    }

    @Override
    protected void onExplode(ServerLevel level) {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, level, particle, x, y, z, 12, 0.3, 0.3, 0.3, 0.02);
            }
        }
        // The owner is null when the shooter is absent or not living, and then no target is
        // excluded.
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // This is an axis-aligned cube around the blast point, so its corners lie farther than
        // radius from the centre.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, t -> t != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
