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

/**
 * Chain Pulse — the projectile flies until it hits a block or entity,
 * then "pulses" at the landing position every {@code pulseDelayTicks},
 * up to {@code pulseCount} times.
 *
 * Rules:
 *  - On impact with a block OR entity, it becomes stuck at that spot.
 *  - While stuck, every {@code pulseDelayTicks} it explodes in {@code pulseRadius}
 *    dealing {@code pulseDamage} to all living entities in range except the shooter.
 *  - Pulses {@code pulseCount} total times, then despawns.
 */
public class CraftedChainPulseProjectile extends CraftedVisualProjectile {
    private Item visualItem = Items.f_42452_;
    private float pulseDamage = 15f;
    private float pulseRadius = 3f;
    private int pulseCount = 3;
    private int pulseDelayTicks = 20;
    private ParticleOptions particle;
    private String school = "irons_spellbooks:fire";
    private boolean damageOverTime = false;
    private int dotDurationTicks = 60;
    private int dotTickInterval = 10;

    // Track state
    private int ticksSinceLanded = -1; // -1 = still flying
    private int ticksSincePulse = 0;
    private int pulsesFired = 0;
    private Vec3 landedPos;
    private ParamValues particleValues;

    public CraftedChainPulseProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedChainPulseProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_CHAIN_PULSE.get(), owner, level);
    }

    public void configure(ParamValues p) {
        this.visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.pulseDamage = p.getFloat("pulseDamage", 15f);
        this.pulseRadius = p.getFloat("pulseRadius", 3f);
        // Floors of 1 keep the tick loop from despawning before any pulse and avoid firing every
        // tick forever on zero.
        this.pulseCount = Math.max(1, p.getInt("pulseCount", 3));
        this.pulseDelayTicks = Math.max(1, p.getInt("pulseDelayTicks", 20));
        this.school = p.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval = p.getInt("dotTickInterval", 10);
        this.particleValues = p;
    }

    @Override
    protected Item m_7881_() { return Items.f_42452_; }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // Only the first impact sticks it; later hit callbacks leave landedPos unchanged.
        if (ticksSinceLanded < 0) {
            // First impact — stick
            ticksSinceLanded = 0;
            landedPos = m_20182_();
            m_20256_(Vec3.f_82478_); // stop moving
            // Turns off collision so the stuck entity does not register further hits.
            f_19794_ = true; // no physics while stuck
        }
    }

    @Override
    public void m_8119_() {
        // While flying, use normal projectile movement
        // Once landed, stop moving entirely
        if (ticksSinceLanded < 0) {
            // ticksSinceLanded of -1 means still flying; only then does normal projectile movement
            // run.
            super.m_8119_();
            return;
        }

        // Keep stuck position
        m_6034_(landedPos.f_82479_, landedPos.f_82480_, landedPos.f_82481_);

        // Position is pinned on both sides, but pulse timing and damage run only on the server.
        if (m_9236_().f_46443_) return;

        ServerLevel level = (ServerLevel) m_9236_();

        ticksSincePulse++;
        // With the default 20-tick delay and 3 pulses, pulses come 20, 40 and 60 ticks after
        // landing, then the entity despawns.
        if (ticksSincePulse >= pulseDelayTicks) {
            ticksSincePulse = 0;
            pulse(level);
            pulsesFired++;

            if (pulsesFired >= pulseCount) {
                m_146870_(); // done — despawn
                return;
            }
        }

        ticksSinceLanded++;
    }

    private void pulse(ServerLevel level) {
        double cx = landedPos.f_82479_, cy = landedPos.f_82480_, cz = landedPos.f_82481_;

        if (particle != null) {
            // particleValues is set only by configure; an unconfigured entity takes the fixed
            // 16-particle burst scaled by pulseRadius.
            if (particleValues != null)
                SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, particleValues, particle);
            else
                SpellParticles.sendFor(particleValues, level, particle, cx, cy, cz, 16, pulseRadius * 0.3, 0.2, pulseRadius * 0.3, 0.02);
        }

        LivingEntity shooter = m_19749_() instanceof LivingEntity le ? le : null;
        AABB box = new AABB(
                cx - pulseRadius, cy - pulseRadius, cz - pulseRadius,
                cx + pulseRadius, cy + pulseRadius, cz + pulseRadius);
        // Unlike the chain, every living entity in the cube except the shooter is hit each pulse,
        // so one target can take damage pulseCount times.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != shooter);

        for (LivingEntity t : targets) {
            SpellMakerUtil.applyDamage(level, this, shooter, t, pulseDamage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
