/*
 * A stationary eruption source. It flies until m_6532_ lands it, then stays pinned and, at fixed
 * intervals before durationTicks, throws gobs to random points within eruptRadius, and each gob
 * becomes a burning patch. Each patch runs through burnPatch rescheduling itself one tick later
 * via DelayedTaskScheduler, so patches keep ticking independently of the projectile's own m_8119_.
 * configure must run first; it keeps the ParamValues as beamValues for the particle line drawn to
 * each gob target.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedMoltenCoreBoltProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    private int eruptIntervalTicks = 15, durationTicks = 120;
    private int gobsPerErupt = 2;
    private float eruptRadius = 6f, patchRadius = 2f, patchDamage = 2f;
    private int patchLingerTicks = 40, patchTickInterval = 10;
    private String school = "irons_spellbooks:fire";
    private boolean dot;
    private int dotDuration = 60, dotInterval = 10;
    private boolean landed = false;
    private Vec3 pos;
    private int ticksAlive = 0;
    /**
     * beamValues is used only to shape the particle line drawn from the core to each gob's landing
     * point.
     */
    private ParamValues beamValues;

    public CraftedMoltenCoreBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    public CraftedMoltenCoreBoltProjectile(Level level, LivingEntity thower) {
        super(ModEntities.CRAFTED_MOLTEN_CORE_BOLT.get(), thower, level);
    }

    public void configure(ParamValues p) {
        this.beamValues = p;
        // The clamps keep eruptIntervalTicks and patchTickInterval at 1 or more, since both are
        // used as moduli.
        eruptIntervalTicks = Math.max(1, p.getInt("eruptIntervalTicks", 15));
        durationTicks = Math.max(1, p.getInt("durationTicks", 120));
        // Gobs per eruption are clamped to the range 1–8.
        gobsPerErupt = Math.max(1, Math.min(8, p.getInt("gobsPerErupt", 2)));
        eruptRadius = p.getFloat("eruptRadius", 6f);
        patchRadius = p.getFloat("patchRadius", 2f);
        patchLingerTicks = Math.max(1, p.getInt("patchLingerTicks", 40));
        patchDamage = p.getFloat("patchDamage", 2f);
        patchTickInterval = Math.max(1, p.getInt("patchTickInterval", 10));
        school = p.getString("school", "irons_spellbooks:fire");
        dot = p.getBoolean("damageOverTime", false);
        dotDuration = p.getInt("dotDurationTicks", 60);
        dotInterval = p.getInt("dotTickInterval", 10);
        visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:magma_cream"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));
        particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:flame"), visualItem);
    }

    @Override protected Item m_7881_() { return Items.f_42542_; }

    @Override
    protected void m_6532_(HitResult r) {
        super.m_6532_(r);
        if (!this.m_9236_().f_46443_ && !landed) {
            landed = true;
            pos = this.m_20182_();
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            m_20242_(true);
        }
    }

    /**
     * The ticks argument is the patch's age, passed by value through each rescheduled call. With
     * patchLingerTicks 40 and patchTickInterval 10, the patch runs for ages 0–39 and damages at
     * ages 0, 10, 20 and 30, which is four hits.
     */
    private void burnPatch(ServerLevel sl, LivingEntity caster, Vec3 c, int ticks) {
        // This return is the only thing that ends the self-rescheduling chain.
        if (ticks >= patchLingerTicks) return;
        if (particle != null && ticks % 4 == 0)
            sl.m_8767_(particle, c.f_82479_, c.f_82480_ + 0.1, c.f_82481_, 5, patchRadius * 0.3, 0.1, patchRadius * 0.3, 0.01);
        if (ticks % patchTickInterval == 0)
            for (LivingEntity le : SpellMakerUtil.gatherInRadius(sl, c, patchRadius, caster))
                SpellMakerUtil.applyDamage(sl, this, caster, le, patchDamage, school, dot, dotDuration, dotInterval);
        // The lambda captures sl, caster and c, so the patch keeps using the same level, caster
        // and centre until it expires.
        DelayedTaskScheduler.schedule(() -> burnPatch(sl, caster, c, ticks + 1), 1);
    }

    @Override
    public void m_8119_() {
        if (!landed) { super.m_8119_(); return; }
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        f_19797_++;
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();
        ticksAlive++;
        LivingEntity caster = this.m_19749_() instanceof LivingEntity le ? le : null;

        if (particle != null && ticksAlive % 4 == 0)
            sl.m_8767_(particle, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, 4, 0.15, 0.2, 0.15, 0.02);

        // Eruptions happen on multiples of eruptIntervalTicks strictly below durationTicks. With
        // 15 and 120 that is ticks 15, 30, …, 105, which is seven eruptions.
        if (ticksAlive % eruptIntervalTicks == 0 && ticksAlive < durationTicks) {
            for (int i = 0; i < gobsPerErupt; i++) {
                // The angle is the random value scaled by 2π. The distance uses the square root of
                // a second value times eruptRadius, which spreads points evenly over the disc's
                // area when those values are uniform in [0,1).
                double ang = sl.f_46441_.m_188500_() * Math.PI * 2, dist = Math.sqrt(sl.f_46441_.m_188500_()) * eruptRadius;
                Vec3 start = pos.m_82520_(Math.cos(ang) * dist, 3, Math.sin(ang) * dist);
                // The ray starts 3 blocks above the core and goes 8 blocks down, so it finds
                // ground between 3 above and 5 below the landing height.
                HitResult hr = sl.m_45547_(new ClipContext(start, start.m_82520_(0, -8, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                // On a hit, the target sits 0.1 above the surface. On a miss, it is 3 below start,
                // which is level with pos.
                Vec3 target = hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_().m_82520_(0, 0.1, 0) : start.m_82520_(0, -3, 0);
                if (particle != null) SpellMakerUtil.spawnParticleLineFor(beamValues, sl, particle, pos.m_82520_(0, 0.5, 0), target, 6);
                // Starting at age 0 makes the patch damage once immediately, in this same tick.
                burnPatch(sl, caster, target, 0);
            }
        }
        if (ticksAlive >= durationTicks) this.m_146870_();
    }
}
