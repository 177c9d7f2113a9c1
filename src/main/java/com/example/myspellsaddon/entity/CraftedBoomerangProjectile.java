/*
 * Throws a projectile that curves back to its shooter. configure reads damage, visual,
 * damage-over-time and steering settings from ParamValues. Where f_46443_ is false, m_8119_ bends
 * the motion toward the owner before the base update moves it. It ends in any of these cases: it
 * comes within arrivalRadius of the owner, it reaches maxLifetimeTicks, the owner is missing or
 * fails m_6084_, or it hits an entity other than the owner, which is damaged if living. Block hits
 * reflect it instead of ending it.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedBoomerangProjectile extends CraftedVisualProjectile {

    private static final float BOUNCE_RESTITUTION = 0.5f;

    protected Item visualItem;
    protected float damage = 8f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    /**
     * The weight given to the owner direction in each steering blend. 0 keeps the current heading,
     * and 1 turns straight at the owner in one step.
     */
    protected double turnStrength = 0.16;
    protected int maxLifetimeTicks = 60;
    protected double arrivalRadius = 1.2;

    private int ticksAlive = 0;

    public CraftedBoomerangProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBoomerangProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BOOMERANG.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        damage = values.getFloat("damage", 8f);
        school = values.getString("school", "irons_spellbooks:fire");

        visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));

        damageOverTime = values.getBoolean("damageOverTime", false);
        dotDurationTicks = values.getInt("dotDurationTicks", 60);
        dotTickInterval = values.getInt("dotTickInterval", 10);
        turnStrength = values.getFloat("turnStrength", 0.16f);
        // Clamped to at least 1. With 1, the lifetime check in m_8119_ fires on the first call,
        // because ticksAlive is incremented before it.
        maxLifetimeTicks = Math.max(1, values.getInt("maxLifetimeTicks", 60));
        arrivalRadius = values.getFloat("arrivalRadius", 1.2f);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        return 0.02f;
    }

    @Override
    public void m_8119_() {
        ticksAlive++;

        if (!m_9236_().f_46443_) {
            LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
            if (owner == null || !owner.m_6084_()) {
                m_146870_();
                return;
            }

            // Compares squared distance against the squared radius, so no square root is needed.
            // The default 1.2 gives 1.44.
            if (m_20280_(owner) <= arrivalRadius * arrivalRadius || ticksAlive >= maxLifetimeTicks) {
                m_146870_();
                return;
            }

            steerToward(owner);
        }

        // Runs after steering, so the base update moves the projectile along the new motion in the
        // same call.
        super.m_8119_();
    }

    private void steerToward(LivingEntity owner) {
        Vec3 toOwner = owner.m_20191_().m_82399_().m_82546_(m_20182_());
        if (toOwner.m_82556_() < 0.01) return;

        Vec3 motion = m_20184_();
        double speed = motion.m_82553_();
        // A near-stopped boomerang has no heading to blend, so it is sent straight at the owner at
        // a fixed speed of 0.4.
        if (speed < 0.01) {
            m_20256_(toOwner.m_82541_().m_82490_(0.4));
            return;
        }

        Vec3 desired = toOwner.m_82541_();
        Vec3 current = motion.m_82541_();
        // Blends the current and desired unit directions, renormalises, then restores the old
        // speed. With turnStrength 0.16, heading (1,0,0) and owner along (0,0,1), the blend is
        // (0.84,0,0.16), which becomes about (0.982,0,0.187) after normalising.
        Vec3 steered = current
                .m_82490_(1.0 - turnStrength)
                .m_82549_(desired.m_82490_(turnStrength))
                .m_82541_();

        m_20256_(steered.m_82490_(speed));
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);

        if (m_9236_().f_46443_) return;
        // Touching its own owner neither damages nor ends the boomerang. The arrival check in
        // m_8119_ ends it instead.
        if (result.m_82443_() == m_19749_()) return;

        if (result.m_82443_() instanceof LivingEntity livingEntity
                && m_9236_() instanceof ServerLevel serverLevel) {
            LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
            SpellMakerUtil.applyDamage(serverLevel, this, owner, livingEntity,
                    damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }

        m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (result instanceof BlockHitResult blockHit) {
            Direction face = blockHit.m_82434_();
            Vec3 normal = Vec3.m_82528_(face.m_122436_());
            Vec3 motion = m_20184_();

            // Mirrors the motion across the hit face by subtracting twice its part along the
            // normal, then keeps half of it. Motion (0,-1,0) on a face with normal (0,1,0) becomes
            // (0,1,0), then (0,0.5,0). The 0.05 nudge along the normal moves it off the face.
            Vec3 reflected = motion.m_82546_(normal.m_82490_(2.0 * motion.m_82526_(normal)));
            m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
            m_6034_(m_20185_() + normal.f_82479_ * 0.05,
                    m_20186_() + normal.f_82480_ * 0.05,
                    m_20189_() + normal.f_82481_ * 0.05);
        } else {
            super.m_6532_(result);
        }
    }
}
