package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One of a pair of energy orbs.
 *
 * Phase 1: starting from its initial flight direction, each orb steers to its
 * side (+1 / -1): the sideways offset grows to amplitude over divergeTicks, then
 * shrinks to half of finalSeparation over convergeTicks.
 *
 * Phase 2 (linked): the primary orb damages everything along the line between
 * the two orbs every threadTickInterval ticks and draws particles along it,
 * until threadDurationTicks have passed or the sibling is gone.
 */
public class CraftedEnergyOrbProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected ParticleOptions particle;

    protected float damage = 15f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    protected double amplitude = 2.5;
    /**
     * The default 0.75 is half of the 1.5 default for finalSeparation applied in configure.
     */
    protected double finalHalfSeparation = 0.75;
    protected int divergeTicks = 10;
    protected int convergeTicks = 10;
    protected int threadDurationTicks = 20;
    protected int threadTickInterval = 2;

    /** Steering side (+1 / -1) and whether this orb deals the thread damage. */
    private int side = +1;
    private boolean isPrimary = false;
    private CraftedEnergyOrbProjectile sibling;
    /** Initial flight direction, locked on the first tick with a velocity. */
    private Vec3 forwardDir;
    private double forwardSpeed;
    private Vec3 rightBasis;

    private int ticksAlive = 0;
    /** Half separation reached at the end of the previous steering tick. */
    private double lastHalfSeparation = 0.0;
    private boolean linked = false;
    private int threadTicks = 0;

    private ParamValues beamValues;

    public CraftedEnergyOrbProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedEnergyOrbProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_ENERGY_ORB.get(), shooter, level);
    }

    public void configure(ParamValues beamValues) {
        this.beamValues = beamValues;
        this.damage = beamValues.getFloat("damage", 15f);
        this.visualItem = SpellMakerUtil.resolveItem(beamValues.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, beamValues.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(beamValues.getResourceLocation("particle", "minecraft:end_rod"),
                this.visualItem);
        this.school = beamValues.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = beamValues.getBoolean("damageOverTime", false);
        this.dotDurationTicks = beamValues.getInt("dotDurationTicks", 60);
        this.dotTickInterval = beamValues.getInt("dotTickInterval", 10);
        this.amplitude = beamValues.getFloat("amplitude", 2.5f);
        // The key holds the full distance between the two orbs; each orb moves toward half of it
        // on its own side.
        this.finalHalfSeparation = beamValues.getFloat("finalSeparation", 1.5f) / 2.0;
        this.divergeTicks = Math.max(1, beamValues.getInt("divergeTicks", 10));
        this.convergeTicks = Math.max(1, beamValues.getInt("convergeTicks", 10));
        this.threadDurationTicks = Math.max(1, beamValues.getInt("threadDurationTicks", 20));
        this.threadTickInterval = Math.max(1, beamValues.getInt("threadTickInterval", 2));
    }

    /** Sets the steering side (+1 / -1) and whether this orb deals the thread damage. */
    public void setSide(int side, boolean isPrimary) {
        this.side = side;
        this.isPrimary = isPrimary;
    }

    /** The paired orb; the thread runs between the two. */
    public void setSibling(CraftedEnergyOrbProjectile sibling) {
        this.sibling = sibling;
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
        // Client-side or dead orbs skip the steering and only run the base tick.
        if (m_9236_().f_46443_ || !m_6084_()) {
            super.m_8119_();
            return;
        }

        // The direction and speed are taken once, from the first tick that has motion, so later
        // steering is always measured against the original flight line rather than building on
        // itself.
        if (this.forwardDir == null && m_20184_().m_82556_() > 1e-6) {
            this.forwardDir = m_20184_().m_82541_();
            this.forwardSpeed = m_20184_().m_82553_();
            this.rightBasis = GrenadeMath.perpendicularBasis(this.forwardDir)[0];
        }

        if (this.forwardDir != null && !this.linked) {
            this.ticksAlive++;
            int bothPhases = this.divergeTicks + this.convergeTicks;
            double halfSeparation;
            // Example with amplitude 2.5 and divergeTicks 10: tick 4 gives a half separation of
            // 1.0; then over convergeTicks it goes linearly from 2.5 down to finalHalfSeparation.
            if (this.ticksAlive <= this.divergeTicks) {
                halfSeparation = (double) this.ticksAlive / this.divergeTicks * this.amplitude;
            } else if (this.ticksAlive <= bothPhases) {
                double convergeProgress = (double) (this.ticksAlive - this.divergeTicks) / this.convergeTicks;
                halfSeparation = this.amplitude + convergeProgress * (this.finalHalfSeparation - this.amplitude);
            } else {
                halfSeparation = this.finalHalfSeparation;
            }

            // The sideways velocity for this tick is the change in half separation since the
            // previous tick, so the orb's sideways offset from the original flight line follows
            // halfSeparation. The forward part stays at forwardSpeed along the original direction.
            double sideOffset = (halfSeparation - this.lastHalfSeparation) * this.side;
            this.lastHalfSeparation = halfSeparation;
            Vec3 steered = this.forwardDir.m_82490_(this.forwardSpeed)
                    .m_82549_(this.rightBasis.m_82490_(sideOffset));
            m_20256_(steered);

            // Linking happens on the tick after the last converge tick, when the sideways step is
            // zero, so from the next tick the velocity set here is no longer updated and the orb
            // keeps going straight.
            if (this.ticksAlive > bothPhases) {
                this.linked = true;
            }
        } else if (this.linked) {
            this.threadTicks++;
            // Only the primary orb deals damage and draws the thread, so a pair does not hit
            // twice; the secondary one only counts down its lifetime.
            if (this.isPrimary && this.threadTicks % this.threadTickInterval == 0) {
                performThreadPulse((ServerLevel) m_9236_());
            }
            if (this.threadTicks >= this.threadDurationTicks
                    || (this.sibling != null && !this.sibling.m_6084_())) {
                m_146870_();
            }
        }

        // The base tick runs after the new velocity is set, so the steering applies on this same
        // tick.
        super.m_8119_();
    }

    private void performThreadPulse(ServerLevel level) {
        if (this.sibling == null || !this.sibling.m_6084_()) {
            m_146870_();
            return;
        }
        Vec3 from = m_20182_();
        Vec3 to = this.sibling.m_20182_();

        if (this.particle != null) {
            SpellMakerUtil.spawnParticleLineFor(this.beamValues, level, this.particle, from, to, 12);
        }

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, from, to, owner);
        for (LivingEntity target : hit) {
            SpellMakerUtil.applyDamage(level, this, owner, target, this.damage, this.school, this.damageOverTime,
                    this.dotDurationTicks, this.dotTickInterval);
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // Hitting anything removes the orb, which then makes its sibling end its thread on its
        // next linked tick.
        super.m_6532_(hit);
        if (!m_9236_().f_46443_)
            m_146870_();
    }
}
