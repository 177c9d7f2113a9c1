/*
 * A bullet that bursts once, whichever comes first: m_6532_, or lifetimeTicks server updates after
 * the superclass m_8119_. explode shows particles and damages every LivingEntity except the owner
 * inside a box of half-width radius around the bullet. It then removes the bullet. The exploded
 * flag funnels both triggers into a single blast.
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

/** A short-lived, gravity-free extra bullet that splashes light damage around itself
 *  on impact or when its lifetime runs out. */
public class CraftedRootExtraBullet extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 3f;
    protected float radius = 1.5f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:evocation";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    protected int lifetimeTicks = 5;
    protected ParamValues particleValues;
    private int ticksAlive = 0;
    private boolean exploded = false;

    public CraftedRootExtraBullet(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedRootExtraBullet(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_ROOT_EXTRA_BULLET.get(), owner, level);
    }

    public void configure(ParamValues particleValues) {
        // Damage, splash radius, visual and lifetime are read from "extra"-prefixed keys.
        // Particle, school, DoT and visual scale use the shared keys.
        this.damage = particleValues.getFloat("extraDamage", 3f);
        this.radius = particleValues.getFloat("extraSplashRadius", 1.5f);
        this.visualItem = SpellMakerUtil.resolveItem(particleValues.getResourceLocation("extraVisual", "minecraft:arrow"));
        SpellMakerUtil.applyVisual(this, visualItem, particleValues.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(
                particleValues.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.school = particleValues.getString("school", "irons_spellbooks:evocation");
        this.damageOverTime = particleValues.getBoolean("damageOverTime", false);
        this.dotDurationTicks = particleValues.getInt("dotDurationTicks", 60);
        this.dotTickInterval = particleValues.getInt("dotTickInterval", 10);
        // At least 1, so the bullet always bursts by its own timer at the latest; with the default
        // 5 that is the fifth server update.
        this.lifetimeTicks = Math.max(1, particleValues.getInt("extraLifetimeTicks", 5));
        this.particleValues = particleValues;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }
    @Override protected float m_7139_() { return 0f; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) return;
        explode((ServerLevel) this.m_9236_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || exploded) return;
        // Pre-increment: the burst happens on the call where ticksAlive reaches lifetimeTicks,
        // e.g. the 5th when lifetimeTicks is 5.
        if (++ticksAlive >= lifetimeTicks) explode((ServerLevel) this.m_9236_());
    }

    /** Apply splash damage in the envelope and remove. */
    private void explode(ServerLevel server) {
        // Impact and timeout can both fire for one bullet; this flag keeps damage to a single
        // application.
        if (exploded) return;
        exploded = true;
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(server, x, y, z, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, server, particle, x, y, z, 8,
                        radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        // An axis-aligned cube rather than a sphere, so its corners reach radius × √3 from the
        // centre, about 2.6 blocks when radius is 1.5.
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // With no living owner, owner is null and the filter excludes nothing.
        for (LivingEntity target : server.m_6443_(LivingEntity.class, box, t -> t != owner)) {
            SpellMakerUtil.applyDamage(server, this, owner, target, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
        // Removal follows the damage pass, so the bullet's position is still valid for the
        // particle burst and box above.
        this.m_146870_();
    }
}
