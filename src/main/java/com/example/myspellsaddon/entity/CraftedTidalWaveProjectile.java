/*
 * Flies a gravity-free projectile whose heading sways sideways around its launch direction and
 * reflects once off the first block it hits. The server tick captures the initial velocity as a
 * base direction and speed, then each tick rebuilds the velocity from a sine offset. A bounce
 * replaces that base and restarts the sine phase. Hitting an entity, or a second block, triggers
 * an area explosion and removes the projectile.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedTidalWaveProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected float damage = 10.0F;
    protected float radius = 2.0F;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    /**
     * Amplitude and frequency shape the sideways sway: the offset is sin(wavePhaseTicks ×
     * frequency) × amplitude.
     */
    protected double amplitude = 0.4;
    protected double frequency = 0.3;
    protected ParamValues particleValues;
    /**
     * Base heading as a unit vector; null until the projectile first has measurable velocity on
     * the server.
     */
    private Vec3 waveDirection;
    private double waveSpeed;
    private int wavePhaseTicks = 0;
    /**
     * Allows exactly one reflection; the next block hit explodes instead.
     */
    private boolean hasBounced = false;

    public CraftedTidalWaveProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTidalWaveProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TIDAL_WAVE.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 10.0F);
        this.radius = values.getFloat("radius", 2.0F);
        this.amplitude = values.getFloat("amplitude", 0.4F);
        this.frequency = values.getFloat("frequency", 0.3F);
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0F));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.school = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
        this.particleValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    /**
     * Returning zero gravity keeps the path flat, so only the sway and bounces bend it.
     */
    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_) {
            // Captured once from the launch velocity. The 1e-6 squared-length guard avoids
            // normalizing a near-zero vector.
            if (this.waveDirection == null && this.m_20184_().m_82556_() > 1.0E-6) {
                this.waveDirection = this.m_20184_().m_82541_();
                this.waveSpeed = this.m_20184_().m_82553_();
            }

            if (this.waveDirection != null) {
                ++this.wavePhaseTicks;
                Vec3[] basis = GrenadeMath.perpendicularBasis(this.waveDirection);
                // Example with frequency 0.3 and amplitude 0.4: at phase 5, sin(1.5) ≈ 0.997,
                // giving an offset of ≈ 0.399.
                double offsetValue = Math.sin((double) this.wavePhaseTicks * this.frequency) * this.amplitude;
                // The offset is divided by max(1, speed), so at speed 2 that 0.399 becomes ≈ 0.2
                // and faster waves sway less in angle.
                Vec3 wavePush = basis[1].m_82490_(offsetValue / Math.max(1.0, this.waveSpeed));
                // Renormalizing and rescaling to waveSpeed keeps the speed constant; only the
                // heading changes. Because the offset is added to the fixed base heading, the sway
                // never accumulates into a drift.
                Vec3 newVel = this.waveDirection.m_82549_(wavePush).m_82541_().m_82490_(this.waveSpeed);
                this.m_20256_(newVel);
            }
        }
        super.m_8119_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (!this.m_9236_().f_46443_) {
            // The parent hit handler is not called, so these branches are the only hit effects,
            // and only on the server.
            if (result instanceof EntityHitResult) {
                this.explode((ServerLevel) this.m_9236_());
                this.m_146870_();
            } else if (result instanceof BlockHitResult) {
                BlockHitResult bh = (BlockHitResult) result;
                if (!this.hasBounced) {
                    this.hasBounced = true;
                    this.bounce(bh);
                } else {
                    this.explode((ServerLevel) this.m_9236_());
                    this.m_146870_();
                }
            }

        }
    }

    private void bounce(BlockHitResult hit) {
        // The block face's direction gives a unit axis normal pointing out of the hit face.
        Vec3 normal = net.minecraft.world.phys.Vec3.m_82528_(hit.m_82434_().m_122436_());
        Vec3 vel = this.m_20184_();
        double dot = vel.m_82526_(normal);
        // Reflection is v - 2(v·n)n, then scaled by 0.8. Example: v = (0,-1,0) hitting a floor
        // with n = (0,1,0) gives dot -1 and a result of (0,0.8,0).
        Vec3 reflected = vel.m_82546_(normal.m_82490_(2.0 * dot)).m_82490_(0.8);
        this.m_20256_(reflected);
        // Nudged 0.05 off the surface so the next tick does not register the same block again.
        this.m_6034_(this.m_20185_() + normal.f_82479_ * 0.05, this.m_20186_() + normal.f_82480_ * 0.05, this.m_20189_() + normal.f_82481_ * 0.05);
        // A near-zero reflection leaves the old heading and phase in place instead of normalizing
        // a zero vector.
        if (reflected.m_82556_() > 1.0E-6) {
            this.waveDirection = reflected.m_82541_();
            this.waveSpeed = reflected.m_82553_();
            this.wavePhaseTicks = 0;
        }

    }

    private void explode(ServerLevel level) {
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();
        if (this.particle != null) {
            // particleValues is assigned in configure, so the burst path runs whenever configure
            // was called.
            if (this.particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, this.particleValues, this.particle);
            } else {
                SpellParticles.sendFor(this.particleValues, level, this.particle, x, y, z, 12, this.radius * 0.3, this.radius * 0.3, this.radius * 0.3, 0.02);
            }
        }

        LivingEntity owner = this.m_19749_() instanceof LivingEntity l ? l : null;
        // Damage covers a cube of half-size radius around the impact point and hits every living
        // entity inside except the owner.
        AABB aoe = new AABB(x - this.radius, y - this.radius, z - this.radius, x + this.radius, y + this.radius, z + this.radius);

        for (LivingEntity entity : level.m_6443_(LivingEntity.class, aoe, (e) -> e != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, entity, this.damage, this.school, this.damageOverTime, this.dotDurationTicks, this.dotTickInterval);
        }

    }
}
