/*
 * Flies as an ordinary projectile until the HitResult override m_6532_ fires, then pins itself at
 * the hit point and becomes a stationary field that grows in size. configure must run first to
 * load sizes, timings, damage and visuals from ParamValues. The m_6532_ override records the
 * landing position and stops motion. After that, each m_8119_ call re-pins the entity, widens the
 * radius, draws a particle ring, slows and periodically damages living entities inside, and calls
 * m_146870_ once growTicks + holdTicks ticks have passed since landing.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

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

public class CraftedMireBoltProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    /**
     * The field's radius eases from startRadius to maxRadius over growTicks, then stays at
     * maxRadius.
     */
    private float startRadius = 1.5f, maxRadius = 5.0f;
    /**
     * The lifetime after landing is growTicks + holdTicks, which is 110 ticks with these defaults.
     */
    private int growTicks = 30, holdTicks = 80;
    private float slowFactor = 0.4f, tickDamage = 2.0f;
    private int damageIntervalTicks = 10;
    private String school = "irons_spellbooks:nature";
    private boolean dot;
    private int dotDuration = 60, dotInterval = 10;
    /**
     * landed switches m_8119_ from superclass flight to field logic. pos is assigned only when
     * landed becomes true, so it is non-null whenever the field branch runs.
     */
    private boolean landed = false;
    private Vec3 pos;
    private int ticksAlive = 0;

    public CraftedMireBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    public CraftedMireBoltProjectile(Level level, LivingEntity thower) {
        super(ModEntities.CRAFTED_MIRE_BOLT.get(), thower, level);
    }

    public void configure(ParamValues p) {
        startRadius = p.getFloat("startRadius", 1.5f);
        maxRadius = p.getFloat("maxRadius", 5.0f);
        // The clamps to at least 1 matter most for damageIntervalTicks, which is used as a modulus
        // in m_8119_; zero there would throw ArithmeticException.
        growTicks = Math.max(1, p.getInt("growTicks", 30));
        holdTicks = Math.max(1, p.getInt("holdTicks", 80));
        slowFactor = p.getFloat("slowFactor", 0.4f);
        tickDamage = p.getFloat("tickDamage", 2.0f);
        damageIntervalTicks = Math.max(1, p.getInt("damageIntervalTicks", 10));
        school = p.getString("school", "irons_spellbooks:nature");
        dot = p.getBoolean("damageOverTime", false);
        dotDuration = p.getInt("dotDurationTicks", 60);
        dotInterval = p.getInt("dotTickInterval", 10);
        visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:clay_ball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        // visualItem is resolved before applyVisual and resolveParticle because both take it as an
        // argument.
        particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:falling_honey"), visualItem);
    }

    @Override protected Item m_7881_() { return Items.f_42461_; }

    @Override
    protected void m_6532_(HitResult r) {
        super.m_6532_(r);
        // The landed guard keeps a second hit from moving pos or reapplying the freeze.
        if (!this.m_9236_().f_46443_ && !landed) {
            landed = true;
            pos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            m_20242_(true);
        }
    }

    @Override
    public void m_8119_() {
        if (!landed) { super.m_8119_(); return; }
        // Re-setting the position to pos every tick keeps the field fixed even if something pushes
        // the entity.
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        f_19797_++;
        // Everything below runs only when f_46443_ is false, which is the branch where the level
        // is cast to ServerLevel.
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();
        ticksAlive++;

        // caster is null when the owner is not a LivingEntity. It is still passed to
        // gatherInRadius and applyDamage.
        LivingEntity caster = this.m_19749_() instanceof LivingEntity le ? le : null;
        // This is a quadratic ease-in. With startRadius 1.5, maxRadius 5 and growTicks 30, tick 15
        // gives t=0.5, eased=0.25 and radius 1.5+3.5×0.25=2.375; from tick 30 on the radius is 5.
        float t = Math.min(1f, (float)ticksAlive / growTicks);
        float eased = t * t;
        float radius = startRadius + (maxRadius - startRadius) * eased;

        if (particle != null && ticksAlive % 3 == 0) {
            // The ring's point count scales with the radius but never drops below 6: radius 5
            // gives 25 points, while radius 1 gives 6.
            int n = Math.max(6, (int)(radius * 5));
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n;
                sl.m_8767_(particle, pos.f_82479_ + Math.cos(a) * radius, pos.f_82480_ + 0.05,
                        pos.f_82481_ + Math.sin(a) * radius, 1, 0, 0, 0, 0);
            }
        }

        // Slowing applies every tick, but damage only lands on multiples of damageIntervalTicks,
        // for example ticks 10, 20 and 30 with the default of 10.
        boolean tickDmg = ticksAlive % damageIntervalTicks == 0;
        for (LivingEntity le : SpellMakerUtil.gatherInRadius(sl, pos, radius, caster)) {
            // Only horizontal velocity is scaled by slowFactor; vertical motion is left unchanged.
            le.m_20256_(le.m_20184_().m_82542_(slowFactor, 1.0, slowFactor));
            le.f_19864_ = true;
            if (tickDmg) SpellMakerUtil.applyDamage(sl, this, caster, le, tickDamage, school, dot, dotDuration, dotInterval);
        }

        if (ticksAlive >= growTicks + holdTicks) this.m_146870_();
    }
}
