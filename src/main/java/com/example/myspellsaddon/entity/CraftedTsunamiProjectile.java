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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile that rises slowly and leaves short-lived pulses behind it.
 *
 * <p>Every {@code trailIntervalTicks} the parent pulses damage and spawns a
 * <em>trail marker</em> instance — a motionless copy with {@code trailLifetimeTicks} set,
 * marked {@code isTrailMarker=true} so it does not spawn further markers.</p>
 */
public class CraftedTsunamiProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 8f;
    protected float radius = 3.0f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected double riseSpeed = 0.05;
    protected int trailIntervalTicks = 4;
    protected int trailLifetimeTicks = 20;
    protected int lifetimeTicks = 100;
    protected ParamValues particleValues;

    private boolean isTrailMarker = false;
    private int ticksAlive = 0;
    private int ticksUntilNextTrail;
    /**
     * Entity ids already damaged by direct contact; each living entity takes contact damage once
     * per projectile, separate from pulse damage.
     */
    private final Set<Integer> hitEntityIds = new HashSet<>();

    public CraftedTsunamiProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTsunamiProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TSUNAMI.get(), shooter, level);
    }

    public void configure(ParamValues v) {
        this.damage = v.getFloat("damage", 8f);
        this.radius = v.getFloat("radius", 3.0f);
        this.visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, v.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:splash"), this.visualItem);
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval = v.getInt("dotTickInterval", 10);
        this.riseSpeed = v.getFloat("riseSpeed", 0.05f);
        this.trailIntervalTicks = Math.max(1, v.getInt("trailIntervalTicks", 4));
        this.trailLifetimeTicks = Math.max(1, v.getInt("trailLifetimeTicks", 20));
        this.lifetimeTicks = Math.max(1, v.getInt("lifetimeTicks", 100));
        this.particleValues = v;
        // Set after trailIntervalTicks is clamped, so the first pulse comes one full interval
        // after launch; without configure this starts at 0 and the first tick pulses.
        this.ticksUntilNextTrail = trailIntervalTicks;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }
    @Override protected float m_7139_() { return 0.0F; }

    /** Make this instance a static trail pulse; it ticks down to death after {@code trailLifetimeTicks}. */
    public void markAsTrail(int trailLifetimeTicks) {
        this.isTrailMarker = true;
        // Overwrites the copied field so the marker's own tick uses the lifetime passed here.
        this.trailLifetimeTicks = trailLifetimeTicks;
        m_20256_(Vec3.f_82478_);
        // Disabling physics and gravity along with zero velocity keeps the marker where it was
        // placed.
        this.f_19794_ = true;
        m_20242_(true);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Lifetime, rise and pulses run only on the server.
        if (m_9236_().f_46443_) return;
        ticksAlive++;

        if (isTrailMarker) {
            // Markers only age and expire; they never rise, pulse or spawn further markers.
            if (ticksAlive >= trailLifetimeTicks) m_146870_();
            return;
        }

        // lifetimeTicks is at least 1 after configure, so the main projectile always expires.
        if (ticksAlive >= lifetimeTicks) { m_146870_(); return; }

        // Slow steady rise (cancels aerial arc).
        Vec3 vel = m_20184_();
        // Vertical speed is overwritten every tick with riseSpeed while horizontal motion is kept.
        m_20334_(vel.f_82479_, riseSpeed, vel.f_82481_);

        ticksUntilNextTrail--;
        if (ticksUntilNextTrail <= 0) {
            // Reset before pulsing so the interval stays fixed; with interval 4 pulses fall on
            // ticks 4, 8, 12 and so on.
            ticksUntilNextTrail = trailIntervalTicks;
            pulseAt(m_20182_());
        }
    }

    /** Play a quick particle+damage pulse at {@code at}, plus spawn a static trail-marker projectile. */
    private void pulseAt(Vec3 at) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;

        // Particle burst
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, particleValues, particle);
            } else {
                // Reached only with null particleValues; vertical spread is a fixed 0.3 while
                // horizontal spread scales with radius.
                SpellParticles.sendFor(particleValues, level, particle, at.f_82479_, at.f_82480_, at.f_82481_, 14, radius * 0.3, 0.3, radius * 0.3, 0.02);
            }
        }

        // Damage pulse
        AABB area = new AABB(at.f_82479_ - radius, at.f_82480_ - radius, at.f_82481_ - radius,
                at.f_82479_ + radius, at.f_82480_ + radius, at.f_82481_ + radius);
        // Pulse damage is not recorded in hitEntityIds, so the same target can be hit by every
        // pulse it stands in. The hurt cooldown is cleared before each pulse hit, so pulses closer
        // together than the cooldown still land.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, t -> t != owner)) {
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }

        // Trail marker projectile (static, short-lived); only spawned when there is a living owner
        if (owner == null) return;
        CraftedTsunamiProjectile trail = new CraftedTsunamiProjectile(level, owner);
        trail.visualItem = this.visualItem;
        // Markers always use scale 1, not the configured mainVisualScale.
        SpellMakerUtil.applyVisual(trail, this.visualItem, 1f);
        trail.setModelId(getModelId());
        trail.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        // Marking must precede m_7967_ so the marker is already static and short-lived when it
        // enters the level.
        trail.markAsTrail(trailLifetimeTicks);
        level.m_7967_(trail);
    }

    @Override
    protected void m_6532_(HitResult pResult) {
        // The parent hit handling is never called here, so entity hits do not stop the projectile.
        if (m_9236_().f_46443_ || isTrailMarker) return;
        if (pResult instanceof EntityHitResult ehr) {
            if (!(ehr.m_82443_() instanceof LivingEntity target)) return;
            if (hitEntityIds.contains(target.m_19879_())) return;
            LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
            // The owner is skipped and, returning before the add, is never recorded as hit.
            if (target == owner) return;
            hitEntityIds.add(target.m_19879_());
            // A pulse has usually just hit the target, so its hurt cooldown is cleared first.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage((ServerLevel) m_9236_(), this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        } else if (pResult instanceof BlockHitResult) {
            // Any block contact ends the projectile without a final pulse.
            m_146870_();
        }
    }
}
