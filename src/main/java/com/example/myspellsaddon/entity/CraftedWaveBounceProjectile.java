/*
 * A thrown projectile that weaves from side to side around its travel direction, bounces once off
 * the first block it hits, and bursts on an entity hit or a second block hit. Each tick where
 * f_46443_ is false, it rebuilds its velocity from waveDirection, waveSpeed and wavePhaseTicks
 * before the inherited tick moves it. bounce replaces all three, so the weave restarts along the
 * reflected path. explode is shared by both ending cases and damages every living entity except
 * the owner around the current position.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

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

public class CraftedWaveBounceProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected float damage = 10f;
    protected float radius = 2f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected double amplitude = 0.4;
    protected double frequency = 0.3;

    protected ParamValues particleValues;

    private Vec3 waveDirection;
    private double waveSpeed;
    private int wavePhaseTicks = 0;
    private boolean hasBounced = false;

    public CraftedWaveBounceProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedWaveBounceProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_WAVE_BOUNCE.get(), thrower, level);
    }

    /**
     * No duration is read here: the projectile ends on a hit or through the base class's lifetime
     * cap.
     */
    public void configure(ParamValues v) {
        this.damage = v.getFloat("damage", 10f);
        this.radius = v.getFloat("radius", 2f);
        this.amplitude = v.getFloat("amplitude", 0.4f);
        this.frequency = v.getFloat("frequency", 0.3f);
        this.visualItem = SpellMakerUtil.resolveItem(
                v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval =  v.getInt("dotTickInterval", 10);

        this.particleValues = v;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override protected float m_7139_() { return 0f; }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // Direction and speed are captured from the first tick whose velocity is
            // non-negligible. From then on each tick rescales the velocity to waveSpeed, so other
            // changes to speed do not carry over.
            if (waveDirection == null && m_20184_().m_82556_() > 1.0e-6) {
                waveDirection = m_20184_().m_82541_();
                waveSpeed = m_20184_().m_82553_();
            }
            if (waveDirection != null) {
                wavePhaseTicks++;
                Vec3[] basis = GrenadeMath.perpendicularBasis(waveDirection);
                // With the defaults, at phase 5 this is sin(1.5) × 0.4 ≈ 0.40. Since waveDirection
                // has length 1 and the result is rescaled to waveSpeed, the sideways velocity
                // stays close to offset for any speed of 1 or more. Slower projectiles get a
                // divisor of 1 instead.
                double offset = Math.sin(wavePhaseTicks * frequency) * amplitude;
                Vec3 newVel = waveDirection.m_82549_(basis[0].m_82490_(offset / Math.max(1.0, waveSpeed)))
                        .m_82541_().m_82490_(waveSpeed);
                m_20256_(newVel);
            }
        }
        // The velocity is set before the inherited tick runs, so that tick moves along the weaving
        // path.
        super.m_8119_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The later ServerLevel casts rely on returning here while f_46443_ is set.
        if (m_9236_().f_46443_) return;

        // An entity hit bursts at once, even before any bounce; only block hits use up the single
        // bounce. Hit results of any other kind do nothing.
        if (result instanceof EntityHitResult) {
            explode((ServerLevel) m_9236_());
            m_146870_();
        } else if (result instanceof BlockHitResult blockHit) {
            if (!hasBounced) {
                hasBounced = true;
                bounce(blockHit);
            } else {
                explode((ServerLevel) m_9236_());
                m_146870_();
            }
        }
    }

    /**
     * Reflects the velocity in the hit face's unit normal using v − 2(v·n)n, then keeps 80%. For
     * example, (1, −1, 0) striking a floor with normal (0, 1, 0) becomes (0.8, 0.8, 0). The
     * position is then moved 0.05 blocks along the normal, away from the struck face.
     */
    private void bounce(BlockHitResult hit) {
        Vec3 n = Vec3.m_82528_(hit.m_82434_().m_122436_());
        Vec3 v = m_20184_();
        Vec3 reflected = v.m_82546_(n.m_82490_(2.0 * v.m_82526_(n))).m_82490_(0.8);
        m_20256_(reflected);
        m_6034_(m_20185_() + n.f_82479_ * 0.05,
                m_20186_() + n.f_82480_ * 0.05,
                m_20189_() + n.f_82481_ * 0.05);
        // A near-zero reflection leaves the old wave settings in place. Otherwise the weave
        // restarts at phase 0 along the new direction, at the reduced speed.
        if (reflected.m_82556_() > 1.0e-6) {
            waveDirection = reflected.m_82541_();
            waveSpeed = reflected.m_82553_();
            wavePhaseTicks = 0;
        }
    }

    /**
     * Damages targets within a cube of half-size radius, not a sphere. With radius 2 that is a
     * 4-block cube, so corner targets up to about 3.46 blocks away are hit.
     */
    private void explode(ServerLevel level) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();
        if (particle != null) {
            if (particleValues != null) {
                com.example.myspellsaddon.spellmaker.SpellMakerUtil.sendParticleBurst(level, cx, cy, cz,
                        particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, level, particle, cx, cy, cz,
                        12, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        AABB box = new AABB(cx - radius, cy - radius, cz - radius,
                cx + radius, cy + radius, cz + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, le -> le != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
