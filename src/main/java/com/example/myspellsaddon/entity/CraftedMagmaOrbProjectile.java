/*
 * Builds a bouncing fire orb that reflects off blocks until a bounce count is reached or it
 * touches an entity, then calls split. split bursts particles and damages every living non-owner
 * in a cube of half-size radius around the orb. When the owner is a LivingEntity, split also
 * launches splitCount CraftedImpactProjectile shards with copied stats in random horizontal
 * directions; the orb is discarded either way. hasSplit makes both hit handlers ignore contacts
 * after the split.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Heavy bouncing orb.
 *
 * Bounces off blocks. After splitBounceCount block bounces (or one entity hit),
 * splits into splitCount CraftedImpactProjectiles that scatter in random directions.
 */
public class CraftedMagmaOrbProjectile extends CraftedVisualProjectile {

    /**
     * Reused by every shard, which gets the same visual through applyVisual.
     */
    protected Item visualItem;

    protected float damage      = 12f;
    protected float radius      = 2.0f;
    protected ParticleOptions particle;
    protected String  school    = "irons_spellbooks:fire";
    protected boolean damageOverTime  = false;
    protected int     dotDurationTicks = 60;
    protected int     dotTickInterval  = 10;

    // Split behaviour
    protected int   splitBounceCount = 3;
    /**
     * configure clamps this and splitBounceCount to at least 1, so a split with a living owner
     * always yields one or more shards.
     */
    protected int   splitCount       = 4;
    /**
     * Shards take splitDamage and splitRadius directly, because configure is never called on them.
     */
    protected float splitDamage      = 6f;
    protected float splitRadius      = 1.5f;

    private int     bounceCount = 0;
    private boolean hasSplit    = false;
    /**
     * Only configure sets this, and it is not copied to shards, so shards take the fallback
     * particle path in CraftedImpactProjectile.onImpact.
     */
    protected ParamValues particleValues;

    /**
     * Fraction of the reflected velocity kept after each bounce.
     */
    private static final float BOUNCE_RESTITUTION = 0.6f;

    public CraftedMagmaOrbProjectile (EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedMagmaOrbProjectile (Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_MAGMA_ORB.get(), shooter, level);
    }

    public void configure (ParamValues p) {
        damage           = p.getFloat        ("damage",           12f);
        radius           = p.getFloat        ("radius",           2f);
        splitBounceCount = Math.max(1, p.getInt ("splitBounceCount", 3));
        splitCount       = Math.max(1, p.getInt ("splitCount",       4));
        splitDamage      = p.getFloat        ("splitDamage",      6f);
        splitRadius      = p.getFloat        ("splitRadius",      1.5f);
        visualItem       = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        particle         = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:flame"), visualItem);
        school           = p.getString       ("school",           "irons_spellbooks:fire");
        damageOverTime   = p.getBoolean("damageOverTime",  false);
        dotDurationTicks = p.getInt    ("dotDurationTicks",60);
        dotTickInterval  = p.getInt    ("dotTickInterval", 10);
        particleValues = p;
    }

    @Override protected Item m_7881_ () { return Items.f_42452_; }
    @Override protected float m_7139_ () { return 0.06f; } // heavier than normal projectile

    @Override
    protected void m_8060_ (BlockHitResult result) {
        super.m_8060_(result);
        if (hasSplit || m_9236_().f_46443_) return;
        // With splitBounceCount 3, the first two block hits bounce and the third splits.
        bounceCount++;
        if (bounceCount >= splitBounceCount) {
            split((ServerLevel) m_9236_());
        } else {
            // Bounce off the block
            Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_());
            Vec3 vel    = m_20184_();
            // Velocity minus twice its part along the face normal, scaled by BOUNCE_RESTITUTION.
            // Falling at (0, -1, 0) onto a floor with normal (0, 1, 0) gives a dot of -1, so the
            // velocity becomes (0, 1, 0) and leaves as (0, 0.6, 0).
            Vec3 bounced = vel.m_82546_(normal.m_82490_(2 * vel.m_82526_(normal))).m_82490_(BOUNCE_RESTITUTION);
            m_20256_(bounced);
            // Moves the orb 0.05 along the normal, away from the face it just hit.
            m_6034_(m_20185_() + normal.f_82479_ * 0.05, m_20186_() + normal.f_82480_ * 0.05, m_20189_() + normal.f_82481_ * 0.05);
        }
    }

    @Override
    protected void m_5790_ (EntityHitResult result) {
        super.m_5790_(result);
        if (hasSplit || m_9236_().f_46443_) return;
        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        // Only a living non-owner takes direct damage, but any entity contact still splits. The
        // hit entity can be damaged again by split's area pass if it lies inside the cube.
        if (result.m_82443_() instanceof LivingEntity hit && hit != owner) {
            SpellMakerUtil.applyDamage((ServerLevel) m_9236_(), this, owner, hit,
                    damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
        split((ServerLevel) m_9236_());
    }

    private void split (ServerLevel level) {
        // Set first so that both hit handlers ignore any later contact.
        hasSplit = true;
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();

        if (particle != null) {
            if (particleValues != null) SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, particleValues, particle);
            else SpellParticles.sendFor(particleValues, level, particle, cx, cy, cz, 20, radius * 0.4, radius * 0.4, radius * 0.4, 0.05);
        }

        // Also hit any entity in radius
        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        for (LivingEntity t : level.m_6443_(LivingEntity.class,
                new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius),
                e -> e != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, t, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }

        // Spawn splitCount random-direction projectiles (only when there is a living owner)
        if (owner == null) { this.m_146870_(); return; }
        // Reached only with a non-null owner, and each shard is credited to that owner.
        for (int i = 0; i < splitCount; i++) {
            // Example draws of 0.25, 0.5 and 0.5 give angle π/2 and speed 0.8, so vx ≈ 0, vz 0.8
            // and vy 0.4.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double speed = 0.6 + level.f_46441_.m_188500_() * 0.4;
            double vx    = Math.cos(angle) * speed;
            double vz    = Math.sin(angle) * speed;
            double vy    = 0.3 + level.f_46441_.m_188500_() * 0.2;
            CraftedImpactProjectile shard = new CraftedImpactProjectile(level, owner);
            shard.visualItem = this.visualItem;
            SpellMakerUtil.applyVisual(shard, shard.visualItem);
            shard.impactParticle  = this.particle;
            shard.damage          = splitDamage;
            shard.radius          = splitRadius;
            shard.school          = school;
            shard.damageOverTime  = damageOverTime;
            shard.dotDurationTicks= dotDurationTicks;
            shard.dotTickInterval = dotTickInterval;
            // Each shard starts at the orb's centre at split time and joins the level only after
            // its stats are copied.
            shard.m_6034_(cx, cy, cz);
            shard.m_6686_(vx, vy, vz, 1.0f, 0f);
            level.m_7967_(shard);
        }
        // Discarded after all shards are queued, so the orb does not outlive its split.
        this.m_146870_();
    }
}
