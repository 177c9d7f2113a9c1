/*
 * Adds a single split to the impact projectile. Each tick, after the inherited flight and impact
 * logic, it counts its own lifetime, and once the count reaches burstDelayTicks it spreads
 * burstCount plain impact projectiles across a horizontal arc centred on its heading. The children
 * copy this projectile's visual, impact particle, school and damage-over-time settings, but use
 * the child damage, radius and speed. The parent keeps flying after the split.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * FAN / BURST: the projectile flies straight for a while, then exactly once
 * (after burstDelayTicks ticks) it releases a horizontal fan of simple
 * CraftedImpactProjectile projectiles from its current position.
 *
 * Inherits CraftedImpactProjectile — mainVisual, particle, radius, damage.
 * Attributes:
 * burstDelayTicks — the number of ticks of flight before the fan
 * burstCount - the number of projectiles in the fan
 * burstSpreadAngle - the width of the fan in degrees (projectiles are evenly distributed horizontally)
 * childDamage / childRadius / childSpeed - characteristics of the child projectiles
 */
public class CraftedFanBurstProjectile extends CraftedImpactProjectile {

    protected int burstDelayTicks = 4;
    protected int burstCount = 6;
    protected float burstSpreadAngle = 60f;
    protected float childDamage = 6f;
    protected float childRadius = 1.5f;
    protected float childSpeed = 1.0f;

    private boolean burstFired = false;
    private int ticksAlive = 0;

    public CraftedFanBurstProjectile(EntityType<? extends ThrowableItemProjectile> type,
            Level level) {
        super(type, level);
    }

    public CraftedFanBurstProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_FAN_BURST.get(), level, shooter);
    }

    @Override
    public void configure(ParamValues params) {
        // The inherited settings are read first, so the fields the children copy are already set.
        super.configure(params);
        // The delay and the count are clamped to at least 1. The spread angle and the child values
        // are used as given.
        this.burstDelayTicks = Math.max(1, params.getInt("burstDelayTicks", 4));
        this.burstCount = Math.max(1, params.getInt("burstCount", 6));
        this.burstSpreadAngle = params.getFloat("burstSpreadAngle", 60f);
        this.childDamage = params.getFloat("childDamage", 6f);
        this.childRadius = params.getFloat("childRadius", 1.5f);
        this.childSpeed = params.getFloat("childSpeed", 1.0f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || this.burstFired || !m_6084_())
            return;

        this.ticksAlive++;
        if (this.ticksAlive >= this.burstDelayTicks) {
            // This is set before firing, so if fireBurst returns early because of a near-zero
            // velocity or a missing owner, the burst is not tried again.
            this.burstFired = true;
            fireBurst((ServerLevel) m_9236_());
        }
    }

    private void fireBurst(ServerLevel level) {
        Vec3 base = m_20184_();
        if (base.m_82556_() < 1.0e-6)
            return;

        Vec3 forward = base.m_82541_();
        // Horizontal perpendicular to the flight: the fan spreads right/left.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        if (side.m_82556_() < 1.0e-6)
            side = new Vec3(1, 0, 0);
        side = side.m_82541_();

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // Children are created with an owner, so with no living owner no fan is released.
        if (owner == null)
            return;

        // Flash of "explosion"
        if (this.impactParticle != null) {
            if (this.particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, m_20185_(), m_20186_(), m_20189_(),
                        this.particleValues, this.impactParticle);
            } else {
                level.m_8767_(this.impactParticle, m_20185_(), m_20186_(), m_20189_(), 10, 0.1, 0.1, 0.1, 0.02);
            }
        }

        for (int i = 0; i < this.burstCount; i++) {
            // Spreads the children evenly across the arc. With 6 children and a 60 degree spread,
            // the fractions 0, 0.2 … 1 give -30, -18, -6, 6, 18 and 30 degrees. A single child
            // gets 0.5 and flies straight ahead.
            double fraction = this.burstCount == 1 ? 0.5 : i / (double) (this.burstCount - 1);
            double angleDeg = (fraction - 0.5) * this.burstSpreadAngle;
            double angleRad = Math.toRadians(angleDeg);
            // forward and side are perpendicular unit vectors, so the result is already unit
            // length, and its vertical part is the heading's vertical part times the cosine of the
            // angle.
            Vec3 dir = forward.m_82490_(Math.cos(angleRad)).m_82549_(side.m_82490_(Math.sin(angleRad))).m_82541_();

            CraftedImpactProjectile child = new CraftedImpactProjectile(level, owner);
            child.visualItem = this.visualItem;
            SpellMakerUtil.applyVisual(child, child.visualItem);
            child.impactParticle = this.impactParticle;
            child.damage = this.childDamage;
            child.radius = this.childRadius;
            child.school = this.school;
            child.damageOverTime = this.damageOverTime;
            child.dotDurationTicks = this.dotDurationTicks;
            child.dotTickInterval = this.dotTickInterval;
            child.m_6034_(m_20185_(), m_20186_(), m_20189_());
            child.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, this.childSpeed, 0f);
            level.m_7967_(child);
        }
    }
}
