/*
 * Throwable projectile that, once configured, bursts on impact. It spawns particles, then pushes
 * every living entity inside a cube around the impact point, except its owner, away from that
 * point and damages it. configure fills the damage, knockback, radius and damage-over-time fields
 * and keeps the whole ParamValues for the particle burst. The hit handler then runs burst when the
 * level flag is false, casting to ServerLevel, and calls m_146870_.
 */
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
 * On impact, throws every living entity in a radius outward from the
 * impact point (knockback) and damages it, optionally as damage over
 * time ({@code damageOverTime}).
 */
public class CraftedShockwaveProjectile extends CraftedVisualProjectile {

    protected Item  visualItem;
    protected float damage          = 8.0f;
    protected float radius          = 4.0f;
    protected ParticleOptions particle;
    protected String school          = "irons_spellbooks:fire";
    /**
     * When true, applyDamage receives dotDurationTicks and dotTickInterval along with the damage.
     */
    protected boolean damageOverTime = false;
    protected int   dotDurationTicks = 60;
    protected int   dotTickInterval  = 10;
    protected double knockbackStrength = 1.2;
    /**
     * Holds the whole configure input so the particle burst can read its own settings from it.
     */
    protected ParamValues particleValues;

    public CraftedShockwaveProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedShockwaveProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SHOCKWAVE.get(), shooter, level);
    }

    public void configure(ParamValues p) {
        damage      = p.getFloat("damage", 8.0f);
        radius      = p.getFloat("radius", 4.0f);
        visualItem  = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        // Resolved after visualItem, because resolveParticle also receives that item.
        particle    = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:cloud"), visualItem);
        school      = p.getString("school", "irons_spellbooks:fire");

        damageOverTime = p.getBoolean("damageOverTime", false);
        dotDurationTicks = p.getInt("dotDurationTicks", 60);
        dotTickInterval = p.getInt("dotTickInterval", 10);
        knockbackStrength = p.getFloat("knockbackStrength", 1.2f);
        this.particleValues = p;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            burst((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void burst(ServerLevel level) {
        double bx = this.m_20185_(), by = this.m_20186_(), bz = this.m_20189_();
        // The knockback direction is measured from origin, while the search cube is built from bx,
        // by and bz.
        Vec3 origin = this.m_20182_();
        // Particle burst at the impact point.
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, bx, by, bz, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, level, particle, bx, by, bz, 20, radius * 0.4, radius * 0.2, radius * 0.4, 0.05);
            }
        }

        LivingEntity owner = this.m_19749_() instanceof LivingEntity lv ? lv : null;
        // The cube has half-width radius around the impact point; when the owner is living, it is
        // filtered out of the targets.
        AABB area = new AABB(bx - radius, by - radius, bz - radius,
                             bx + radius, by + radius, bz + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e != owner);
        for (LivingEntity target : targets) {
            Vec3 away = target.m_20182_().m_82546_(origin);
            // The 0.5 floor bounds the push for targets at or near the centre.
            double dist = Math.max(0.5, away.m_82553_());
            // The factor knockbackStrength * radius / dist grows as targets get closer. With
            // strength 1.2 and radius 4, dist 2 gives 2.4 and dist 4 gives 1.2. Any dist below 0.5
            // is floored, giving 9.6.
            Vec3 knock = away.m_82541_().m_82490_(knockbackStrength * (radius / dist));
            // The push is added to the target's existing motion. Its vertical part is raised to at
            // least 0.15, so targets level with or below the impact are still lifted.
            target.m_20256_(target.m_20184_().m_82520_(knock.f_82479_, Math.max(knock.f_82480_, 0.15), knock.f_82481_));
            target.f_19864_ = true;
            // Zero or negative damage skips applyDamage, but the knockback above still applies.
            if (damage > 0) {
                SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
        }
    }
}
