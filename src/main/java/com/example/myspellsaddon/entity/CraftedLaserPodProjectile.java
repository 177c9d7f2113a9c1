/*
 * Builds a pod that flies until its first hit, then pins itself in place and periodically fires a
 * damaging beam at the nearest living non-owner entity. m_6532_ records the landing once and
 * stores pos. From then on m_8119_ skips the inherited flight logic, re-applies pos each call and,
 * server side, counts activeTicks toward discarding and ticksSinceShot toward calling fireShot.
 * configure keeps the ParamValues as beamValues for the beam particles and clamps both timers to
 * at least 1.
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
import net.minecraft.world.phys.Vec3;

/**
 * Pod projectile that turns into a stationary turret.
 *
 * Shoot: flies as a normal projectile and lands on its first hit.
 * Landing: zeros velocity and holds its position each tick.
 * Active: every shotIntervalTicks picks the closest living entity in searchRadius and
 * damages everything along a line to it, drawing a particle line, for activeDurationTicks.
 */
public class CraftedLaserPodProjectile extends CraftedVisualProjectile {

    protected Item visualItem;

    protected float damage = 15f;
    protected String school = "irons_spellbooks:fire";
    protected ParticleOptions particle;
    protected boolean damageOverTime  = false;
    protected int dotDurationTicks    = 60;
    protected int dotTickInterval     = 10;
    /**
     * Read from a float param; sets how far the target search box reaches around the pod.
     */
    protected double searchRadius     = 10.0;
    protected int activeDurationTicks = 160;  // how long the pod stays active
    protected int shotIntervalTicks   = 40;   // ticks between beam shots

    private boolean   landed      = false;
    /**
     * Set only at landing, and m_8119_ reads it only once landed is true, so it is never read
     * while null.
     */
    private Vec3      pos;
    private int       activeTicks = 0;
    private int       ticksSinceShot = 0;
    /**
     * The configure input, kept so fireShot can hand it to spawnParticleLineFor.
     */
    private ParamValues beamValues;

    public CraftedLaserPodProjectile (EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedLaserPodProjectile (Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_LASER_POD.get(), shooter, level);
    }

    public void configure (ParamValues p) {
        this.beamValues       = p;
        damage                = p.getFloat        ("damage",               15f);
        school                = p.getString       ("school",               "irons_spellbooks:fire");
        visualItem            = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        particle              = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"), visualItem);
        damageOverTime        = p.getBoolean("damageOverTime",    false);
        dotDurationTicks      = p.getInt    ("dotDurationTicks",  60);
        dotTickInterval       = p.getInt    ("dotTickInterval",   10);
        searchRadius          = p.getFloat   ("searchRadius",         10f);
        activeDurationTicks   = Math.max(1,  p.getInt    ("activeDurationTicks", 160));
        shotIntervalTicks     = Math.max(1,  p.getInt    ("shotIntervalTicks",   40));
    }

    @Override protected Item m_7881_ () { return Items.f_42452_; }

    @Override
    protected void m_6532_ (HitResult result) {
        super.m_6532_(result);
        // The landed flag makes this run once, so later hits cannot move the stored pos.
        if (!m_9236_().f_46443_ && !landed) {
            landed = true;
            pos    = m_20182_();
            m_20256_(Vec3.f_82478_);
            f_19794_ = true;
        }
    }

    @Override
    public void m_8119_ () {
        // Before landing the pod behaves as a normal projectile; afterwards super.m_8119_ is never
        // called, which is why f_19797_ is advanced by hand below.
        if (!landed) { super.m_8119_(); return; }

        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.f_19797_++;

        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();
        activeTicks++;
        // The lifetime check runs before the shot check, so with defaults 160 and 40 the pod fires
        // at activeTicks 40, 80 and 120 and is discarded at 160 before a fourth shot.
        if (activeTicks >= activeDurationTicks) { m_146870_(); return; }

        ticksSinceShot++;
        if (ticksSinceShot >= shotIntervalTicks) {
            ticksSinceShot = 0;
            fireShot(level);
        }
    }

    private void fireShot (ServerLevel level) {
        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;

        // Find closest valid target
        AABB search = this.m_20191_().m_82400_(searchRadius);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                e -> e != owner && e.m_6084_());

        LivingEntity target = null;
        double closestDist = Double.MAX_VALUE;
        // Keeps the first candidate with the smallest m_20280_ value. With no candidates target
        // stays null and the shot is skipped, and because ticksSinceShot was already reset the
        // next try waits a full interval.
        for (LivingEntity c : candidates) {
            double d = c.m_20280_(this);
            if (d < closestDist) { closestDist = d; target = c; }
        }
        if (target == null) return;

        // Gather entities along line and damage them
        Vec3 from = pos.m_82520_(0, 0.3, 0);
        Vec3 to   = target.m_20191_().m_82399_();
        // Damage goes to every entity gatherAlongLine returns, so others between the pod and the
        // target are hit too, not only the chosen target.
        List<LivingEntity> line = SpellMakerUtil.gatherAlongLine(level, from, to, owner);
        for (LivingEntity t : line) {
            SpellMakerUtil.applyDamage(level, this, owner, t, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
        SpellMakerUtil.spawnParticleLineFor(beamValues, level, particle, from, to, 12);
    }
}
