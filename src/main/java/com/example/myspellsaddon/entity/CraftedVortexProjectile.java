/*
 * A thrown projectile that turns into a stationary vortex at its first hit. Each landed tick it
 * emits particles on a 4-tick rhythm and pulls every living entity except the owner inside a cube
 * of half-size radius toward the stored center. After durationTicks landed ticks it damages
 * whoever is still inside through SpellMakerUtil.applyDamage and discards itself. configure
 * overrides the damage, radius, particle, school, pull and duration defaults from a ParamValues.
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedVortexProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected float damage = 10f;
    protected float radius = 4f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected double pullStrength = 0.15;
    protected int durationTicks = 60;

    protected ParamValues particleValues;

    private boolean landed = false;
    private int ticksSinceLanded = 0;
    private Vec3 center;

    public CraftedVortexProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedVortexProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_VORTEX.get(), thrower, level);
    }

    /**
     * Duration is clamped to at least 1, so the damage pass can happen as early as the first
     * landed tick. The particle is resolved with visualItem passed alongside the configured id.
     */
    public void configure(ParamValues v) {
        this.damage = v.getFloat("damage", 10f);
        this.radius = v.getFloat("radius", 4f);
        this.visualItem = SpellMakerUtil.resolveItem(
                v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:portal"), visualItem);
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval =  v.getInt("dotTickInterval", 10);
        this.pullStrength = v.getFloat("pullStrength", 0.15f);
        this.durationTicks = Math.max(1, v.getInt("durationTicks", 60));

        this.particleValues = v;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        // Only the first hit sets center, so later hits cannot move the vortex.
        if (!landed) {
            landed = true;
            center = m_20182_();
            m_20256_(Vec3.f_82478_);
            f_19794_ = true;
            m_20242_(true);
        }
    }

    // ── Per-tick: pull nearby entities toward center, damage them when it ends ──
    @Override
    public void m_8119_() {
        // Before landing, the base tick handles flight and its 600-tick cap. After landing that
        // cap no longer runs, and only durationTicks ends the vortex.
        if (!landed) {
            super.m_8119_();
            return;
        }

        // center is reapplied every tick, and f_19797_ is advanced by hand because the base tick
        // is skipped here.
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        f_19797_++;
        if (m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) m_9236_();

        // Particles
        if (particle != null && ticksSinceLanded % 4 == 0) {
            if (particleValues != null) {
                com.example.myspellsaddon.spellmaker.SpellMakerUtil.sendParticleBurst(level,
                        center.f_82479_, center.f_82480_, center.f_82481_, particleValues, particle);
            } else {
                // The spread is 40% of radius on each axis, for example 1.6 for the default radius
                // 4.
                SpellParticles.sendFor(particleValues, level, particle, center.f_82479_, center.f_82480_, center.f_82481_,
                        6, radius * 0.4, radius * 0.4, radius * 0.4, 0.01);
            }
        }

        // A cube rather than a sphere, so entities near its corners, up to radius times √3 away,
        // are pulled and later damaged.
        AABB box = new AABB(
                center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, box,
                le -> le != owner);

        // Entities whose squared distance to center is 0.1 or less are left alone, which avoids
        // normalizing a near-zero vector. Every other entity gets a vector of length pullStrength
        // toward center added to its current velocity each tick, so the pull builds up over the
        // vortex's life.
        for (LivingEntity le : nearby) {
            Vec3 diff = center.m_82546_(le.m_20182_());
            if (diff.m_82556_() > 0.1) {
                le.m_20256_(le.m_20184_().m_82549_(diff.m_82541_().m_82490_(pullStrength)));
                le.f_19864_ = true;
            }
        }

        // Damage is applied once, on the final tick, to this tick's nearby list. With
        // durationTicks 60 it hits whoever is in the cube on the 60th landed tick.
        ticksSinceLanded++;
        if (ticksSinceLanded >= durationTicks) {
            for (LivingEntity le : nearby) {
                SpellMakerUtil.applyDamage(level, this, owner, le, damage, school,
                        damageOverTime, dotDurationTicks, dotTickInterval);
            }
            m_146870_();
        }
    }
}
