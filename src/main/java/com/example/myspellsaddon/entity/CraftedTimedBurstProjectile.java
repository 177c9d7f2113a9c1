/*
 * Drives a projectile that drifts after being thrown and, on the server, deals area damage in
 * repeated bursts on a fixed tick schedule, then discards itself. configure copies spell
 * parameters into fields; if it is not called, the field defaults stand. The tick override counts
 * ticks and fires burst when the next scheduled tick is reached. The hit override fires one last
 * burst and discards the entity, so a hit cuts the schedule short.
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

/** Drifting projectile that bursts damage N times on a timer. */
public class CraftedTimedBurstProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected ParticleOptions particle;
    protected ParamValues particleValues;
    protected float damage = 10f;
    protected float radius = 2.5f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected int burstIntervalTicks = 12;
    protected int burstCount = 3;

    /**
     * Counts server ticks since spawn; it is compared against multiples of burstIntervalTicks.
     */
    private int ticksAlive = 0;
    private int burstsFired = 0;

    public CraftedTimedBurstProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTimedBurstProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TIMED_BURST.get(), shooter, level);
    }

    public void configure(ParamValues v) {
        this.damage = v.getFloat("damage", 10f);
        this.radius = v.getFloat("radius", 2.5f);
        // Both values are clamped to at least 1. A count of zero would mean no burst ever fires,
        // so the timer would never discard the entity.
        this.burstIntervalTicks = Math.max(1, v.getInt("burstIntervalTicks", 12));
        this.burstCount = Math.max(1, v.getInt("burstCount", 3));
        this.visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, v.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval = v.getInt("dotTickInterval", 10);
        // The whole parameter set is kept so burst can hand it to the particle helper.
        this.particleValues = v;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }
    @Override protected float m_7139_() { return 0.0F; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Scheduling and damage run only on the server, and stop once the entity is no longer
        // alive.
        if (m_9236_().f_46443_ || !m_6084_()) return;
        ticksAlive++;
        // Burst n fires once ticksAlive reaches interval × n; with interval 12 and count 3 that is
        // ticks 12, 24 and 36, and the third burst also discards the entity.
        if (burstsFired < burstCount && ticksAlive >= burstIntervalTicks * (burstsFired + 1)) {
            burstsFired++;
            burst((ServerLevel) m_9236_());
            if (burstsFired >= burstCount) m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult pResult) {
        super.m_6532_(pResult);
        if (m_9236_().f_46443_ || !m_6084_()) return;
        // Hitting something ends the drift early and bursts once.
        burst((ServerLevel) m_9236_());
        m_146870_();
    }

    private void burst(ServerLevel level) {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, level, particle, x, y, z, 12, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }
        // An absent or non-living owner becomes null, and the filter below then excludes no one.
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // The area is an axis-aligned cube, not a sphere: radius 2.5 gives a 5-block-wide box
        // whose corners lie about 4.3 blocks from the centre.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, t -> t != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
