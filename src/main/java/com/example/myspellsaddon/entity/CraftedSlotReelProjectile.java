/*
 * Implements a thrown reel that, once it lands on the server, pins itself in place and emits spin
 * particles for a set number of ticks. It then applies one of four area effects, or a jackpot, and
 * removes itself. configure reads every tunable from a parameter map and rolls the outcome in
 * advance. The hit handler records the landing point, and the tick handler counts ticks since
 * landing and calls resolve once. The outcome handlers share the landing position and radius
 * through targetsInRadius, which gathers living entities in a cube around that point.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Slot-Reel — a timed-wager projectile. On landing it stays in place and spins for
 * {@code spinDurationTicks}, then reveals a randomized outcome and discards itself.
 *
 * <p>Outcome table: heal-nova / damage-nova / teleport-scramble / double-damage-buff, plus a
 * {@code jackpotChance} roll that grants all of them at once when {@code jackpotDoublesAll} is set.
 * Spin duration, jackpot odds and magnitudes are configurable via the parameter map.
 */
public class CraftedSlotReelProjectile extends CraftedVisualProjectile {

    /** Attribute modifier UUID for the Slot-Reel double-damage buff. */
    private static final UUID DOUBLE_DAMAGE_MOD_ID = UUID.fromString("4d5e6f7a-8b9c-4d5e-af6a-7b8c9d0e1f2a");

    /**
     * JACKPOT is never drawn from the four-entry pools below; it comes only from the jackpotChance
     * test in roll.
     */
    private enum Outcome {
        HEAL, DAMAGE, TELEPORT_SCRAMBLE, DOUBLE_DAMAGE_BUFF, JACKPOT
    }

    /** The prop's visual item (also passed when resolving the spin particle). */
    protected Item visualItem;
    /** Particle emitted during the spin. */
    protected ParticleOptions spinParticle;
    /** Spin duration in ticks. */
    protected int spinDurationTicks = 30;
    /** Radius of the reveal effects. */
    protected float radius = 3.5f;
    /** 0..1 chance of rolling JACKPOT. */
    protected float jackpotChance = 0.10f;
    /**
     * Damage dealt to each entity by the damage nova, passed on with the school and
     * damage-over-time settings.
     */
    protected float dmgOutcomeDamage = 8f;
    /**
     * Health restored to each entity in range by the heal nova.
     */
    protected float healOutcomeAmount = 6f;
    /** When true, a jackpot grants ALL the outcome effects; otherwise one random outcome. */
    protected boolean jackpotDoublesAll = true;
    /**
     * School identifier passed along when the damage nova applies damage.
     */
    protected String school = "irons_spellbooks:fire";
    /**
     * Upper bound of the horizontal distance each scrambled entity is moved.
     */
    protected float teleportScrambleRange = 6f;
    /**
     * Ticks the buff's effect cue lasts, and the delay before its damage modifier is removed.
     */
    protected int buffDurationTicks = 100;
    /** Damage-nova DoT params. */
    protected boolean damageOverTime = false;
    /**
     * Only used when damageOverTime is set; both values are passed to the damage helper without
     * clamping.
     */
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    /**
     * Kept from configure and passed to every particle send.
     */
    protected ParamValues particleValues;

    /**
     * Set by configure(); a reel made without configure, as one loaded with the world is, rolls it
     * at the reveal.
     */
    private Outcome rolledOutcome;
    /**
     * Landing state: landed flips once on the server, pos is the spot the reel is held at, and
     * resolved keeps the reveal from running twice.
     */
    private boolean landed = false;
    private Vec3 pos;
    private int ticksSinceLanded = 0;
    private boolean resolved = false;

