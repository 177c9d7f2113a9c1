/*
 * Damage, radius, fuse length, visual, particle, school and damage-over-time settings come from
 * configure. On the server side, a collision in m_6532_ only records the attachment and stops
 * motion. The explosion happens in m_8119_ once ticksAlive reaches fuseTicks, and hasExploded
 * makes sure it fires only once. ticksAlive increases on every call, whether the projectile is
 * flying or stuck, so the fuse counts from spawn and not from contact. A projectile still in
 * flight after fuseTicks therefore explodes where it is.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile that, on its first entity or block contact, sticks to that surface: its motion is
 * frozen and it follows a struck entity until its fuse runs out, then deals its area damage.
 */
public class CraftedStickyProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 15.0F;
    protected float radius = 3.0F;
    /**
     * Measured in m_8119_ calls from spawn; configure raises any value below 1 to 1.
     */
    protected int fuseTicks = 50;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected ParamValues particleValues;

    private int ticksAlive = 0;
    private boolean hasExploded = false;
    /**
     * Once true, it never resets: later collisions are ignored and the stuck branch in m_8119_
     * runs on every call.
     */
    private boolean stuck = false;
    /**
     * Null when stuck to a block; in that case the stuck branch only holds the projectile still.
     */
    private LivingEntity stuckToEntity = null;
    /**
     * Offset from the entity's position to the projectile's position, recorded at the moment of
     * contact.
     */
    private Vec3 stuckOffset = Vec3.f_82478_;

    public CraftedStickyProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedStickyProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_STICKY.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 15.0F);
        this.radius = values.getFloat("radius", 3.0F);
        // Clamped so a zero or negative fuse still needs at least one call.
        this.fuseTicks = Math.max(1, values.getInt("fuseTicks", 50));
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1.0F));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.school = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
        this.particleValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        // Returns a small non-zero value, unlike the other crafted projectiles here, which return
        // 0.0F.
        return 0.05F;
    }

    @Override
    public void m_8119_() {
        // The superclass logic runs only while free; once stuck, it is skipped entirely.
        if (!this.stuck) {
            super.m_8119_();
        } else {
            // Motion is zeroed again on every call so the projectile stays put.
            this.m_20256_(Vec3.f_82478_);
            if (this.stuckToEntity != null) {
                if (this.stuckToEntity.m_6084_()) {
                    // Follows the entity by re-applying the offset recorded at contact to its
                    // current position.
                    this.m_6034_(this.stuckToEntity.m_20185_() + this.stuckOffset.f_82479_,
                            this.stuckToEntity.m_20186_() + this.stuckOffset.f_82480_,
                            this.stuckToEntity.m_20189_() + this.stuckOffset.f_82481_);
                } else {
                    // bound target died before the fuse ran out: detonate in place immediately
                    this.ticksAlive = fuseTicks;
                }
            }
            // super.m_8119_() is skipped while stuck, so advance the tick counter here
            this.f_19797_++;
        }

        // Incremented on both sides, but only the ServerLevel side can explode.
        ticksAlive++;
        // hasExploded stops a second explosion if another call comes before removal takes effect.
        if (!this.m_9236_().f_46443_ && ticksAlive >= fuseTicks && !hasExploded) {
            hasExploded = true;
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        // Returns without calling the superclass. A projectile that is already stuck ignores
        // further contacts, so the first contact wins.
        if (this.m_9236_().f_46443_ || this.stuck) return;
        // Hitting an entity that is not a LivingEntity matches neither branch, so the projectile
        // stays unstuck and keeps flying.
        if (hitResult instanceof EntityHitResult ehr && ehr.m_82443_() instanceof LivingEntity le) {
            attachToEntity(le);
        } else if (hitResult instanceof BlockHitResult) {
            attachToBlock();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult entityHitResult) {
        // handled by m_6532_ override above
    }

    private void attachToEntity(LivingEntity target) {
        this.stuck = true;
        this.stuckToEntity = target;
        // Example: a projectile at (10,65,10) hitting a target at (9,64,10) stores an offset of
        // (1,1,0).
        this.stuckOffset = this.m_20182_().m_82546_(target.m_20182_());
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    private void attachToBlock() {
        this.stuck = true;
        // Clears stuckToEntity so m_8119_ does not follow any entity.
        this.stuckToEntity = null;
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    private void explode(ServerLevel sl) {
        double cx = m_20185_();
        double cy = m_20186_();
        double cz = m_20189_();
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, cx, cy, cz, particleValues, particle);
            } else {
                // Offsets scale with radius: the default 3.0 gives 0.9 on each axis, with a count
                // of 14.
                com.example.myspellsaddon.spellmaker.SpellParticles.sendFor(particleValues, sl, particle, cx, cy, cz, 14, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        // With the default radius 3 the cube is 6 wide; its corners reach about 5.2 from the
        // center.
        AABB box = new AABB(cx - radius, cy - radius, cz - radius,
                cx + radius, cy + radius, cz + radius);
        List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, box, e -> e != owner);
        for (LivingEntity target : targets) {
            // Each target in the box takes the full damage.
            SpellMakerUtil.applyDamage(sl, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
