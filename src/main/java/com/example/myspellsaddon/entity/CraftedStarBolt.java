/*
 * A gravity-free bolt whose damage, radius, visual, particle, school and damage-over-time settings
 * come from configure, with the field initializers as defaults. On collision, only the ServerLevel
 * side runs explode and then m_146870_. explode sends particles at the bolt's position and calls
 * applyDamage for each LivingEntity except the owner in a cube of half-width radius.
 * CraftedStarfallProjectile configures each bolt with the same ParamValues it was given, so keys
 * such as boltDamage and starParticle are read from that shared map.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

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

/**
 * A single point of a radial "star" projectile split by {@link CraftedStarfallProjectile}.
 * Flies without gravity and, on impact, damages every living entity within its radius.
 */
public class CraftedStarBolt extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 6.0F;
    protected float radius = 1.2F;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:evocation";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected ParamValues particleValues;

    public CraftedStarBolt(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedStarBolt(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_STAR_BOLT.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        // Uses bolt-specific key names, so one ParamValues map can configure both the parent
        // projectile and its bolts.
        this.damage = values.getFloat("boltDamage", 6.0F);
        this.radius = values.getFloat("boltRadius", 1.2F);
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1.0F));
        // Reads the starParticle key; the resolved visualItem is passed along with it.
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("starParticle", "minecraft:end_rod"), visualItem);
        this.school = values.getString("school", "irons_spellbooks:evocation");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
        // Non-null after configure, so explode takes the sendParticleBurst branch whenever
        // configure has run.
        this.particleValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Returns when f_46443_ is set, which guards the ServerLevel cast in the next line.
        if (m_9236_().f_46443_) return;
        explode((ServerLevel) m_9236_());
        m_146870_();
    }

    private void explode(ServerLevel sl) {
        double cx = m_20185_();
        double cy = m_20186_();
        double cz = m_20189_();
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, cx, cy, cz, particleValues, particle);
            } else {
                // Offsets scale with radius: the default radius 1.2 gives 0.36 on each axis, with
                // a count of 10.
                com.example.myspellsaddon.spellmaker.SpellParticles.sendFor(particleValues, sl, particle, cx, cy, cz, 10, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }
        // A null owner makes the filter below exclude no entity.
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        // With the default radius 1.2 the box is 2.4 wide on each axis, centered on the bolt.
        AABB box = new AABB(cx - radius, cy - radius, cz - radius,
                cx + radius, cy + radius, cz + radius);
        List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, box, e -> e != owner);
        for (LivingEntity target : targets) {
            // Each target takes the full damage, with no falloff by distance.
            SpellMakerUtil.applyDamage(sl, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
