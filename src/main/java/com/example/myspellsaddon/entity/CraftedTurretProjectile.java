/*
 * A thrown projectile that becomes a stationary turret at the spot of its first hit. Before
 * landing, the inherited tick moves it. After landing, this class's tick takes over entirely: it
 * holds the stored pos, counts down to despawn, and fires a bolt through
 * SpellMakerUtil.fireTurretBolt whenever the shot countdown has run out and a living entity other
 * than the owner is within range. configure overrides the field defaults from a ParamValues, and
 * the same values object later feeds the particle and entityVariant lookups.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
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

public class CraftedTurretProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected boolean boltUseEntity = true;
    protected ResourceLocation boltEntityId = ResourceLocation.m_135820_("minecraft:pig");
    protected Item boltVisualItem;
    protected float boltDamage = 4f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected double fireRange = 12;
    protected int fireCooldownTicks = 30;
    protected double boltSpeed = 1.3;
    protected int durationTicks = 200;

    protected ParamValues particleValues;

    private boolean landed = false;
    private Vec3 pos;
    private int ticksSinceLanded = 0;
    private int ticksUntilNextShot = 0;

    public CraftedTurretProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTurretProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_TURRET.get(), thrower, level);
    }

    /**
     * Reads each setting from v, falling back to the defaults shown. Cooldown and duration are
     * clamped to at least 1, so a zero or negative input can neither fire more than once per tick
     * nor skip the despawn check.
     */
    public void configure(ParamValues v) {
        this.visualItem = SpellMakerUtil.resolveItem(
                v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1.0f));

        this.boltUseEntity = v.getBoolean("boltUseEntity", true);
        this.boltEntityId = v.getResourceLocation("boltEntity", "minecraft:pig");
        this.boltVisualItem = SpellMakerUtil.resolveItem(
                v.getResourceLocation("boltVisual", "minecraft:arrow"));
        this.boltDamage = v.getFloat("boltDamage", 4f);
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval =  v.getInt("dotTickInterval", 10);
        this.fireRange = v.getFloat("fireRange", 12);
        this.fireCooldownTicks = Math.max(1, v.getInt("fireCooldownTicks", 30));
        this.boltSpeed = v.getFloat("boltSpeed", 1.3f);
        this.durationTicks = Math.max(1, v.getInt("durationTicks", 200));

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
        // Only the first hit is recorded, so later hits never move pos and the turret stays where
        // it first struck.
        if (!landed) {
            landed = true;
            pos = m_20182_();
            // Zeroes motion and sets f_19794_ and m_20242_(true) so the entity rests at pos until
            // the tick code takes over.
            m_20256_(Vec3.f_82478_);
            f_19794_ = true;
            m_20242_(true);
        }
    }

    // ── Per-tick: shoot at nearby enemies, despawn after duration ──
    @Override
    public void m_8119_() {
        // Only this pre-landing path calls the base tick, so the base class's 600-tick cap applies
        // in flight only; a landed turret ends through durationTicks.
        if (!landed) {
            super.m_8119_();
            return;
        }

        // f_19797_ is advanced here by hand because super.m_8119_ is not called on the landed
        // path.
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        f_19797_++;
        // Everything after this point casts the level to ServerLevel, so it must return while
        // f_46443_ is set.
        if (m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) m_9236_();

        // Despawn countdown
        ticksSinceLanded++;
        // For example, with durationTicks 200 the poof is sent and the entity discarded on the
        // 200th landed tick.
        if (ticksSinceLanded >= durationTicks) {
            // Small poof on despawn.
            SpellParticles.sendFor(particleValues, level,
                    ParticleTypes.f_123759_,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, 0.3, 0.3, 0.3, 0.02);
            m_146870_();
            return;
        }

        // ticksUntilNextShot starts at 0, so the first landed tick drops it to -1 and fires at
        // once if a target exists. While no target is found it keeps falling below zero, so the
        // first tick that finds one fires immediately.
        ticksUntilNextShot--;
        if (ticksUntilNextShot > 0) return;

        LivingEntity owner = m_19749_() instanceof LivingEntity o ? o : null;
        LivingEntity target = findNearestEnemy(level, owner);
        if (target == null) return;

        // The cooldown is reset only after a target is found. With 30, the countdown reaches 0 and
        // fires again exactly 30 ticks later.
        ticksUntilNextShot = fireCooldownTicks;

        Vec3 muzzle = pos.m_82520_(0, 0.3, 0);
        // Without configured values the variant index is -1.
        int animIdx = particleValues != null ? particleValues.getInt("entityVariant", -1) : -1;
        SpellMakerUtil.fireTurretBolt(level, muzzle, target, owner,
                boltUseEntity, boltEntityId, boltVisualItem, boltDamage,
                school, damageOverTime, dotDurationTicks, dotTickInterval,
                boltSpeed, animIdx, particleValues);
    }

    /**
     * Searches a cube of half-size fireRange around pos, not a sphere, for living entities other
     * than owner that pass m_6084_. It keeps the one with the smallest distance value from pos.
     * The strict comparison keeps the earlier entity on ties. A null owner excludes nobody, and an
     * empty result returns null, which skips the shot.
     */
    private LivingEntity findNearestEnemy(ServerLevel level, LivingEntity owner) {
        AABB box = new AABB(pos.f_82479_ - fireRange, pos.f_82480_ - fireRange, pos.f_82481_ - fireRange,
                pos.f_82479_ + fireRange, pos.f_82480_ + fireRange, pos.f_82481_ + fireRange);
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, box,
                le -> le != owner && le.m_6084_());
        LivingEntity nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity le : nearby) {
            double d = le.m_20191_().m_82399_().m_82557_(pos);
            if (d < bestDist) {
                bestDist = d;
                nearest = le;
            }
        }
        return nearest;
    }
}
