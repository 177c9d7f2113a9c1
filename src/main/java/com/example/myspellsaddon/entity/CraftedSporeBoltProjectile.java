/*
 * On collision, the server side of this projectile sends a particle burst and spawns sporeCount
 * CraftedHomingProjectile instances at its position. Each spawned projectile is configured with
 * the same ParamValues and launched toward a different nearby LivingEntity, and then the
 * projectile calls m_146870_ on itself. nearestUnclaimed and the claimed set work together so that
 * each target is picked at most once per burst. configure must run before the projectile collides;
 * otherwise sharedValues is null and the collision spawns nothing.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A projectile that, on impact, spawns several independent {@link CraftedHomingProjectile}
 * sub-projectiles which fan out and each home independently toward a distinct nearby mob.
 * If no unclaimed mob is left, a sub-projectile flies off in a random direction instead.
 */
public class CraftedSporeBoltProjectile extends CraftedVisualProjectile {

    /**
     * visualItem and particle stay null until configure runs; a null particle skips the burst.
     */
    private Item visualItem;
    private ParticleOptions particle;
    private int sporeCount = 6;
    private float searchRadius = 14.0F;
    /**
     * Handed to every spawned projectile's configure; a null value makes the collision spawn
     * nothing.
     */
    private ParamValues sharedValues;
    private ParamValues particleValues;

    public CraftedSporeBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSporeBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SPORE_BOLT.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        // Clamped to 1..16: 0 becomes 1, 40 becomes 16, and 6 stays 6.
        this.sporeCount = Math.max(1, Math.min(16, values.getInt("sporeCount", 6)));
        // Not clamped; the value goes straight to gatherInRadius.
        this.searchRadius = values.getFloat("sporeSearchRadius", 14.0F);
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:slime_ball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1.0F));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:spore_blossom_air"), visualItem);
        this.sharedValues = values;
        // Both fields refer to the same object, so after configure the sendParticleBurst branch is
        // taken.
        this.particleValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42518_;
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Returns when f_46443_ is set; the ServerLevel cast below depends on it.
        if (m_9236_().f_46443_) return;

        ServerLevel sl = (ServerLevel) m_9236_();
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        // Without a living owner or configuration, no particles or projectiles are produced before
        // m_146870_.
        if (owner == null || sharedValues == null) {
            m_146870_();
            return;
        }

        Vec3 burstCenter = m_20182_();
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, burstCenter.f_82479_, burstCenter.f_82480_, burstCenter.f_82481_,
                        particleValues, particle);
            } else {
                com.example.myspellsaddon.spellmaker.SpellParticles.sendFor(particleValues, sl, particle,
                        burstCenter.f_82479_, burstCenter.f_82480_, burstCenter.f_82481_,
                        24, 0.3, 0.3, 0.3, 0.05);
            }
        }

        // Nearby entities are gathered once per burst; candidates that fail the m_6084_ check are
        // skipped later in nearestUnclaimed.
        List<LivingEntity> nearby = SpellMakerUtil.gatherInRadius(sl, burstCenter, searchRadius, owner);
        Set<LivingEntity> claimed = new HashSet<>();
        // With 6 spores and 2 nearby mobs, the first two projectiles aim at the nearest and then
        // the second-nearest mob, and the other four get random directions.
        for (int i = 0; i < sporeCount; i++) {
            LivingEntity target = nearestUnclaimed(burstCenter, nearby, claimed);
            CraftedHomingProjectile sub = new CraftedHomingProjectile(sl, owner);
            // Configured before it is positioned and launched, using the same values as this
            // projectile.
            sub.configure(sharedValues);
            sub.m_6034_(burstCenter.f_82479_, burstCenter.f_82480_, burstCenter.f_82481_);

            Vec3 dir;
            if (target != null) {
                claimed.add(target);
                // The target is claimed before the next iteration, so later projectiles skip it.
                dir = target.m_146892_().m_82546_(burstCenter).m_82541_();
            } else {
                // no unclaimed mob left: spread out in a random direction
                double theta = sl.f_46441_.m_188500_() * Math.PI * 2;
                // phi falls in -π/4..π/4, so random directions stay within 45° of horizontal; the
                // resulting vector has length 1 because cos²φ(cos²θ+sin²θ)+sin²φ = 1.
                double phi = (sl.f_46441_.m_188500_() - 0.5) * Math.PI * 0.5;
                dir = new Vec3(Math.cos(theta) * Math.cos(phi), Math.sin(phi), Math.sin(theta) * Math.cos(phi));
            }
            // Every projectile gets the same 0.7F and 0.0F arguments, whether it is aimed at a
            // target or sent in a random direction.
            sub.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 0.7F, 0.0F);
            sl.m_7967_(sub);
        }

        // Called only after the whole loop has spawned all sporeCount projectiles.
        m_146870_();
    }

    /**
     * Linear scan of candidates by the m_82557_ value against center. It returns null when the
     * list is empty or every candidate is claimed or fails m_6084_. Because the comparison is
     * strict, a tie keeps the earlier entry in list order.
     */
    private LivingEntity nearestUnclaimed(Vec3 center, List<LivingEntity> candidates, Set<LivingEntity> claimed) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            if (claimed.contains(candidate) || !candidate.m_6084_()) continue;
            double dist = candidate.m_20182_().m_82557_(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }
}
