/*
 * Circles its owner at a fixed radius and height, damaging at most one touching entity per tick
 * with a per-target cooldown. It stops when durationTicks pass or the owner check fails.
 * configureOrbit loads settings, sets m_20242_ and f_19794_, and sets the starting phase so
 * several orbits spread evenly. Each m_8119_ call advances angle, places the entity on the circle
 * and zeroes its velocity before the f_46443_ check. Particles, damage and the lifetime count
 * happen only past that check.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CraftedOrbitProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected ParticleOptions particle;
    protected ParamValues particleValues;
    protected float damage = 6f, radius = 2.5f, yOffset = 1f;
    protected double angularSpeedRadians = 0.15;
    protected int durationTicks = 200, hitCooldownTicks = 10;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60, dotTickInterval = 10;
    private double angle = 0.0;
    private int ticksAlive = 0;
    /**
     * Maps a target's m_19879_ id to the f_19797_ value at its last hit. This lets each target be
     * hit again only after hitCooldownTicks.
     */
    private final Map<Integer, Integer> hitCooldowns = new HashMap<>();

    public CraftedOrbitProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    public CraftedOrbitProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_ORBIT.get(), thrower, level);
    }

    public void configureOrbit(ParamValues p, int orbitIndex, int totalOrbits) {
        damage = p.getFloat("damage", 6f);
        radius = p.getFloat("radius", 2.5f);
        yOffset = p.getFloat("yOffset", 1f);
        // angularSpeed is read in degrees per tick, and its value replaces the 0.15 initializer.
        // The default 6° is about 0.105 rad, so one full circle takes 60 ticks.
        angularSpeedRadians = Math.toRadians(p.getFloat("angularSpeed", 6f));
        durationTicks = Math.max(1, p.getInt("durationTicks", 200));
        hitCooldownTicks = Math.max(1, p.getInt("hitCooldownTicks", 10));
        school = p.getString("school", "irons_spellbooks:fire");
        damageOverTime = p.getBoolean("damageOverTime", false);
        dotDurationTicks = p.getInt("dotDurationTicks", 60);
        dotTickInterval = p.getInt("dotTickInterval", 10);
        visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"), visualItem);
        particleValues = p;
        // The phase is evenly spaced: three orbits with indexes 0, 1 and 2 start at 0, 2π/3 and
        // 4π/3. A totalOrbits of 0 or less gives 0, avoiding division by zero.
        angle = totalOrbits <= 0 ? 0 : (2 * Math.PI * orbitIndex / totalOrbits);
        m_20242_(true);
        this.f_19794_ = true;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }

    @Override
    public void m_8119_() {
        // The projectile calls m_146870_ and stops when m_19749_ is not a LivingEntity or when its
        // m_6084_ returns false.
        if (!(m_19749_() instanceof LivingEntity owner) || !owner.m_6084_()) { m_146870_(); return; }
        angle += angularSpeedRadians;
        Vec3 oc = owner.m_20182_().m_82520_(0, yOffset, 0);
        // The position lies on a horizontal circle around the owner's position raised by yOffset.
        // For example, with radius 2.5 and angle 0, the orb sits 2.5 along x.
        double x = oc.f_82479_ + radius * Math.cos(angle), y = oc.f_82480_, z = oc.f_82481_ + radius * Math.sin(angle);
        m_6034_(x, y, z);
        m_20256_(Vec3.f_82478_);
        f_19797_++;
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();

        // Particles are sent on every second value of f_19797_.
        if (particle != null && f_19797_ % 2 == 0) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, x, y, z, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, sl, particle, x, y, z, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }

        if (damage > 0) {
            LivingEntity target = findContactTarget(sl, owner, x, y, z);
            if (target != null) {
                Integer last = hitCooldowns.get(target.m_19879_());
                // With a cooldown of 10, a target hit at f_19797_ 40 can next be hit at 50.
                if (last == null || f_19797_ - last >= hitCooldownTicks) {
                    SpellMakerUtil.applyDamage(sl, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
                    hitCooldowns.put(target.m_19879_(), f_19797_);
                }
            }
        }

        // ticksAlive counts only server ticks, while f_19797_ is incremented on both sides.
        ticksAlive++;
        if (ticksAlive >= durationTicks) this.m_146870_();
    }

    /**
     * Searches a 1.2-block cube around the orb and returns the first living non-owner listed, or
     * null, so at most one entity is damaged per tick.
     */
    private LivingEntity findContactTarget(ServerLevel sl, LivingEntity owner, double x, double y, double z) {
        double r = 0.6;
        AABB box = new AABB(x - r, y - r, z - r, x + r, y + r, z + r);
        for (LivingEntity le : sl.m_6443_(LivingEntity.class, box, e -> e != owner && e.m_6084_())) return le;
        return null;
    }
}
