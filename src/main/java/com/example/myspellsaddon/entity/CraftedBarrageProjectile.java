/*
 * Flies as a straight cluster that splits once, on the server, into a fan of bolt projectiles. The
 * split happens either after the cluster travels focusDistance from where it first ticked or when
 * it hits something. split guards itself with a flag, so both triggers can reach it without
 * spawning the fan twice. Each bolt takes its owner, damage, school and damage-over-time settings
 * from what configure read.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SplitPatterns;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A two-stage cast: flies as a barrage cluster, then fans into a pattern of bolt
 * projectiles (see SplitPatterns) once it reaches the focus distance or hits something.
 */
public class CraftedBarrageProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected Item boltVisualItem;
    protected float boltDamage = 4f;
    protected String school = "irons_spellbooks:fire";
    protected int boltCount = 8;
    protected double spread = 1.0;
    protected double focusDistance = 6.0;
    protected double boltSpeed = 1.4;
    protected String pattern = "cone";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    /**
     * Captured on the first tick rather than in the constructor, so it holds the position the
     * entity has when it starts flying.
     */
    private Vec3 origin;
    private boolean split = false;

    public CraftedBarrageProjectile(EntityType<? extends net.minecraft.world.entity.projectile.ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBarrageProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_BARRAGE.get(), owner, level);
    }

    public void configure(ParamValues v) {
        visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1f));
        boltVisualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("boltVisual", "minecraft:snowball"));
        boltDamage = v.getFloat("boltDamage", 4f);
        school = v.getString("school", "irons_spellbooks:fire");
        boltCount = Math.max(1, v.getInt("boltCount", 8));
        spread = v.getFloat("spread", 1f);
        // The 0.5 floor makes the cluster always travel a little before it fans out.
        focusDistance = Math.max(0.5f, v.getFloat("focusDistance", 6f));
        boltSpeed = v.getFloat("boltSpeed", 1.4f);
        pattern = v.getString("pattern", "cone");
        damageOverTime = v.getBoolean("damageOverTime", false);
        dotDurationTicks = v.getInt("dotDurationTicks", 60);
        dotTickInterval = v.getInt("dotTickInterval", 10);
    }

    @Override
    protected net.minecraft.world.item.Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        return 0.0f; // straight, predictable flight to the focus
    }

    @Override
    public void m_8119_() {
        if (origin == null) {
            origin = m_20182_();
        }
        super.m_8119_();
        if (!split && !m_9236_().f_46443_) {
            // This is straight-line distance from origin, checked after the superclass tick has
            // moved the entity this tick.
            if (m_20182_().m_82554_(origin) >= focusDistance) {
                split((ServerLevel) m_9236_());
            }
        }
    }

    @Override
    protected void m_6532_(net.minecraft.world.phys.HitResult result) {
        // The superclass hit handling runs first. The split then fires at the current position
        // unless the distance check already fired it.
        super.m_6532_(result);
        if (!split && !m_9236_().f_46443_) {
            split((ServerLevel) m_9236_());
        }
    }

    private void split(ServerLevel sl) {
        if (split) return;
        split = true;
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        Vec3 pos = m_20182_();
        // Velocity with a squared length at or below 0.01 (speed 0.1 or less) is not used for
        // direction, so the fan falls back to pointing along +Z.
        Vec3 dir = m_20184_().m_82556_() > 0.01 ? m_20184_().m_82541_() : new Vec3(0, 0, 1);
        Vec3[] basis = GrenadeMath.perpendicularBasis(dir);
        Vec3 u = basis[0];
        Vec3 v = basis[1];

        for (double[] off : SplitPatterns.offsets(pattern, boltCount, spread)) {
            // Each offset tilts the barrage direction by off[0] along u and off[1] along v before
            // normalizing. If u and v are unit vectors, an offset of (1, 0) turns the shot 45
            // degrees. Normalizing makes every bolt fly at boltSpeed whatever its offset.
            Vec3 shotDir = dir.m_82549_(u.m_82490_(off[0])).m_82549_(v.m_82490_(off[1])).m_82541_();
            CraftedBoltProjectile bolt = new CraftedBoltProjectile(m_9236_(), owner);
            bolt.setVisual(boltVisualItem, boltDamage, school);
            bolt.setDamageOverTime(damageOverTime, dotDurationTicks, dotTickInterval);
            bolt.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            bolt.m_20256_(shotDir.m_82490_(boltSpeed));
            sl.m_7967_(bolt);
        }
        m_146870_(); // the barrage itself disperses into bolts
    }

}
