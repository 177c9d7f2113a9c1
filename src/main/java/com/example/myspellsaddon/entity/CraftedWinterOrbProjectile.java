/*
 * A thrown orb that, once a hit lands it, stays pinned at that point and sweeps a level beam
 * around it. configure copies a ParamValues set into the fields, and m_6532_ records the landing
 * point once. m_8119_ then does all the work: before landing it only defers to the parent. After
 * landing it turns the beam, draws it and damages whatever lies along it every fireIntervalTicks
 * calls, and it removes the orb when ticksAlive reaches durationTicks.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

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

/** Lands and sweeps a rotating beam. Params:
 * damage, beamRange, durationTicks, rotationSpeed(deg/tick), fireIntervalTicks,
 * mainVisual, mainVisualScale, particle, school,
 * damageOverTime, dotDurationTicks, dotTickInterval.
 */
public class CraftedWinterOrbProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected float damage = 4f;
    protected float beamRange = 6f;
    protected net.minecraft.core.particles.ParticleOptions particle;
    protected String school = "irons_spellbooks:ice";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected int durationTicks = 100;
    protected double rotationSpeedRadians = 0.2;
    protected int fireIntervalTicks = 2;

    private double angle = 0;
    private int ticksAlive = 0;
    private boolean landed = false;
    private Vec3 center;
    /**
     * Kept whole and passed to spawnParticleLineFor for every beam that is drawn.
     */
    private ParamValues beamValues;

    public CraftedWinterOrbProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedWinterOrbProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_WINTER_ORB.get(), shooter, level);
    }

    /** Apply the spell's params. */
    public void configure(ParamValues v) {
        beamValues = v;
        damage = v.getFloat("damage", 4f);
        beamRange = v.getFloat("beamRange", 6f);
        // The floors of 1 here and for fireIntervalTicks give the orb a finite life and keep the
        // modulo in m_8119_ from dividing by zero.
        durationTicks = Math.max(1, v.getInt("durationTicks", 100));
        // The param is in degrees per tick and is stored in radians, so the default 12 becomes
        // about 0.209.
        rotationSpeedRadians = Math.toRadians(v.getFloat("rotationSpeed", 12f));
        fireIntervalTicks = Math.max(1, v.getInt("fireIntervalTicks", 2));
        visualItem = SpellMakerUtil.resolveItem(
                v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1f));
        particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:snowflake"), visualItem);
        school = v.getString("school", "irons_spellbooks:ice");
        damageOverTime = v.getBoolean("damageOverTime", false);
        dotDurationTicks = v.getInt("dotDurationTicks", 60);
        dotTickInterval = v.getInt("dotTickInterval", 10);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The landed flag turns later hits into no-ops, so only the first hit sets center.
        if (m_9236_().f_46443_ || landed) return;
        landed = true;
        center = m_20182_();
        m_20256_(Vec3.f_82478_);
        f_19794_ = true;
        m_20242_(true);
    }

    @Override
    public void m_8119_() {
        if (!landed) {
            super.m_8119_();
            return;
        }
        // After landing the parent m_8119_ no longer runs, so the orb is put back at center on
        // every call and f_19797_ is bumped by hand.
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        f_19797_++;
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();
        // ticksAlive counts only calls made after landing, so durationTicks is measured from
        // impact, not from the throw.
        ticksAlive++;
        if (ticksAlive % fireIntervalTicks == 0) {
            // Each beam advances the angle by a whole interval's worth of rotation. With the
            // defaults that is 0.209 × 2 ≈ 0.419 rad (24°) per beam, with beams at ticksAlive 2,
            // 4, … 100, so 50 beams sweep about 3.3 turns.
            angle += rotationSpeedRadians * fireIntervalTicks;
            // The y part is 0 and the x/z part has length 1, so the beam stays level at the height
            // of center and is exactly beamRange long.
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 end = center.m_82549_(dir.m_82490_(beamRange));
            if (particle != null) SpellMakerUtil.spawnParticleLineFor(beamValues, sl, particle, center, end, 8);
            LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
            // The hurt cooldown is cleared before each beam hit, so beams closer together than the
            // cooldown still land.
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(sl, center, end, owner)) {
				t.f_19802_ = 0;
				SpellMakerUtil.applyDamage(sl, this, owner, t, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
        }
        // This check comes after the beam step, so the beam on the final call still fires before
        // m_146870_ runs.
        if (ticksAlive >= durationTicks) m_146870_();
    }
}
