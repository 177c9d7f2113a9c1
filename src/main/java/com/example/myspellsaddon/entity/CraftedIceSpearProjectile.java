/*
 * Builds an ice projectile whose hit behaviour depends on a transformed flag, set once ticksAlive
 * reaches transformTicks in the server-side part of m_8119_. Stats keep their field defaults until
 * configure copies them from a ParamValues. Entity and block hits both route into splash, which
 * bursts particles and damages every living entity except the owner inside a cube around the
 * projectile. Untransformed entity hits and all block hits then discard it, while transformed
 * entity hits let it fly on and use hitEntityIds to splash at most once per entity.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.HashSet;
import java.util.Set;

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

/**
 * "Spear" form for ICE: a straight, gravity-free projectile that transforms after a moment of flight.
 *
 * Before transformation: small impact splash (low damage, small radius).
 * After transformation (after transformTicks): high-damage splash (one AoE per entity hit).
 * Transformation happens on server tick while flying. Transformation particle burst fires at transformation.
 */
public class CraftedIceSpearProjectile extends CraftedVisualProjectile {

    /**
     * Resolved from the mainVisual param and passed to SpellMakerUtil.applyVisual; it is also the
     * fallback argument when resolving particle.
     */
    protected Item visualItem;

    // Pre-transformation stats
    protected float damage            = 8f;
    protected float radius            = 1.5f;
    // Post-transformation stats
    protected float transformedDamage  = 16f;
    protected float transformedRadius  = 2.5f;
    /**
     * Counted in server-side m_8119_ calls only. configure clamps it to at least 1, so a
     * configured 0 or a negative value transforms on the first counted call.
     */
    protected int   transformTicks     = 15;

    protected ParticleOptions particle;
    protected ParticleOptions transformParticle;
    protected String  school = "irons_spellbooks:ice";
    protected boolean damageOverTime  = false;
    protected int     dotDurationTicks = 60;
    protected int     dotTickInterval  = 10;
    /**
     * In this class only configure sets this, to the whole ParamValues; splash takes its fallback
     * particle branch only while it is still null.
     */
    protected ParamValues particleValues;

    private int     ticksAlive  = 0;
    private boolean transformed = false;
    /**
     * Entity ids that already took a transformed splash, so repeat contacts with the same entity
     * are ignored. Pre-transform hits never add to it because they discard the projectile.
     */
    private final Set<Integer> hitEntityIds = new HashSet<> ();

    public CraftedIceSpearProjectile (EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedIceSpearProjectile (Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_ICE_SPEAR.get(), shooter, level);
    }

    public void configure (ParamValues p) {
        damage            = p.getFloat         ("damage",           8f);
        radius            = p.getFloat         ("radius",           1.5f);
        transformedDamage = p.getFloat         ("transformedDamage",16f);
        transformedRadius = p.getFloat         ("transformedRadius",2.5f);
        transformTicks    = Math.max(1, p.getInt("transformTicks",  15));
        visualItem        = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        particle          = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:snowflake"), visualItem);
        transformParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("transformParticle", "minecraft:end_rod"));
        school            = p.getString ("school",          "irons_spellbooks:ice");
        damageOverTime    = p.getBoolean("damageOverTime",  false);
        dotDurationTicks  = p.getInt    ("dotDurationTicks",60);
        dotTickInterval   = p.getInt    ("dotTickInterval", 10);
        particleValues = p;
    }

    @Override protected Item m_7881_ () { return Items.f_42452_; }
    @Override protected float m_7139_ () { return 0f; }

    @Override
    public void m_8119_ () {
        super.m_8119_();
        // Everything below casts the level to ServerLevel, so the counter and transformation only
        // advance when f_46443_ is false.
        if (m_9236_().f_46443_) return;

        ticksAlive++;
        // Fires once: with transformTicks 15 the 15th counted call sets transformed and sends the
        // burst, and the flag blocks any repeat.
        if (!transformed && ticksAlive >= transformTicks) {
            transformed = true;
            if (transformParticle != null) {
                ((ServerLevel) m_9236_()).m_8767_(
                    transformParticle, m_20185_(), m_20186_(), m_20189_(), 20, 0.2, 0.2, 0.2, 0.05);
            }
        }
    }

    @Override
    protected void m_5790_ (EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;

        if (!(result.m_82443_() instanceof LivingEntity hit)) return;
        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        if (hit == owner) return;

        if (transformed) {
            // One splash per entity in transformed state; the spear keeps flying
            if (hitEntityIds.contains(hit.m_19879_())) return;
            hitEntityIds.add(hit.m_19879_());
            splash((ServerLevel) m_9236_(), transformedDamage, transformedRadius);
        } else {
            // Pre-transform: small splash, then discard
            splash((ServerLevel) m_9236_(), damage, radius);
            m_146870_();
        }
    }

    @Override
    protected void m_8060_ (BlockHitResult result) {
        super.m_8060_(result);
        if (m_9236_().f_46443_) return;
        // Block hit: splash with the current state's stats, then discard
        splash((ServerLevel) m_9236_(), transformed ? transformedDamage : damage, transformed ? transformedRadius : radius);
        m_146870_();
    }

    private void splash (ServerLevel level, float dmg, float r) {
        // The splash centre is the projectile's own position at the moment of the hit, not the hit
        // entity's.
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();
        if (particle != null) {
            // The sendFor fallback picks 24 particles when transformed and 10 otherwise, and
            // spreads them by r * 0.3, e.g. 0.75 for r 2.5.
            if (particleValues != null) SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, particleValues, particle);
            else SpellParticles.sendFor(particleValues, level, particle, cx, cy, cz,
                    transformed ? 24 : 10, r * 0.3, r * 0.3, r * 0.3, 0.02);
        }
        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        // The area is a cube of side 2r, not a sphere, so r 2.5 spans 5 blocks per axis. The
        // directly hit entity is damaged only through this pass, like any other entity in the
        // cube.
        for (LivingEntity t : level.m_6443_(LivingEntity.class,
                new AABB(cx - r, cy - r, cz - r, cx + r, cy + r, cz + r),
                e -> e != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, t, dmg, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
