/*
 * After configure, each server-side call to m_8119_ increments ticksAlive and, on even counts,
 * sends riseParticle at the projectile's position. Once ticksAlive reaches riseDurationTicks,
 * splitIntoStar runs and is followed by m_146870_. splitIntoStar spawns starPoints CraftedStarBolt
 * instances, gives each the same ParamValues and model id, places them all at this position and
 * sets a velocity that points outward in a ring and downward. If configure never ran, values is
 * null and the split spawns no bolts.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Flies without gravity for {@code riseDurationTicks} and then splits into {@code starPoints}
 * {@link CraftedStarBolt}s flying outward in a horizontal ring from its current position.
 */
public class CraftedStarfallProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected ParticleOptions riseParticle;
    protected float riseSpeed = 0.4F;
    protected int riseDurationTicks = 15;
    /**
     * Kept whole so splitIntoStar can read the star keys later and hand the map to each bolt.
     */
    protected ParamValues values;

    private int ticksAlive = 0;

    public CraftedStarfallProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedStarfallProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_STARFALL.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.values = values;
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1.0F));
        this.riseParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("riseParticle", "minecraft:crit"), visualItem);
        this.riseSpeed = values.getFloat("riseSpeed", 0.4F);
        // Clamped to at least 1, so 0 or a negative value still splits on the first counted call.
        this.riseDurationTicks = Math.max(1, values.getInt("riseDurationTicks", 15));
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
    public void m_8119_() {
        super.m_8119_();
        // Returns when f_46443_ is set, so counting, particles and the split happen only on the
        // ServerLevel side.
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();

        ticksAlive++;
        // Sends particles when ticksAlive is 2, 4, 6 and so on.
        if (riseParticle != null && ticksAlive % 2 == 0) {
            com.example.myspellsaddon.spellmaker.SpellParticles.sendFor(values, sl, riseParticle, m_20185_(), m_20186_(), m_20189_(), 3, 0.05, 0.05, 0.05, 0.01);
        }
        // Uses >= so the split fires once the count reaches the limit; m_146870_ follows in the
        // same call.
        if (ticksAlive >= riseDurationTicks) {
            splitIntoStar(sl);
            m_146870_();
        }
    }

    private void splitIntoStar(ServerLevel sl) {
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        // Without a living owner or configured values no bolts are spawned, but the caller still
        // removes this projectile.
        if (owner == null || values == null) return;

        // At least 2 points; a value of 1 or 0 becomes 2.
        int points = Math.max(2, values.getInt("starPoints", 5));
        float outerRadius = values.getFloat("starOuterRadius", 4.0F);
        float innerRadius = values.getFloat("starInnerRadius", 1.8F);
        boolean alternateRadii = values.getBoolean("alternateRadii", true);
        float outwardSpeed = values.getFloat("boltOutwardSpeed", 0.5F);
        float fallSpeed = values.getFloat("boltFallSpeed", 0.1F);

        // A random starting angle turns the ring by a different amount on each split.
        double angle0 = Math.toRadians(f_19796_.m_188501_() * 360F);
        // Evenly spaced: 5 points give 2π/5, which is 72° apart.
        double step = 2 * Math.PI / points;

        for (int i = 0; i < points; i++) {
            double a = angle0 + step * i;
            // With alternateRadii, even indexes are outer and odd are inner; with an odd count
            // such as 5, indexes 4 and 0 sit next to each other around the ring and are both
            // outer.
            boolean outer = !alternateRadii || (i % 2 == 0);
            float pointRadius = outer ? outerRadius : innerRadius;
            double cx = Math.cos(a);
            double cz = Math.sin(a);

            CraftedStarBolt bolt = new CraftedStarBolt(sl, owner);
            bolt.configure(values);
            // Copies this projectile's model id so the bolts share its look.
            bolt.setModelId(this.getModelId());
            // all points start at this projectile's position
            bolt.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
            // outer points travel farther than inner ones within the same burst
            double spreadScale = pointRadius / Math.max(outerRadius, 0.01F);
            // The horizontal part follows the ring direction; the vertical part is the same
            // -fallSpeed for every bolt.
            bolt.m_20334_(cx * outwardSpeed * spreadScale, -fallSpeed, cz * outwardSpeed * spreadScale);
            sl.m_7967_(bolt);
        }
    }
}
