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

/**
 * Generic point-impact projectile.
 *
 * Flies, and on first contact detonates: bursts particles and deals damage to every living
 * entity in a small radius. Variants differ only in visual, particle, damage amount, and magic school.
 *
 * Usage: new CraftedImpactProjectile(level, caster), then configure(params).
 * Subclasses that need additional logic override configure() or onImpact().
 */
public class CraftedImpactProjectile extends CraftedVisualProjectile {

    /**
     * Left package-visible as protected so CraftedMagmaOrbProjectile can hand its visual to
     * spawned shards.
     */
    protected Item visualItem;

    protected float damage = 20f;
    protected float radius = 3.0f;
    protected ParticleOptions impactParticle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval  = 10;
    /**
     * Null when fields are set directly rather than through configure, as the magma orb's shards
     * are; onImpact then uses the fixed fallback burst.
     */
    protected ParamValues particleValues;

    /** Entity registry constructor */
    public CraftedImpactProjectile (EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** Standard server-side constructor (uses CRAFTED_IMPACT entity type). */
    public CraftedImpactProjectile (Level level, LivingEntity shooter) {
        this(ModEntities.CRAFTED_IMPACT.get(), level, shooter);
    }

    /** Protected constructor for subclasses that need their own entity type. */
    protected CraftedImpactProjectile (EntityType<? extends ThrowableItemProjectile> type, Level level,
                                        LivingEntity shooter) {
        super(type, level);
        // A null shooter leaves the projectile ownerless, which makes the owner exclusion in
        // onImpact exclude nothing.
        if (shooter != null) this.m_5602_(shooter);
    }

    /** Read all shared params from ParamValues. Subclasses call super then add their own logic. */
    public void configure (ParamValues p) {
        damage           = p.getFloat         ("damage",           20f);
        radius           = p.getFloat         ("radius",           3f);
        visualItem       = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        impactParticle   = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"), visualItem);
        school           = p.getString ("school",           "irons_spellbooks:fire");
        damageOverTime   = p.getBoolean("damageOverTime",  false);
        dotDurationTicks = p.getInt    ("dotDurationTicks",60);
        dotTickInterval  = p.getInt    ("dotTickInterval", 10);
        // The whole ParamValues is kept so the particle burst can read its own keys.
        particleValues = p;
    }

    @Override protected Item m_7881_ () { return Items.f_42452_; }

    @Override
    protected void m_6532_ (HitResult result) {
        // The superclass call dispatches to the entity and block hit handlers before detonation.
        super.m_6532_(result); // routes entity vs block hits
        // Detonation and removal happen only on the server; the client copy is removed when the
        // server discards the entity.
        if (!m_9236_().f_46443_) {
            onImpact((ServerLevel) m_9236_());
            // Discarding right after the first impact means any contact, entity or block,
            // detonates exactly once.
            this.m_146870_();
        }
    }

    /**
     * Trigger the impact: burst particles and deal AoE damage.
     * Override to add effects; call super first.
     */
    protected void onImpact (ServerLevel level) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();

        if (impactParticle != null) {
            if (particleValues != null) SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, particleValues, impactParticle);
            else SpellParticles.sendFor(particleValues, level, impactParticle, cx, cy, cz, 12, 0.3, 0.3, 0.3, 0.02);
        }

        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        // Half-width of a cube, not a sphere: radius 3 gives a 6×6×6 box.
        double box = radius;
        for (LivingEntity t : level.m_6443_(LivingEntity.class,
                new AABB(cx - box, cy - box, cz - box, cx + box, cy + box, cz + box),
                e -> e != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, t, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