    /**
     * Constructor that takes the entity type directly; it passes no thrower and leaves the outcome
     * unrolled.
     */
    public CraftedSlotReelProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Constructor for a thrown reel that uses the slot-reel entity type and passes the thrower to
     * the parent.
     */
    public CraftedSlotReelProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_SLOT_REEL.get(), thrower, level);
    }

    /**
     * Must run before the reel lands for its values to apply; spin and buff durations are clamped
     * to at least 1, while radius, chance and amounts are taken as given.
     */
    public void configure(ParamValues p) {
        this.visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1f));
        this.spinParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("spinParticle", "minecraft:enchant"), visualItem);
        this.spinDurationTicks = Math.max(1, p.getInt("spinDurationTicks", 30));
        this.radius = p.getFloat("radius", 3.5f);
        this.jackpotChance = p.getFloat("jackpotChance", 0.10f);
        this.dmgOutcomeDamage = p.getFloat("dmgOutcomeDamage", 8f);
        this.healOutcomeAmount = p.getFloat("healOutcomeAmount", 6f);
        this.jackpotDoublesAll = p.getBoolean("jackpotDoublesAll", true);
        this.school = p.getString("school", "irons_spellbooks:fire");
        this.teleportScrambleRange = p.getFloat("teleportScrambleRange", 6f);
        this.buffDurationTicks = Math.max(1, p.getInt("buffDurationTicks", 100));
        this.damageOverTime = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval = p.getInt("dotTickInterval", 10);
        this.particleValues = p;
        // Rolling here fixes the result at throw time, so the reveal only acts it out.
        this.rolledOutcome = roll();
    }

    /**
     * With the default 0.10 chance, a float below 0.10 gives JACKPOT (10%); otherwise one of four
     * outcomes is drawn evenly, 22.5% each. A chance of 1 or more always yields JACKPOT, and 0 or
     * less never does.
     */
    private Outcome roll() {
        if (this.f_19796_.m_188501_() < jackpotChance) return Outcome.JACKPOT;
        Outcome[] pool = {Outcome.HEAL, Outcome.DAMAGE, Outcome.TELEPORT_SCRAMBLE, Outcome.DOUBLE_DAMAGE_BUFF};
        return pool[this.f_19796_.m_188503_(pool.length)];
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    /**
     * Only the first server-side hit counts; it records where the reel came to rest, zeroes its
     * velocity and sets flags so it stays put.
     */
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_ || landed) return;
        landed = true;
        pos = this.m_20182_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        // While in flight the parent update runs as usual; after landing it is replaced entirely.
        if (!landed) {
            super.m_8119_();
            return;
        }
        // Re-pinning every tick, on both client and server, holds the reel at the landing point;
        // the tick counter is advanced by hand because the parent update is skipped.
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.f_19797_++;
        if (this.m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) this.m_9236_();
        // The counter reads 1 on the first landed tick. With spinDurationTicks 30, particles go
        // out on ticks 2, 4 through 28 and the reveal happens on tick 30; with 1, the reel reveals
        // on its first landed tick with no spin particles.
        ticksSinceLanded++;

        if (resolved) return;

        if (ticksSinceLanded < spinDurationTicks) {
            // Spin VFX.
            if (spinParticle != null && ticksSinceLanded % 2 == 0) {
                SpellParticles.sendFor(particleValues, sl, spinParticle,
                        pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                        6, 0.3, 0.3, 0.3, 0.05);
            }
            return;
        }
        // Reveal.
        resolved = true;
        // The reveal effects run before the entity is discarded, so they can still read its
        // position and owner.
        resolve(sl);
        this.m_146870_();
    }

    private void resolve(ServerLevel sl) {
        // Owner is null when the thrower is absent or not a living entity; the handlers receive it
        // as is.
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        SpellParticles.sendFor(particleValues, sl, ParticleTypes.f_123767_,
                pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                30, radius * 0.3, 0.4, radius * 0.3, 0.1);
        // Covers reels that were never configured.
        if (rolledOutcome == null) rolledOutcome = roll();
        switch (rolledOutcome) {
            case HEAL -> healNova(sl, owner);
            case DAMAGE -> damageNova(sl, owner);
            case TELEPORT_SCRAMBLE -> teleportScramble(sl, owner);
            case DOUBLE_DAMAGE_BUFF -> doubleDamageBuff(sl, owner);
            case JACKPOT -> {
                // The order is heal, damage, teleport, buff, so entities are healed and damaged at
                // the landing spot before they are moved away.
                if (jackpotDoublesAll) {
                    healNova(sl, owner);
                    damageNova(sl, owner);
                    teleportScramble(sl, owner);
                    doubleDamageBuff(sl, owner);
                } else {
                    // Pick one extra outcome instead.
                    Outcome[] pool = {Outcome.HEAL, Outcome.DAMAGE, Outcome.TELEPORT_SCRAMBLE, Outcome.DOUBLE_DAMAGE_BUFF};
                    // Picks one of the four ordinary outcomes; the default branch cannot be
                    // reached because the pool holds no JACKPOT.
                    switch (pool[this.f_19796_.m_188503_(pool.length)]) {
                        case HEAL -> healNova(sl, owner);
                        case DAMAGE -> damageNova(sl, owner);
                        case TELEPORT_SCRAMBLE -> teleportScramble(sl, owner);
                        case DOUBLE_DAMAGE_BUFF -> doubleDamageBuff(sl, owner);
                        default -> { }
                    }
                }
            }
        }
    }

    // ---------- Outcome handlers ----------

    private List<LivingEntity> targetsInRadius(ServerLevel sl, LivingEntity owner, boolean partyOnly) {
        // The box is a cube with sides of 2 × radius centred on pos, so its corners reach farther
        // than radius; a radius of 3.5 gives a 7-block cube.
        AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        // With partyOnly set, every entity except the owner passes; without it, every living
        // entity in the box is returned, the owner included.
        return sl.m_6443_(LivingEntity.class, box, le -> partyOnly ? (le != owner) : true);
    }

    private void healNova(ServerLevel sl, LivingEntity owner) {
        SpellParticles.sendFor(particleValues, sl, ParticleTypes.f_123750_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 16, radius * 0.3, 0.5, radius * 0.3, 0.02);
        for (LivingEntity le : targetsInRadius(sl, owner, false)) {
            le.m_5634_(healOutcomeAmount);
        }
    }

    private void damageNova(ServerLevel sl, LivingEntity owner) {
        SpellParticles.sendFor(particleValues, sl, ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 24, radius * 0.3, radius * 0.3, radius * 0.3, 0.15);
        for (LivingEntity le : targetsInRadius(sl, owner, false)) {
            SpellMakerUtil.applyDamage(sl, this, owner, le, dmgOutcomeDamage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }

    private void teleportScramble(ServerLevel sl, LivingEntity owner) {
        // Passes true, so the thrower is left where they stand.
        for (LivingEntity le : targetsInRadius(sl, owner, true)) {
            // The angle is uniform over a full turn, the distance runs from 0 up to
            // teleportScrambleRange, and Y is kept. Example: range 6, theta π/2 and r 3 move the
            // target 3 blocks along +Z.
            double theta = this.f_19796_.m_188500_() * Math.PI * 2;
            double r = this.f_19796_.m_188500_() * teleportScrambleRange;
            double nx = le.m_20185_() + Math.cos(theta) * r;
            double nz = le.m_20189_() + Math.sin(theta) * r;
            le.m_6021_(nx, le.m_20186_(), nz);
            // The position is read after the move, so these particles mark where the entity ended
            // up.
            SpellParticles.sendFor(particleValues, sl, ParticleTypes.f_123760_, le.m_20185_(), le.m_20186_() + 1, le.m_20189_(), 12, 0.3, 0.5, 0.3, 0.05);
        }
    }

    private void doubleDamageBuff(ServerLevel sl, LivingEntity owner) {
        SpellParticles.sendFor(particleValues, sl, ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 16, radius * 0.3, 0.5, radius * 0.3, 0.02);
        for (LivingEntity le : targetsInRadius(sl, owner, false)) {
            var attr = le.m_21051_(Attributes.f_22281_);
            if (attr == null) continue;
            // Removing by the fixed UUID first means a repeat buff replaces the existing modifier
            // instead of adding a second copy.
            attr.m_22120_(DOUBLE_DAMAGE_MOD_ID);
            // MULTIPLY_TOTAL with 1.0 multiplies the final value by 2, so an attack damage of 5
            // becomes 10.
            attr.m_22118_(new AttributeModifier(DOUBLE_DAMAGE_MOD_ID, "myspellsaddon:slot_reel_jackpot",
                    1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
            // Visual cue
            le.m_7292_(new MobEffectInstance(MobEffects.f_19619_, buffDurationTicks, 0, false, false));
            // Auto-strip after duration.
            DelayedTaskScheduler.schedule(() -> {
                // Looks the attribute up again when the task runs and removes the modifier by its
                // UUID.
                var attr2 = le.m_21051_(Attributes.f_22281_);
                if (attr2 != null) attr2.m_22120_(DOUBLE_DAMAGE_MOD_ID);
            }, buffDurationTicks);
        }
    }
}
