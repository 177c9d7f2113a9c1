/*
 * Flies until m_6532_ fires, then detonates. It emits particles and damages every entity gathered
 * in radius, scaling the damage by revivalFalloff raised to revivesUsed. While revivals remain and
 * the owner is a LivingEntity, the bolt holds at the impact point for reviveDelayTicks. It then
 * relaunches toward the nearest living entity within 24 blocks and steers toward it until the next
 * hit. reviveTimer selects the phase: -1 means flight with the superclass update plus steering,
 * and any other value means holding. The bolt is removed when revivals run out, the owner is not
 * living, or no target is found.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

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
 * A bolt that erupts into an AoE on impact and then recoils toward the nearest
 * target, for up to N revivals with a per-revival damage falloff.
 */
public class CraftedRevenantBoltProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    private float damage = 12f;
    private float radius = 3f;
    private String school = "irons_spellbooks:blood";
    private boolean dot;
    private int dotDuration = 60;
    private int dotInterval = 10;
    private int reviveDelayTicks = 15;
    private int revivals = 2;
    private float revivalFalloff = 0.7f;
    private float speed = 1.2f;
    private float turnStrength = 0.35f;
    private ParamValues particleValues;

    // revival state
    private int revivesUsed = 0;
    private int reviveTimer = -1;       // ticks until the recoil launches; -1 = in flight
    private Vec3 reviveAt = Vec3.f_82478_;
    private LivingEntity homeTarget;

    public CraftedRevenantBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedRevenantBoltProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_REVENANT_BOLT.get(), owner, level);
    }

    public void configure(ParamValues particleValues) {
        this.damage = particleValues.getFloat("damage", 12f);
        this.radius = particleValues.getFloat("radius", 3f);
        this.school = particleValues.getString("school", "irons_spellbooks:blood");
        this.dot = particleValues.getBoolean("damageOverTime", false);
        this.dotDuration = particleValues.getInt("dotDurationTicks", 60);
        this.dotInterval = particleValues.getInt("dotTickInterval", 10);
        this.reviveDelayTicks = Math.max(1, particleValues.getInt("reviveDelayTicks", 15));
        // Clamped to 0..8; 0 makes the first detonation final.
        this.revivals = Math.max(0, Math.min(8, particleValues.getInt("revivals", 2)));
        this.revivalFalloff = particleValues.getFloat("revivalFalloff", 0.7f);
        // The 0.1 floor keeps the relaunch and steering speed positive.
        this.speed = Math.max(0.1f, particleValues.getFloat("revivalSpeed", 1.2f));
        this.turnStrength = particleValues.getFloat("turnStrength", 0.35f);

        this.visualItem = SpellMakerUtil.resolveItem(particleValues.getResourceLocation("mainVisual", "minecraft:fire_charge"));
        SpellMakerUtil.applyVisual(this, visualItem, particleValues.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(
                particleValues.getResourceLocation("particle", "minecraft:soul_fire_flame"), visualItem);
        this.particleValues = particleValues;
    }

    @Override protected Item m_7881_() { return Items.f_42613_; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) return;
        detonate((ServerLevel) this.m_9236_());
    }

    private void detonate(ServerLevel server) {
        LivingEntity owner = ownerLiving();
        // Damage falls geometrically per revival: with damage 12 and falloff 0.7, the detonations
        // deal 12, 8.4 and 5.88.
        float dmg = damage * (float) Math.pow(revivalFalloff, revivesUsed);

        if (particle != null) {
            if (particleValues != null) SpellMakerUtil.sendParticleBurst(server, this.m_20185_(), this.m_20186_(), this.m_20189_(), particleValues, particle);
            else SpellParticles.sendFor(particleValues, server, particle, this.m_20185_(), this.m_20186_(), this.m_20189_(), 20, radius * 0.3, radius * 0.3, radius * 0.3, 0.05);
        }
        for (LivingEntity le : SpellMakerUtil.gatherInRadius(server, this.m_20182_(), radius, owner)) {
            SpellMakerUtil.applyDamage(server, this, owner, le, dmg, school, dot, dotDuration, dotInterval);
        }

        // revivesUsed only rises at relaunch, so with revivals 2 the bolt detonates at most three
        // times: holds after hits one and two, removal after hit three.
        if (revivesUsed < revivals && owner != null) {
            // "Recoil": hang in place briefly, then re-launch toward a nearby target.
            reviveAt = this.m_20182_();
            reviveTimer = reviveDelayTicks;
            this.m_20256_(Vec3.f_82478_);
            this.m_20242_(true);
            this.f_19794_ = true;   // freeze as a stationary entity during the recoil window
            this.m_6842_(true);
        } else {
            this.m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        // In flight the superclass moves the bolt. While holding, super is skipped entirely, so
        // none of its movement or hit handling runs.
        if (reviveTimer < 0) {
            super.m_8119_();
            steerTowardTarget();
            return;
        }
        // hold position and emit particles while the recoil timer runs
        this.f_19797_++;   // animate
        // Re-pinned to reviveAt on every call so the bolt cannot drift during the hold.
        this.m_6034_(reviveAt.f_82479_, reviveAt.f_82480_, reviveAt.f_82481_);
        if (this.m_9236_().f_46443_) return;
        ServerLevel server = (ServerLevel) this.m_9236_();
        if (particle != null && this.f_19797_ % 3 == 0) {
            SpellParticles.sendFor(particleValues, server, particle, reviveAt.f_82479_, reviveAt.f_82480_, reviveAt.f_82481_, 3, 0.2, 0.2, 0.2, 0.01);
        }
        // Pre-decrement: with reviveDelayTicks 15, the timer counts 14 down to 0 and the relaunch
        // runs on the 15th held server call.
        if (--reviveTimer > 0) return;

        // The search starts from the hold point with a fixed 24-block range. Finding nothing
        // removes the bolt without another detonation.
        homeTarget = SpellMakerUtil.findNearestLiving(server, reviveAt, 24.0, ownerLiving());
        if (homeTarget == null) { this.m_146870_(); return; }
        // Counted at relaunch, so a bolt removed for lack of a target does not use up a revival.
        revivesUsed++;
        reviveTimer = -1;
        this.f_19794_ = false;
        this.m_20242_(true);
        this.m_6842_(false);
        Vec3 dir = homeTarget.m_146892_().m_82546_(reviveAt).m_82541_();
        this.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
    }

    /** Mild turn toward the target so the recoil visibly tracks it. */
    private void steerTowardTarget() {
        // homeTarget stays null until the first relaunch, so the initial throw flies unsteered.
        if (this.m_9236_().f_46443_ || homeTarget == null || !homeTarget.m_6084_()) return;
        Vec3 vel = this.m_20184_();
        if (vel.m_82556_() < 1.0E-6) return;
        Vec3 want = homeTarget.m_146892_().m_82546_(this.m_20182_()).m_82541_();
        // Blends the unit heading with the unit direction to the target. At turnStrength 0.35 that
        // is 65% current heading plus 35% toward the target, renormalised and scaled to speed. If
        // the two directions cancel out, the old velocity is kept.
        Vec3 steered = vel.m_82541_().m_82490_(1.0f - turnStrength).m_82549_(want.m_82490_(turnStrength));
        this.m_20256_(steered.m_82556_() > 1.0E-6 ? steered.m_82541_().m_82490_(speed) : vel);
        this.m_20242_(true);
    }

    private LivingEntity ownerLiving() {
        return this.m_19749_() instanceof LivingEntity le ? le : null;
    }
}
