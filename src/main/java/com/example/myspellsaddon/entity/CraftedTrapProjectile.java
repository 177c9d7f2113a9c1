/*
 * Runs a trap projectile that flies normally until its first server-side hit. It then arms, zeroes
 * its velocity and turns off physics and gravity so it stays put. While armed, each server tick
 * counts toward maxLifetimeTicks and scans a cube of half-width triggerRange for a living entity
 * other than the owner. A match explodes the trap and discards it. Running out of lifetime
 * discards it without exploding. explode uses radius, which is set apart from triggerRange.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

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
 * Projectile that sticks where it lands, then explodes when a living entity enters
 * {@code triggerRange}, or self-destructs after {@code maxLifetimeTicks}.
 */
public class CraftedTrapProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 18f;
    protected float radius = 3.0f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected double triggerRange = 2.5;
    /**
     * The default is 2400 ticks, two minutes at 20 ticks per second.
     */
    protected int maxLifetimeTicks = 20 * 120;
    protected ParamValues particleValues;

    /**
     * Set once, on the first server-side hit; it switches tick from normal flight to the planted
     * branch.
     */
    private boolean armed = false;
    /**
     * Counts only the ticks spent armed, so flight time does not use up the lifetime.
     */
    private int ticksArmed = 0;

    public CraftedTrapProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTrapProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TRAP.get(), shooter, level);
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
        this.triggerRange = v.getFloat("triggerRange", 2.5f);
        // Only the lifetime is clamped, to at least 20 ticks; triggerRange and the other values
        // are taken as given.
        this.maxLifetimeTicks = Math.max(20, v.getInt("maxLifetimeTicks", 20 * 120));
        this.particleValues = v;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }

    @Override
    public void m_8119_() {
        if (!armed) {
            super.m_8119_();
        } else {
            // Stay planted: freeze in place and keep counting ticks.
            m_20256_(Vec3.f_82478_);
            // The parent tick is skipped while armed, so the age counter f_19797_ is advanced here
            // by hand.
            f_19797_++;
        }
        // Only the server runs the lifetime and trigger checks, and only after arming.
        if (m_9236_().f_46443_ || !armed) return;

        ticksArmed++;
        // Lifetime is checked before the trigger, so on the final tick the trap is discarded even
        // if a target stands in range.
        if (ticksArmed >= maxLifetimeTicks) { m_146870_(); return; }
        AABB area = new AABB(m_20185_() - triggerRange, m_20186_() - triggerRange, m_20189_() - triggerRange,
                m_20185_() + triggerRange, m_20186_() + triggerRange, m_20189_() + triggerRange);
        // The owner and dead entities do not set the trap off. With the defaults, a target
        // entering at 2.5 blocks is already inside the 3.0 blast radius.
        if (!m_9236_().m_6443_(LivingEntity.class, area, t -> t != m_19749_() && t.m_6084_()).isEmpty()) {
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult pResult) {
        super.m_6532_(pResult);
        // The armed check means a later hit on the planted trap leaves its state unchanged.
        if (m_9236_().f_46443_ || armed) return;
        armed = true;
        m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        m_20242_(true);
    }

    private void explode(ServerLevel level) {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, level, particle, x, y, z, 14, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }
        // Unlike the trigger scan, the blast does not skip dead entities; only the owner is left
        // out.
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, t -> t != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
