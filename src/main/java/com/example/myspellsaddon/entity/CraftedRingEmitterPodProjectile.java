/*
 * After m_6532_ first fires on the server, the pod records its landing point, zeroes its velocity
 * and is pinned there on every later m_8119_ call, which advances ticksAlive. A new ring starts
 * every pulseIntervalTicks until durationTicks. Each ring grows linearly to ringRange over
 * ringLifeTicks, draws a particle circle on even ages, and damages each living entity near its
 * edge once. ringAges and ringHits are parallel lists that must be added to and removed from
 * together. Once the duration has passed and no ring remains, a single finale damages everything
 * within finaleRadius and the pod is removed.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A pod that lands and for its duration emits outward-expanding rings which damage
 * foes within the ring's leading band, once per ring. When the duration has ended
 * and all rings have faded, a finale burst damages everything within finaleRadius.
 */
public class CraftedRingEmitterPodProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    private int pulseIntervalTicks = 12;
    private int durationTicks = 100;
    private float ringRange = 8f;
    private int ringLifeTicks = 12;
    private float ringBand = 1.2f;
    private float ringDamage = 5f;
    private float finaleRadius = 5f;
    private float finaleDamage = 12f;
    private String school = "irons_spellbooks:evocation";
    private boolean dot;
    private int dotDuration = 60;
    private int dotInterval = 10;
    private ParamValues particleValues;

    private boolean landed = false;
    private Vec3 pos;
    private int ticksAlive = 0;

    /** Expanding rings: each tracks its age and which entities it's already hit (so each is hit once per pass). */
    private final List<int[]> ringAges = new ArrayList<>();   // [age]
    /**
     * Shares indices with ringAges. A ring's hit set is dropped with it, so a later ring can hit
     * the same entity again.
     */
    private final List<Set<UUID>> ringHits = new ArrayList<>();

    public CraftedRingEmitterPodProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedRingEmitterPodProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_RING_EMITTER_POD.get(), owner, level);
    }

    public void configure(ParamValues particleValues) {
        this.pulseIntervalTicks = Math.max(1, particleValues.getInt("pulseIntervalTicks", 12));
        this.durationTicks = Math.max(1, particleValues.getInt("durationTicks", 100));
        this.ringRange = particleValues.getFloat("ringRange", 8f);
        // At least 2. The radius formula divides by this value, so it can never be zero.
        this.ringLifeTicks = Math.max(2, particleValues.getInt("ringLifeTicks", 12));
        this.ringBand = particleValues.getFloat("ringBand", 1.2f);
        this.ringDamage = particleValues.getFloat("ringDamage", 5f);
        this.finaleRadius = particleValues.getFloat("finaleRadius", 5f);
        this.finaleDamage = particleValues.getFloat("finaleDamage", 12f);
        this.school = particleValues.getString("school", "irons_spellbooks:evocation");
        this.dot = particleValues.getBoolean("damageOverTime", false);
        this.dotDuration = particleValues.getInt("dotDurationTicks", 60);
        this.dotInterval = particleValues.getInt("dotTickInterval", 10);

        this.visualItem = SpellMakerUtil.resolveItem(particleValues.getResourceLocation("mainVisual", "minecraft:conduit"));
        SpellMakerUtil.applyVisual(this, visualItem, particleValues.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(
                particleValues.getResourceLocation("particle", "minecraft:sonic_boom"), visualItem);
        this.particleValues = particleValues;
    }

    @Override protected Item m_7881_() { return Items.f_42364_; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The landed check makes later hits no-ops, so pos is fixed by the first impact only.
        if (this.m_9236_().f_46443_ || landed) return;
        landed = true;
        pos = this.m_20182_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        // Before landing, the superclass drives flight. After landing it is skipped and the pod is
        // reset to pos each call.
        if (!landed) { super.m_8119_(); return; }
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.f_19797_++;
        if (this.m_9236_().f_46443_) return;
        ServerLevel server = (ServerLevel) this.m_9236_();
        ticksAlive++;
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

        // Emit a new ring on the pulse cadence.
        if (ticksAlive % pulseIntervalTicks == 0 && ticksAlive < durationTicks) {
            ringAges.add(new int[]{0});
            ringHits.add(new HashSet<>());
        }

        // Advance each live ring: damage entities it overtakes, draw the sound-wave, retire when expired.
        for (int i = ringAges.size() - 1; i >= 0; i--) {
            int age = ++ringAges.get(i)[0];
            // Age is incremented first, so a ring is at age 1 on its creation call. With range 8
            // and life 12, age 3 gives radius 2 and age 12 the full 8.
            float radius = ringRange * ((float) age / (float) ringLifeTicks);   // grows 0 -> ringRange
            Set<UUID> hit = ringHits.get(i);

            // Ring visual (a thin circle of particles at the leading radius).
            if (particle != null && age % 2 == 0) {
                // Four points per block of radius with a floor of 8: radius 2 gives 8 points and
                // radius 8 gives 32.
                int pts = Math.max(8, (int) (radius * 4));
                for (int k = 0; k < pts; k++) {
                    double ang = k * 2 * Math.PI / pts;
                    SpellParticles.sendFor(particleValues, server, particle,
                            pos.f_82479_ + Math.cos(ang) * radius, pos.f_82480_ + 0.3, pos.f_82481_ + Math.sin(ang) * radius,
                            1, 0, 0, 0, 0);
                }
            }

            // Damage anything within ringBand of the leading edge that isn't already hit by this ring.
            for (LivingEntity le : SpellMakerUtil.gatherInRadius(server, pos, radius + ringBand, owner)) {
                // The centre is lifted to the target's own height, so d measures only horizontal
                // offset.
                Vec3 flat = new Vec3(pos.f_82479_, le.m_20186_(), pos.f_82481_);
                double d = le.m_20182_().m_82554_(flat);
                // This is the inner edge of the band. With radius 4 and band 1.2, targets closer
                // than 2.8 blocks horizontally are skipped, while the gather call bounds the outer
                // side at 5.2.
                if (d < radius - ringBand) continue;   // behind the leading band
                // Set.add returns false for a UUID already present, which gives the once-per-ring
                // rule.
                if (!hit.add(le.m_20148_())) continue;  // already hit by this ring
                SpellMakerUtil.applyDamage(server, this, owner, le, ringDamage, school, dot, dotDuration, dotInterval);
            }
            // A ring reaching ringLifeTicks is retired after its last damage pass.
            if (age >= ringLifeTicks) {
                ringAges.remove(i); ringHits.remove(i);
            }
        }

        // Finale at end of duration.
        if (ticksAlive >= durationTicks && ringAges.isEmpty()) {
            if (particle != null) {
                if (particleValues != null) SpellMakerUtil.sendParticleBurst(server, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, particleValues, particle);
                else SpellParticles.sendFor(particleValues, server, particle, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 40, finaleRadius * 0.3, finaleRadius * 0.3, finaleRadius * 0.3, 0.08);
            }
            for (LivingEntity le : SpellMakerUtil.gatherInRadius(server, pos, finaleRadius, owner)) {
                SpellMakerUtil.applyDamage(server, this, owner, le, finaleDamage, school, dot, dotDuration, dotInterval);
            }
            this.m_146870_();
        }
    }
}
