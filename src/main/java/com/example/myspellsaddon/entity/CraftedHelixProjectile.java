/*
 * Flies a grenade-style projectile whose path spirals around its launch direction. reshapeVelocity
 * receives a base velocity and a tick count. It adds an offset that rotates in a plane given by
 * GrenadeMath.perpendicularBasis, then rescales the result to the base speed. Entity hits damage
 * each target at most once and do not remove the projectile, while a block hit removes it. Damage
 * and radius reach the parent through getDamage and getExplosionRadius.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedHelixProjectile extends TrajectoryGrenadeProjectile {
    protected Item visualItem;
    protected float damage = 10.0f;
    protected float radius = 2.0f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected double amplitude = 0.6;
    protected double frequency = 0.3;
    protected double phaseOffset = 0.0;
    protected ParamValues particleValues;
    /**
     * Ids of entities already damaged. A repeated entity hit on the same target still shows
     * particles but deals no further damage.
     */
    private final Set<Integer> hitEntityIds = new HashSet<>();

    public CraftedHelixProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedHelixProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_HELIX.get(), shooter, level);
    }

    /**
     * amplitude and frequency are read as floats and widened to double.
     */
    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 10.0f);
        this.radius = values.getFloat("radius", 2.0f);
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
        this.amplitude = values.getFloat("amplitude", 0.6f);
        this.frequency = values.getFloat("frequency", 0.3f);
        this.particleValues = values;
    }

    /**
     * The offset in radians is added to the spiral angle; for example, helices with offsets 0 and
     * π start on opposite sides of the axis.
     */
    public void setPhaseOffset(double offset) {
        this.phaseOffset = offset;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float getDamage() {
        return damage;
    }

    @Override
    protected float getExplosionRadius() {
        return radius;
    }

    @Override
    protected Vec3 reshapeVelocity(Vec3 base, int tick) {
        // Without an initial direction there is no axis to spiral around, so null is returned.
        if (initialDirection == null) return null;

        Vec3[] basis = GrenadeMath.perpendicularBasis(initialDirection);
        Vec3 r = basis[0];
        Vec3 u = basis[1];

        // The angle grows by frequency each tick. With the default 0.3, one full turn takes 2π /
        // 0.3, which is about 21 ticks.
        double theta = tick * frequency + phaseOffset;
        Vec3 offset = r.m_82490_(Math.cos(theta) * amplitude)
                .m_82549_(u.m_82490_(Math.sin(theta) * amplitude));

        // The current speed is kept unless it is almost zero (length 0.01 or less), in which case
        // initialSpeed is used.
        double speed = base.m_82553_() > 0.01 ? base.m_82553_() : initialSpeed;
        // The offset is divided by initialSpeed, but never by less than 1. With amplitude 0.6 and
        // initialSpeed 1, the direction tilts by atan(0.6), about 31°; at initialSpeed 2 the tilt
        // is about 17°. The offset is added to initialDirection rather than the current heading,
        // so the path circles the original axis instead of drifting away.
        double spdDenom = Math.max(1.0, initialSpeed);
        Vec3 direction = initialDirection
                .m_82549_(offset.m_82490_(1.0 / spdDenom))
                .m_82541_();
        return direction.m_82490_(speed);
    }

    @Override
    protected void m_6532_(HitResult res) {
        // The parent's hit handling is not called here, so all hit effects come from this method
        // and run only on the server.
        if (m_9236_().f_46443_) return;
        ServerLevel server = (ServerLevel) m_9236_();

        if (res instanceof EntityHitResult entityRes) {
            if (particle != null) {
                if (particleValues != null) {
                    SpellMakerUtil.sendParticleBurst(server, m_20185_(), m_20186_(), m_20189_(), particleValues, particle);
                } else {
                    server.m_8767_(particle, m_20185_(), m_20186_(), m_20189_(), 3, 0.1, 0.1, 0.1, 0.01);
                }
            }
            // The owner is neither damaged nor recorded, so hits on the owner are skipped every
            // time.
            if (entityRes.m_82443_() instanceof LivingEntity target && !hitEntityIds.contains(target.m_19879_())) {
                LivingEntity owner = m_19749_() instanceof LivingEntity ? (LivingEntity) m_19749_() : null;
                if (target != owner) {
                    hitEntityIds.add(target.m_19879_());
                    SpellMakerUtil.applyDamage(server, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
                }
            }
        } else if (res instanceof BlockHitResult) {
            if (particle != null) {
                if (particleValues != null) {
                    SpellMakerUtil.sendParticleBurst(server, m_20185_(), m_20186_(), m_20189_(), particleValues, particle);
                } else {
                    // Without particle settings, block hits show 10 particles, versus 3 for entity
                    // hits.
                    server.m_8767_(particle, m_20185_(), m_20186_(), m_20189_(), 10, 0.1, 0.1, 0.1, 0.02);
                }
            }
            // Only block hits remove the projectile; entity hits let it continue.
            m_146870_();
        }
    }
}
