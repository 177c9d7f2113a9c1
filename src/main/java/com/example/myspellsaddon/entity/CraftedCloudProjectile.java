/*
 * Implements a projectile that pops on impact. When m_6532_ runs and f_46443_ is false, it calls
 * pop and then m_146870_. pop scatters particleCount particles around the impact point. Then, for
 * every living entity other than the owner inside a box around that point, it adds the configured
 * MobEffect and applies damage when damage is above zero. m_5790_ is overridden to do nothing, so
 * targets are reached only through pop. With the default damage of 0, the projectile applies only
 * the effect.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Cloud Projectile — a projectile that "pops" on impact, spawning a cloud of
 * particles. Entities in the cloud area get the effect/damage.
 */
public class CraftedCloudProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected float radius = 3f;
    protected float damage = 0f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected MobEffect effect;
    protected int effectDurationTicks = 100;
    protected int effectAmplifier = 0;
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected int particleCount = 24;
    protected float particleSpeed = 0.01f;

    public CraftedCloudProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedCloudProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_CLOUD.get(), owner, level);
    }

    public void configure(ParamValues p) {
        this.radius = p.getFloat("radius", 3f);
        this.damage = p.getFloat("damage", 0f);
        this.visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:cloud"), visualItem);
        this.school = p.getString("school", "irons_spellbooks:fire");
        this.effect = SpellMakerUtil.resolveMobEffect(p.getResourceLocation("effect", "minecraft:blindness"));
        // Duration is raised to at least 1 tick and the amplifier to at least 0; particleCount is
        // passed to m_14045_ with bounds 1 and 300.
        this.effectDurationTicks = Math.max(1, p.getInt("effectDurationTicks", 100));
        this.effectAmplifier = Math.max(0, p.getInt("effectAmplifier", 0));
        this.damageOverTime = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval = p.getInt("dotTickInterval", 10);
        this.particleCount = Mth.m_14045_(p.getInt("particleCount", 24), 1, 300);
        this.particleSpeed = p.getFloat("particleSpeed", 0.01f);
    }

    @Override
    protected Item m_7881_() { return Items.f_42452_; }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!m_9236_().f_46443_) {
            pop((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // no direct hit damage — the pop handles all targets
    }

    private void pop(ServerLevel level) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();

        // Spawn cloud particles in a random spread
        if (particle != null) {
            for (int i = 0; i < particleCount; i++) {
                // Horizontal offsets are (d − 0.5)·2·radius for a draw d, so with radius 3 a draw
                // of 0.25 gives −1.5; the vertical offset is d·1.8 with no shift.
                double ox = (f_19796_.m_188500_() - 0.5) * radius * 2;
                double oy = f_19796_.m_188500_() * 1.8;
                double oz = (f_19796_.m_188500_() - 0.5) * radius * 2;
                // Each call sends a single particle at its own offset point, so particleCount
                // calls are made per pop.
                level.m_8767_(particle, cx + ox, cy + oy, cz + oz, 1, 0, particleSpeed, 0, particleSpeed);
            }
        }

        // Apply effect/damage to entities in the cloud area
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // The box reaches radius sideways but a fixed 1 below and 2.5 above, so radius 3 gives 6 ×
        // 3.5 × 6 blocks and a larger radius never makes it taller.
        AABB box = new AABB(
                cx - radius, cy - 1, cz - radius, cx + radius, cy + 2.5, cz + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != owner);
        for (LivingEntity t : targets) {
            // A null effect skips only the effect and damage of zero or less skips only the
            // damage, so with both off the pop only shows particles.
            if (effect != null) {
                t.m_7292_(new MobEffectInstance(effect, effectDurationTicks, effectAmplifier, false, true));
            }
            if (damage > 0) {
                SpellMakerUtil.applyDamage(level, this, owner, t, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
        }
    }
}
