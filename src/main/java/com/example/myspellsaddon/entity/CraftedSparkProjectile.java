package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Spark / Ricochet — a bouncy electric projectile. On block impact it reflects off the surface
 * with each bounce losing a little momentum (plus slight random jitter for unpredictability);
 * on entity impact it deals damage, at most once per entity.
 *
 * <p>The projectile is discarded once {@code maxBounces} is exceeded or {@code lifetimeTicks}
 * elapses. Particle trail emits while flying.
 */
public class CraftedSparkProjectile extends CraftedVisualProjectile {

    /** Per-bounce speed retention. */
    private static final float BOUNCE_RESTITUTION = 0.92f;

    /** The prop's visual item (form key). */
    protected Item visualItem;
    /** Initial base damage on entity hits. */
    protected float damage = 6f;
    /** Damage-over-time config. */
    protected String school = "irons_spellbooks:lightning";
    /**
     * Damage-over-time settings, passed on to applyDamage together with the base damage and
     * school.
     */
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    /** Number of bounces before fizzling. */
    protected int maxBounces = 6;
    /** Total flight lifetime in ticks regardless of bounces. */
    protected int lifetimeTicks = 100;
    /** Optional jitter added to reflection direction (so two bounces don't go identical paths). */
    protected float jitter = 0.15f;
    /** Trail particle. */
    protected ParticleOptions particle;

    /**
     * Incremented before the check, so maxBounces 0 discards on the first block hit, and 6 allows
     * six reflections.
     */
    private int bounceCount = 0;
    /**
     * Counted on the server only; the particle cadence and the lifetime both come from it.
     */
    private int ticksAlive = 0;
    // Track entities hit so each one is damaged only once.
    private final Set<Integer> hitEntityIds = new HashSet<>();

    public CraftedSparkProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSparkProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_SPARK.get(), thrower, level);
    }

    public void configure(ParamValues p) {
        this.damage = p.getFloat("damage", 6f);
        this.maxBounces = Math.max(0, p.getInt("maxBounces", 6));
        this.lifetimeTicks = Math.max(1, p.getInt("lifetimeTicks", 100));
        this.jitter = p.getFloat("jitter", 0.15f);

        this.visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:electric_spark"), visualItem);

        this.school = p.getString("school", "irons_spellbooks:lightning");
        this.damageOverTime = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval = p.getInt("dotTickInterval", 10);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        // Zero gravity keeps the flight path straight between bounces.
        return 0f; // No gravity — ricochet should keep its trajectory between bounces.
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            ticksAlive++;
            if (particle != null && ticksAlive % 2 == 0) {
                ((ServerLevel) this.m_9236_()).m_8767_(particle,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        1, 0.0, 0.0, 0.0, 0.0);
            }
            if (ticksAlive >= lifetimeTicks) this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult blockHit) {
        super.m_8060_(blockHit);
        if (this.m_9236_().f_46443_) return;
        bounceCount++;
        if (bounceCount > maxBounces) {
            this.m_146870_();
            return;
        }
        // Unit normal of the struck face; for example, hitting a floor gives (0,1,0).
        Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
        Vec3 v = this.m_20184_();
        // Reflect: r = v - 2 * (v·n) * n.
        Vec3 reflected = v.m_82546_(normal.m_82490_(2.0 * v.m_82526_(normal)));
        // Apply slight retention + jitter.
        reflected = reflected.m_82490_(BOUNCE_RESTITUTION).m_82520_(
                (this.f_19796_.m_188500_() - 0.5) * 2.0 * jitter,
                (this.f_19796_.m_188500_() - 0.5) * 2.0 * jitter,
                (this.f_19796_.m_188500_() - 0.5) * 2.0 * jitter);
        this.m_20256_(reflected);
        // Tiny position nudge off the surface so we don't immediately re-collide.
        this.m_6034_(this.m_20185_() + normal.f_82479_ * 0.05,
                this.m_20186_() + normal.f_82480_ * 0.05,
                this.m_20189_() + normal.f_82481_ * 0.05);
    }

    @Override
    protected void m_5790_(EntityHitResult entityHit) {
        super.m_5790_(entityHit);
        if (this.m_9236_().f_46443_) return;
        if (!(entityHit.m_82443_() instanceof LivingEntity le)) return;
        // Repeat hits and the owner return before the id is recorded.
        if (hitEntityIds.contains(le.m_19879_())) return;
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le2) ? le2 : null;
        if (le == owner) return;
        hitEntityIds.add(le.m_19879_());

        ServerLevel sl = (ServerLevel) this.m_9236_();
        SpellMakerUtil.applyDamage(sl, this, owner, le, damage, school,
                damageOverTime, dotDurationTicks, dotTickInterval);
    }
}
