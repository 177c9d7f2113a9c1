/*
 * Implements a pellet whose horizontal motion turns by a fixed angle each tick, so it curves round
 * while m_7139_ pulls it down. Block hits are counted in bounceCount. Each hit below maxBounces
 * reflects and slows the velocity through bounce, and the hit that reaches maxBounces calls
 * explode and m_146870_. An entity hit does the same at once, whatever the count. explode damages
 * every living entity other than the shooter inside a cube of half-width radius, and each takes
 * the full damage value with no reduction for distance.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.List;

import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A pellet that flies in a spiral, bouncing off blocks until it either
 * reaches {@code maxBounces} block hits or hits an entity, then explodes.
 *
 * The horizontal velocity rotates every tick by {@code spinDegreesPerTick},
 * creating a spiral. Each block bounce reflects the velocity off the hit face.
 */
public class CraftedCircleBouncePellet extends CraftedVisualProjectile {
    protected Item visualItem;
    protected float damage = 12f;
    protected float radius = 3f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected int maxBounces = 4;
    protected float spinDegreesPerTick = 15f;
    protected ParamValues particleValues;

    /**
     * Counts block hits only and is never reset; entity hits leave it unchanged.
     */
    private int bounceCount = 0;

    public CraftedCircleBouncePellet(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedCircleBouncePellet(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_CIRCLE_BOUNCE.get(), owner, level);
    }

    public void configure(ParamValues p) {
        this.damage = p.getFloat("damage", 12f);
        this.radius = p.getFloat("radius", 3f);
        // The counter is incremented before the check, so maxBounces 4 gives three reflections and
        // explodes on the fourth block hit, while 1 explodes on the first.
        this.maxBounces = Math.max(1, p.getInt("maxBounces", 4));
        this.spinDegreesPerTick = p.getFloat("spinDegreesPerTick", 15f);
        this.visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.school = p.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval = p.getInt("dotTickInterval", 10);
        this.particleValues = p;
    }

    @Override
    protected Item m_7881_() { return Items.f_42452_; }

    @Override
    protected float m_7139_() { return 0.15f; } // gravity per tick

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (!m_9236_().f_46443_) {
            // Spiral: rotate horizontal velocity component
            Vec3 vel = m_20184_();
            // Rotates x and z together with a 2D rotation, leaving y and the horizontal speed
            // unchanged: at 15 degrees a velocity of (1, 0, 0) becomes about (0.966, 0, 0.259),
            // and 24 ticks make a full turn. It runs only where f_46443_ is false.
            double rad = Math.toRadians(spinDegreesPerTick);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            double nx = vel.f_82479_ * cos - vel.f_82481_ * sin;
            double nz = vel.f_82479_ * sin + vel.f_82481_ * cos;
            m_20334_(nx, vel.f_82480_, nz);
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // This handler does not call super.m_6532_ and does nothing while f_46443_ is set; a
        // HitResult that is neither a block nor an entity hit is ignored.
        if (m_9236_().f_46443_) return;

        if (hit instanceof BlockHitResult bh) {
            bounceCount++;
            if (bounceCount >= maxBounces) {
                explode((ServerLevel) m_9236_());
                m_146870_();
            } else {
                // Reflect velocity off the hit face
                bounce(bh);
            }
        } else if (hit instanceof EntityHitResult) {
            // Hit an entity — explode immediately
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    /**
     * After n reflections the speed is 0.6^n of the original, for example 0.216 after three.
     */
    private static final float BOUNCE_RESTITUTION = 0.6f; // share of speed kept on bounce

    private void bounce(BlockHitResult bh) {
        Direction face = bh.m_82434_();
        Vec3 normal = Vec3.m_82528_(face.m_122436_());
        // Reflection uses v − 2(v·n)n with the hit face's unit normal: (0, −1, 0) striking an
        // upward face with normal (0, 1, 0) becomes (0, 1, 0), then 0.6 scaling leaves (0, 0.6,
        // 0).
        Vec3 vel = m_20184_();

        // reflect velocity, then scale it down to model restitution
        Vec3 reflected = vel.m_82546_(normal.m_82490_(2.0 * vel.m_82526_(normal)));
        Vec3 retained = reflected.m_82490_(BOUNCE_RESTITUTION);
        m_20256_(retained);

        // nudge off block face to prevent multi-bounce
        m_6034_(m_20185_() + normal.f_82479_ * 0.05, m_20186_() + normal.f_82480_ * 0.05, m_20189_() + normal.f_82481_ * 0.05);
    }

    private void explode(ServerLevel level) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();

        if (particle != null) {
            // After configure, particleValues holds the full parameter set that shapes the burst;
            // a null particle skips all particles but not the damage.
            if (particleValues != null)
                SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, particleValues, particle);
            else
                SpellParticles.sendFor(particleValues, level, particle, cx, cy, cz, 14, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
        }

        LivingEntity shooter = m_19749_() instanceof LivingEntity le ? le : null;
        // The cube is centred on the pellet's m_20185_, m_20186_ and m_20189_ coordinates at the
        // moment of explosion, so radius 3 covers 6 blocks per axis.
        AABB box = new AABB(
                cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != shooter);

        for (LivingEntity t : targets) {
            SpellMakerUtil.applyDamage(level, this, shooter, t, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
