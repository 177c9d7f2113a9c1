/*
 * A thrown projectile that, on its first hit, becomes a fixed area that damages living entities
 * around it for lingerTicks calls. configure reads the ParamValues, and m_6532_ fixes anchor from
 * the hit result once. After running the parent step, m_8119_ counts ticksAlive from landing,
 * scatters particles over the area on each call, and deals damage every damageIntervalTicks calls
 * until the lifetime runs out.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Lands and creates a damaging zone. Params:
 * damagePerTick, radius, lingerTicks, damageIntervalTicks, particleCount, particleSpeed,
 * mainVisual, mainVisualScale, particle, school.
 */
public class CraftedZoneProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damagePerTick = 2f;
    protected float radius = 3f;
    protected net.minecraft.core.particles.ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected int lingerTicks = 100;
    protected int damageIntervalTicks = 20;
    protected int particleCount = 6;
    protected float particleSpeed = 0.02f;

    private boolean landed = false;
    private Vec3 anchor;
    private int ticksAlive = 0;

    public CraftedZoneProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedZoneProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_ZONE.get(), shooter, level);
    }

    /** Apply the spell's params. */
    public void configure(ParamValues v) {
        damagePerTick = v.getFloat("damagePerTick", 2f);
        radius = v.getFloat("radius", 3f);
        visualItem = SpellMakerUtil.resolveItem(
                v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1f));
        particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:cloud"), visualItem);
        school = v.getString("school", "irons_spellbooks:fire");
        // The floors of 1 give the zone a positive lifetime and keep the damage modulo in m_8119_
        // from dividing by zero.
        lingerTicks = Math.max(1, v.getInt("lingerTicks", 100));
        damageIntervalTicks = Math.max(1, v.getInt("damageIntervalTicks", 20));
        particleCount = Mth.m_14045_(v.getInt("particleCount", 6), 1, 300);
        particleSpeed = v.getFloat("particleSpeed", 0.02f);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The landed flag ignores every hit after the first, so anchor is set only once.
        if (m_9236_().f_46443_ || landed) return;
        landed = true;
        anchor = result.m_82450_();
        // The entity is moved onto the hit point so that it sits where the particles and damage,
        // both centred on anchor, take place.
        m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        m_20256_(Vec3.f_82478_);
        m_20242_(true);
        f_19794_ = true;
    }

    @Override
    public void m_8119_() {
        // The parent tick still runs after landing. The position is never reset here, so it is
        // zeroing the velocity, no gravity and noPhysics that keep the zone in place.
        super.m_8119_();
        if (!landed) return;
        if (m_9236_().f_46443_) return;

        ticksAlive++;
        // The lifetime check comes before particles and damage, so the final call does neither.
        // With the defaults, damage lands at ticksAlive 20, 40, 60 and 80, four hits in all, and
        // the zone is gone at 100.
        if (ticksAlive >= lingerTicks) {
            m_146870_();
            return;
        }

        ServerLevel sl = (ServerLevel) m_9236_();

        if (particle != null) {
            for (int i = 0; i < particleCount; i++) {
                // Each particle is placed at random within a square of side 2 × radius centred on
                // anchor, one unit above it.
                double px = anchor.f_82479_ + (f_19796_.m_188500_() - 0.5) * radius * 2;
                double pz = anchor.f_82481_ + (f_19796_.m_188500_() - 0.5) * radius * 2;
                sl.m_8767_(particle, px, anchor.f_82480_ + 1.0, pz, 1, 0.0, particleSpeed, 0.0, 0.0);
            }
        }

        if (ticksAlive % damageIntervalTicks == 0) {
            LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
            // The area is a cube, not a sphere: with radius 3, a target near a corner can be about
            // 5.2 from anchor and still be hit.
            AABB box = new AABB(
                    anchor.f_82479_ - radius, anchor.f_82480_ - radius, anchor.f_82481_ - radius,
                    anchor.f_82479_ + radius, anchor.f_82480_ + radius, anchor.f_82481_ + radius);
            // The owner is filtered out. When the owner is not a LivingEntity it is null, and then
            // no entity is excluded.
            for (LivingEntity t : sl.m_6443_(LivingEntity.class, box, e -> e != owner)) {
                t.m_6469_(SpellMakerUtil.resolveDamageSource(sl, this, owner, school), damagePerTick);
            }
        }
    }
}
