/*
 * Places a brand that stays on a target or a fixed point and pulses damage in an area. configure
 * reads the pulse settings, and attachTo sets the target and fallback position. m_8119_ pins the
 * entity to the current center on each call. Where f_46443_ is false, it also fires a particle
 * burst and a damage pulse every pulseIntervalTicks. It ends after durationTicks or maxPulses,
 * whichever comes first.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CraftedBrandProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected net.minecraft.core.particles.ParticleOptions particle;
    protected ParamValues particleValues;
    protected float damage = 5f;
    protected float radius = 2f;
    protected int durationTicks = 100;
    protected int pulseIntervalTicks = 20;
    protected int maxPulses = 10;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    /**
     * Dropped permanently once it fails m_6084_. After that the brand stays at fallbackPos, or at
     * its own position if none was given.
     */
    private LivingEntity attachedTarget;
    private Vec3 fallbackPos;

    private int ticksAlive = 0;
    private int pulsesFired = 0;
    private boolean placed = false;

    public CraftedBrandProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBrandProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BRAND.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        damage = values.getFloat("damage", 5f);
        radius = values.getFloat("radius", 2f);
        // All three are clamped to at least 1. pulseIntervalTicks must be nonzero because m_8119_
        // uses it as a modulus.
        durationTicks = Math.max(1, values.getInt("durationTicks", 100));
        pulseIntervalTicks = Math.max(1, values.getInt("pulseIntervalTicks", 20));
        maxPulses = Math.max(1, values.getInt("maxPulses", 10));

        visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));

        particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:soul"), this.visualItem);
        school = values.getString("school", "irons_spellbooks:fire");
        damageOverTime = values.getBoolean("damageOverTime", false);
        dotDurationTicks = values.getInt("dotDurationTicks", 60);
        dotTickInterval = values.getInt("dotTickInterval", 10);
        this.particleValues = values;
    }

    /**
     * Without this call the center is the brand's own position on every call, so it stays where it
     * spawned.
     */
    public void attachTo(LivingEntity target, Vec3 fallback) {
        this.attachedTarget = target;
        this.fallbackPos   = fallback;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    public void m_8119_() {
        // On the first tick: stop motion, disable physics and gravity.
        if (!placed) {
            placed = true;
            m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            m_20242_(true);
        }

        Vec3 center;
        if (attachedTarget != null && attachedTarget.m_6084_()) {
            center = attachedTarget.m_20182_();
        } else {
            attachedTarget = null;
            center = fallbackPos != null ? fallbackPos : m_20182_();
        }
        // Set on every call on both sides, so the brand follows the target's position without
        // relying on motion.
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);

        // Advance the age counter manually, since the base tick is not called.
        this.f_19797_++;

        // Everything below runs only where f_46443_ is false, and ticksAlive is counted only
        // there.
        if (m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) m_9236_();
        ticksAlive++;

        // With the defaults of 100 ticks and an interval of 20, pulses land at ticks 20, 40, 60,
        // 80 and 100, five in all, and durationTicks ends the brand before maxPulses 10 is
        // reached. With an interval of 5, the tenth pulse at tick 50 ends it.
        if (ticksAlive % pulseIntervalTicks == 0) {
            pulsesFired++;
            if (particle != null) {
                if (particleValues != null) {
                    // The burst is raised 0.3 above the center.
                    SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, particleValues, particle);
                } else {
                    SpellParticles.sendFor(particleValues, level, particle,
                            center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                            10, radius * 0.3, 0.3, radius * 0.3, 0.02);
                }
            }

            LivingEntity shooter = m_19749_() instanceof LivingEntity living ? living : null;
            // The damage area is a cube of side 2 × radius around center, which tracks the
            // attached target's position.
            AABB aoe = new AABB(
                    center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                    center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, aoe, e -> e != shooter)) {
                SpellMakerUtil.applyDamage(level, this, shooter, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
        }

        // Checked after the pulse, so a pulse due on the last tick still fires.
        if (ticksAlive >= durationTicks || pulsesFired >= maxPulses) {
            m_146870_();
        }
    }
}
