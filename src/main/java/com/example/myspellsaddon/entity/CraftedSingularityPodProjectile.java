/*
 * Throwable projectile that, on its first hit, plants itself as a stationary field at the hit
 * position. While planted, each server tick draws a swirling particle ring, pulls living entities
 * inside pullRadius toward the anchor and counts ticksAlive. The first target found within
 * triggerRadius, or reaching pullDurationTicks, triggers collapse, which bursts particles, damages
 * everything inside collapseRadius and calls m_146870_. Until it lands, the inherited tick runs
 * unchanged. configure must run before launch, since particle, particleValues and the configured
 * radii are set only there.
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
 * Lands and becomes a pod that pulls nearby entities toward its centre
 * for a fixed duration. If a target comes within the trigger radius the
 * singularity collapses early; otherwise it collapses when the pull
 * duration ends. Collapse deals an AoE splash at the pod's position.
 */
public class CraftedSingularityPodProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;

    private float pullRadius    = 6.0f;
    private float triggerRadius = 1.5f;   // target this close → collapse
    private float collapseRadius = 5.0f;
    private float pullStrength  = 0.3f;
    /**
     * Compared against ticksAlive, which advances only on server-side ticks after landing.
     */
    private int   pullDurationTicks = 60;
    private float damage        = 16.0f;
    private String school        = "irons_spellbooks:ender";
    private boolean dot;
    private int dotDuration = 60, dotInterval = 10;

    private ParamValues particleValues;

    /**
     * landed, pos and ticksAlive form the planted state. pos stays null until the hit handler sets
     * it, and the tick reads pos only once landed is true.
     */
    private boolean landed = false;
    private net.minecraft.world.phys.Vec3 pos;
    private int ticksAlive = 0;

    public CraftedSingularityPodProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSingularityPodProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SINGULARITY_POD.get(), shooter, level);
    }

    public void configure(ParamValues p) {
        pullRadius      = p.getFloat("pullRadius", 6.0f);
        triggerRadius   = p.getFloat("triggerRadius", 1.5f);
        collapseRadius  = p.getFloat("collapseRadius", 5.0f);
        pullStrength    = p.getFloat("pullStrength", 0.3f);
        // Floored at 1, so a zero or negative duration still collapses on the first planted tick.
        pullDurationTicks = Math.max(1, p.getInt("pullDurationTicks", 60));
        damage          = p.getFloat("damage", 16.0f);
        school          = p.getString("school", "irons_spellbooks:ender");
        dot             = p.getBoolean("damageOverTime", false);
        dotDuration     = p.getInt("dotDurationTicks", 60);
        dotInterval     = p.getInt("dotTickInterval", 10);
        visualItem      = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:ender_pearl"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        particle        = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:portal"), visualItem);
        this.particleValues = p;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42584_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The landed guard makes any later hit a no-op, so pos stays at the first impact.
        if (!this.m_9236_().f_46443_ && !landed) {
            landed = true;
            pos = this.m_20182_();
            // Motion is zeroed and two flags are set at landing; the tick override also resets the
            // position to pos every tick.
            this.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            this.f_19794_ = true;
            this.m_20242_(true);
        }
    }

    @Override
    public void m_8119_() {
        // Until it lands, the projectile uses the inherited tick and none of the planted logic.
        if (!landed) {
            super.m_8119_();
            return;
        }
        // Planted singularity: anchored in place, pulling inward each tick.
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.f_19797_++;

        // The position is held on both sides, but the particles, pulling and collapse run only
        // when the level flag is false.
        if (this.m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) this.m_9236_();
        ticksAlive++;

        LivingEntity owner = this.m_19749_() instanceof LivingEntity lv ? lv : null;

        // A swirling particle field — the pull visual.
        if (particle != null && ticksAlive % 2 == 0) {
            double swirl = ticksAlive * 0.4;
            for (int i = 0; i < 3; i++) {
                // The ring radius shrinks with ticksAlive modulo 20 and jumps back each cycle.
                // With pullRadius 6, ticksAlive 10 gives 3, and ticksAlive 20 gives 6 again.
                double r = pullRadius * (1.0 - (ticksAlive % 20) / 20.0);
                double a = swirl + i * 2.09;
                SpellParticles.sendFor(particleValues, level, particle,
                        pos.f_82479_ + Math.cos(a) * r,
                        pos.f_82480_ + 0.3,
                        pos.f_82481_ + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
        }

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos, pullRadius, owner)) {
            net.minecraft.world.phys.Vec3 toCenter = pos.m_82546_(target.m_20182_());
            double dist = toCenter.m_82553_();
            // The first target inside triggerRadius collapses the pod and returns, so later
            // targets in this tick are neither pulled nor checked, and the duration check is
            // skipped.
            if (dist <= triggerRadius) {
                collapse(level, owner);
                return;
            }
            // The pull has a fixed pullStrength scale whatever the distance. Its vertical part is
            // multiplied by 0.4 before being added to the target's motion, so vertical pull is
            // weaker than horizontal.
            net.minecraft.world.phys.Vec3 pull = toCenter.m_82541_().m_82490_(pullStrength);
            target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_ * 0.4, pull.f_82481_));
            target.f_19864_ = true;
        }

        // Checked after the pull, so with pullDurationTicks 60 the pod pulls on 60 planted server
        // ticks and collapses on the 60th, unless a target triggers it earlier.
        if (ticksAlive >= pullDurationTicks) collapse(level, owner);
    }

    private void collapse(ServerLevel level, LivingEntity owner) {
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, level, particle, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 40, collapseRadius * 0.3, collapseRadius * 0.3, collapseRadius * 0.3, 0.08);
            }
        }
        // The damage area is collapseRadius around pos, independent of pullRadius, and uses the
        // configured damage-over-time settings.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos, collapseRadius, owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, dot, dotDuration, dotInterval);
        }
        // Runs after the damage pass on both paths into collapse.
        this.m_146870_();
    }
}
