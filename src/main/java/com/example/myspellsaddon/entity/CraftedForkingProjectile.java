/*
 * Each tick, after the inherited flight, the projectile counts its own lifetime. On every multiple
 * of forkIntervalTicks, until maxForks forks have been counted, it launches two plain impact
 * projectiles horizontally to the left and right of its heading. The children copy this
 * projectile's visual, particle, school and damage-over-time settings, and use the child damage,
 * radius and speed. On impact it sends a particle burst and damages every living entity except the
 * owner in a cube around its position. configure has to run first for any configured value to
 * apply; otherwise the field defaults hold and the particle stays null.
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
 * FORKING: the projectile flies straight and every forkIntervalTicks ticks,
 * up to maxForks times, spawns a pair of child projectiles perpendicular to
 * its flight, one to the left and one to the right.
 *
 * Child projectiles are simple CraftedImpactProjectile instances using
 * childDamage / childRadius / childSpeed.
 * On impact the main projectile damages everything within radius.
 */
public class CraftedForkingProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 10f;
    protected float radius = 2.5f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    protected int forkIntervalTicks = 6;
    protected int maxForks = 4;

    // Child projectile parameters
    protected float childDamage = 6f;
    protected float childRadius = 1.5f;
    protected float childSpeed = 1.0f;

    protected ParamValues particleValues;

    private int ticksAlive = 0;
    private int forksSpawned = 0;

    public CraftedForkingProjectile(EntityType<? extends ThrowableItemProjectile> type,
            Level level) {
        super(type, level);
    }

    public CraftedForkingProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_FORKING.get(), shooter, level);
    }

    /**
     * One parameter set supplies every value and is kept as particleValues for the particle calls.
     * The fork interval is clamped to at least 1, so the modulo below never divides by zero, and
     * maxForks is clamped to at least 0.
     */
    public void configure(ParamValues particleValues) {
        this.damage = particleValues.getFloat("damage", 10f);
        this.radius = particleValues.getFloat("radius", 2.5f);
        this.forkIntervalTicks = Math.max(1, particleValues.getInt("forkIntervalTicks", 6));
        this.maxForks = Math.max(0, particleValues.getInt("maxForks", 4));
        this.childDamage = particleValues.getFloat("childDamage", 6f);
        this.childRadius = particleValues.getFloat("childRadius", 1.5f);
        this.childSpeed = particleValues.getFloat("childSpeed", 1.0f);
        this.visualItem = SpellMakerUtil.resolveItem(
                particleValues.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, particleValues.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(
                particleValues.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school = particleValues.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = particleValues.getBoolean("damageOverTime", false);
        this.dotDurationTicks = particleValues.getInt("dotDurationTicks", 60);
        this.dotTickInterval = particleValues.getInt("dotTickInterval", 10);
        this.particleValues = particleValues;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_)
            return;

        this.ticksAlive++;

        // After each forkIntervalTicks ticks, a pair of split projectiles are spawned
        // perpendicular to the flight. maxForks limits the total number.
        if (this.forksSpawned >= this.maxForks)
            return;
        // With the default interval of 6 and maxForks of 4, forks happen when ticksAlive reaches
        // 6, 12, 18 and 24. A maxForks of 0 turns forking off.
        if (this.ticksAlive % this.forkIntervalTicks != 0)
            return;

        // The fork is counted before spawning, so a fork that spawnForks skips for a near-zero
        // velocity or a missing owner still uses up one of maxForks.
        this.forksSpawned++;
        spawnForks((ServerLevel) m_9236_());
    }

    /**
     * Spawns the two child projectiles perpendicular to the flight, as simple
     * CraftedImpactProjectile instances.
     */
    private void spawnForks(ServerLevel level) {
        Vec3 base = m_20184_();
        if (base.m_82556_() < 1.0e-6)
            return;
        Vec3 forward = base.m_82541_();

        // Horizontal perpendicular: one child goes to this side, the other to the opposite.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // A heading straight up or down has no horizontal perpendicular, so the X axis is used
        // instead.
        if (side.m_82556_() < 1.0e-6)
            side = new Vec3(1, 0, 0);
        side = side.m_82541_();

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // Children are created with an owner, so with no living owner neither child spawns, and
        // the fork still counts.
        if (owner == null)
            return;

        // The flash of the split
        if (this.particle != null) {
            // The flash is sent only when a particle is set, with 8 particles and a spread of 0.1
            // on each axis.
            SpellParticles.sendFor(this.particleValues, level, this.particle, m_20185_(), m_20186_(), m_20189_(), 8, 0.1, 0.1, 0.1, 0.02);
        }

        spawnChild(level, owner, side);
        // The second child takes the negated side vector, so the pair leaves in opposite
        // horizontal directions, both level whatever the parent's pitch.
        spawnChild(level, owner, side.m_82490_(-1));
    }

    private void spawnChild(ServerLevel level, LivingEntity owner, Vec3 dir) {
        CraftedImpactProjectile child = new CraftedImpactProjectile(level, owner);
        child.visualItem = this.visualItem;
        SpellMakerUtil.applyVisual(child, child.visualItem);
        // The parent's flight particle becomes the child's impact particle. The children never
        // receive the parameter set.
        child.impactParticle = this.particle;
        child.damage = this.childDamage;
        child.radius = this.childRadius;
        child.school = this.school;
        child.damageOverTime = this.damageOverTime;
        child.dotDurationTicks = this.dotDurationTicks;
        child.dotTickInterval = this.dotTickInterval;
        child.m_6034_(m_20185_(), m_20186_(), m_20189_());
        // The child launches along dir, already unit length, at childSpeed.
        child.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, this.childSpeed, 0f);
        level.m_7967_(child);
    }

    private void explode(ServerLevel level) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        if (this.particle != null) {
            // If a parameter set is present, it decides the burst's shape. Otherwise 12 particles
            // are sent with a spread of 0.3 times the radius on each axis: 0.75 for the default
            // radius of 2.5.
            if (this.particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, this.particleValues, this.particle);
            } else {
                SpellParticles.sendFor(this.particleValues, level, this.particle, x, y, z, 12, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // The cube has a half-width of radius, so its corners reach farther than radius. When the
        // owner is null, the filter excludes nothing.
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, e -> e != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, damageOverTime, dotDurationTicks,
                    dotTickInterval);
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!m_9236_().f_46443_) {
            // The explosion runs after the inherited impact handling.
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }
}
