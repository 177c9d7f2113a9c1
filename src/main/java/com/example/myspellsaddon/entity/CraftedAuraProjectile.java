/*
 * Runs an area effect that is either anchored to its owner or fixed where it was placed. On each
 * server tick it picks a centre and sends ambient particles every fifth tick. Every
 * reapplyIntervalTicks it gives a mob effect, and optionally damage, to living entities inside a
 * cube around that centre. configure fills the effect, particle and timing fields from a
 * ParamValues set. The tick never calls the superclass tick, so the aura does no movement of its
 * own, and ticksAlive drives both the pulse schedule and the expiry.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A persistent area effect that can anchor to the caster and applies a configurable
 * MobEffect to living entities in range on an interval (either everyone but the caster,
 * or only the caster). Entities still in range get the effect re-applied, creating a
 * "while in range" behavior. Optional damage pulsing.
 */
public class CraftedAuraProjectile extends CraftedVisualProjectile {

    protected Item visualItem;
    protected ParticleOptions particle;
    protected ParamValues particleValues;
    protected float radius = 4.0f;
    protected int durationTicks = 100;        // total lifetime
    /**
     * With the defaults of 100 and 20, pulses fire at ticksAlive 0, 20, 40, 60 and 80, five in
     * all, before the aura is removed.
     */
    protected int reapplyIntervalTicks = 20;  // how often to (re)apply effects
    protected MobEffect effect;
    /**
     * With the defaults (60 against a 20-tick interval), an entity that stays in range is re-dosed
     * before the effect lapses, while one that leaves keeps it for up to 60 more ticks.
     */
    protected int effectDurationTicks = 60;
    protected int effectAmplifier = 0;
    /**
     * When true, only the owner passes the range filter, so nothing is affected if there is no
     * living owner. Pulsed damage also never lands in this mode, because damage excludes the
     * owner.
     */
    protected boolean affectSelf = false;     // target only the caster instead of others
    protected boolean followOwner = true;     // anchored to caster vs a fixed spot
    protected float damage = 0f;              // optional pulsed damage
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    private int ticksAlive = 0;

    public CraftedAuraProjectile(EntityType<? extends net.minecraft.world.entity.projectile.ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedAuraProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_AURA.get(), owner, level);
    }

    /**
     * The interval and both durations are floored at 1, so the modulo in the tick never divides by
     * zero. The amplifier is floored at 0.
     */
    public void configure(ParamValues v) {
        radius = v.getFloat("radius", 4.0f);
        durationTicks = Math.max(1, v.getInt("durationTicks", 100));
        reapplyIntervalTicks = Math.max(1, v.getInt("reapplyIntervalTicks", 20));
        effect = SpellMakerUtil.resolveMobEffect(v.getResourceLocation("effect", "minecraft:regeneration"));
        effectDurationTicks = Math.max(1, v.getInt("effectDurationTicks", 60));
        effectAmplifier = Math.max(0, v.getInt("effectAmplifier", 0));
        affectSelf = v.getBoolean("affectSelf", false);
        followOwner = v.getBoolean("followOwner", true);
        damage = v.getFloat("damage", 0f);
        school = v.getString("school", "irons_spellbooks:fire");
        damageOverTime = v.getBoolean("damageOverTime", false);
        dotDurationTicks = v.getInt("dotDurationTicks", 60);
        dotTickInterval = v.getInt("dotTickInterval", 10);
        visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1f));
        particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:witch"), visualItem);
        // Keeping the whole set makes the tick take the ParamValues-driven particle burst branch.
        particleValues = v;
        // The no-gravity flag is set here so the aura hangs where it is placed instead of falling.
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    public void setFollowOwner(boolean follow) {
        this.followOwner = follow;
    }

    @Override protected net.minecraft.world.item.Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    public void m_8119_() {
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // An anchored aura ends with its caster: a missing or dead owner removes it before any
        // pulse this tick.
        if (followOwner && (owner == null || !owner.m_6084_())) {
            m_146870_();
            return;
        }

        // When not anchored, the centre is the aura's own position, which stays put because its
        // motion is zeroed every tick.
        double cx = followOwner && owner != null ? owner.m_20185_() : m_20185_();
        double cy = followOwner && owner != null ? owner.m_20186_() : m_20186_();
        double cz = followOwner && owner != null ? owner.m_20189_() : m_20189_();
        if (followOwner && owner != null) {
            m_6034_(cx, cy, cz);
        }
        m_20256_(Vec3.f_82478_);
        this.f_19797_++;

        // The client copy still follows the owner and counts ticks above; particles and effects
        // are server-only.
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();

        // Ambient particles around the aura centre.
        if (particle != null && ticksAlive % 5 == 0) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, cx, cy + 0.2, cz, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, sl, particle, cx, cy + 0.2, cz, 6, radius * 0.4, 0.3, radius * 0.4, 0.01);
            }
        }

        // Periodically (re)apply the effect and pulse damage to everyone in range.
        if (ticksAlive % reapplyIntervalTicks == 0) {
            AABB box = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
            // The cube spans 2 × radius per axis, so with radius 4 an entity near a corner, about
            // 6.9 blocks away, can still be caught.
            List<LivingEntity> inRange = sl.m_6443_(LivingEntity.class, box,
                    e -> e.m_6084_() && (affectSelf ? e == owner : e != owner));
            for (LivingEntity target : inRange) {
                if (effect != null) {
                    target.m_7292_(new MobEffectInstance(effect, effectDurationTicks, effectAmplifier, false, true));
                }
                if (damage > 0f && target != owner) {
                    SpellMakerUtil.applyDamage(sl, this, owner, target, damage,
                            school, damageOverTime, dotDurationTicks, dotTickInterval);
                }
            }
        }

        // Counting after the pulse means that even with durationTicks 1, the single pulse at tick
        // 0 fires before removal.
        ticksAlive++;
        if (ticksAlive >= durationTicks) {
            m_146870_(); // aura expires when its duration runs out
        }
    }

}
