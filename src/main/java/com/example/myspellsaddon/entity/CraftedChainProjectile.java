/*
 * Implements a projectile that, when m_6532_ receives a HitResult, damages a series of living
 * targets one after another. configure copies ParamValues into the fields; until it runs, the
 * declared defaults apply and particle stays null, so no arcs are drawn. The hit handler picks the
 * first target: the living entity struck, or else the nearest candidate to this projectile. It
 * then hands that target to chain. chain loops through three steps: it draws a particle line to
 * the target and applies damage through SpellMakerUtil.applyDamage. It then multiplies the damage
 * by falloff and asks findNearest for the next target, skipping the shooter and every entity
 * already struck.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A chain-jumping projectile.
 *
 * Rules:
 *  - On impact, it damages the entity it hit (or, on a block hit, the nearest
 *    living entity) and then "chains" to the nearest unvisited living entity
 *    within {@code jumpRange}, up to {@code jumpCount} targets total.
 *  - Damage decays by {@code falloff} each jump (0.75 = 75% of previous).
 *  - A particle arc is drawn to each target.
 */
public class CraftedChainProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 15f;
    protected String school = "irons_spellbooks:fire";
    protected ParticleOptions particle;
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    /**
     * Upper bound on targets struck per impact, counting the first; configure raises values below
     * 1 to 1.
     */
    protected int jumpCount = 4;
    protected double jumpRange = 6.0;
    /**
     * Multiplier applied after each target: with damage 15 and falloff 0.75, the four default
     * targets take 15, 11.25, 8.4375 and about 6.33; a value above 1 makes damage grow instead.
     */
    protected float falloff = 0.75f;
    protected int particleCount = 1;
    protected float particleSpeed = 0f;
    protected float particleSpread = 0.05f;

    public CraftedChainProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedChainProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_CHAIN.get(), owner, level);
    }

    public void configure(ParamValues p) {
        this.damage = p.getFloat("damage", 15f);
        this.school = p.getString("school", "irons_spellbooks:fire");
        this.visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.damageOverTime = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval = p.getInt("dotTickInterval", 10);
        this.jumpCount = Math.max(1, p.getInt("jumpCount", 4));
        this.jumpRange = p.getFloat("jumpRange", 6f);
        this.falloff = p.getFloat("falloff", 0.75f);
        this.particleCount = Mth.m_14045_(p.getInt("particleCount", 1), 1, 300);
        this.particleSpeed = p.getFloat("particleSpeed", 0f);
        // The spread comes from the particleDeltaX key and is used for all three axes in spawnArc.
        this.particleSpread = p.getFloat("particleDeltaX", 0.05f);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // Returns before chaining when f_46443_ is set; the ServerLevel cast below relies on it
        // being false.
        if (m_9236_().f_46443_) return;

        // first hit target (if entity)
        LivingEntity first = null;
        // A block hit or a non-living entity leaves first null, so chain falls back to findNearest
        // from this projectile's m_20182_ point.
        if (hit instanceof EntityHitResult eh && eh.m_82443_() instanceof LivingEntity le) {
            first = le;
        }

        chain((ServerLevel) m_9236_(), first);
        m_146870_();
    }

    private void chain(ServerLevel level, LivingEntity first) {
        LivingEntity shooter = m_19749_() instanceof LivingEntity le ? le : null;
        Set<LivingEntity> visited = new HashSet<>();
        Vec3 from = m_20182_();

        LivingEntity current = first != null ? first : findNearest(level, from, shooter, visited);
        float currentDamage = damage;
        int jumps = 0;

        while (current != null && jumps < jumpCount) {
            visited.add(current);

            // draw arc
            if (particle != null) {
                spawnArc(level, from, current.m_20191_().m_82399_());
            }

            // damage
            SpellMakerUtil.applyDamage(level, this, shooter, current, currentDamage, school, damageOverTime, dotDurationTicks, dotTickInterval);

            // Later searches and arcs start from the struck target's m_20191_().m_82399_() point,
            // so the chain can travel up to jumpRange per jump.
            from = current.m_20191_().m_82399_();
            currentDamage *= falloff;
            jumps++;

            // find next
            current = findNearest(level, from, shooter, visited);
        }
    }

    private LivingEntity findNearest(ServerLevel level, Vec3 from, LivingEntity shooter, Set<LivingEntity> visited) {
        // The search area is a cube of half-width jumpRange, not a sphere: with 6.0 it spans 12
        // blocks per axis, and a candidate near a corner can be about 10.4 away.
        AABB box = new AABB(from.f_82479_ - jumpRange, from.f_82480_ - jumpRange, from.f_82481_ - jumpRange,
                from.f_82479_ + jumpRange, from.f_82480_ + jumpRange, from.f_82481_ + jumpRange);
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, box,
                e -> e != shooter && e.m_6084_() && !visited.contains(e));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Keeps the candidate with the smallest m_82557_ value; the strict comparison keeps the
        // earlier entity on ties, and an empty list returns null, which ends the chain loop.
        for (LivingEntity e : nearby) {
            double d = e.m_20191_().m_82399_().m_82557_(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private void spawnArc(ServerLevel level, Vec3 from, Vec3 to) {
        // Ten segments give eleven points at t = 0.0, 0.1 … 1.0, so both ends get particles; with
        // particleCount 5 that is 55 particles per arc.
        int segments = 10;
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            Vec3 p = from.m_165921_(to, t);
            level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_,
                    particleCount, particleSpread, particleSpread, particleSpread, particleSpeed);
        }
    }
}
