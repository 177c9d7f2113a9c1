/*
 * Fires flat rings of block bolts from the caster over a set number of ticks, after lifting the
 * caster by jumpStrength. cast checks the bound-spell override, writes jumpStrength into the
 * caster's motion, and starts barrageTick at tick 0. barrageTick reschedules itself one tick later
 * through DelayedTaskScheduler until totalTicks is reached or m_6084_ on the caster turns false,
 * and it calls fireRing on every interval-th tick. fireRing spawns evenly spaced horizontal bolts
 * from the caster's mid-height. Each bolt gets its own watchBulletRange loop, which removes it
 * once it is range blocks from the ring origin or the caster fails m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Launches the caster upward, then fires rings of block-bolt projectiles until the
 * airborne barrage duration expires. Each ring is capped at {@link #MAX_BULLETS_PER_PULSE} bullets.
 */
public class AirborneSpinBarrageSpellTemplate implements SpellMakerTemplate {

    /**
     * fireRing clamps bulletsPerPulse into 1..16 with this cap, so a setting of 40 yields 16 bolts
     * and a setting of 0 yields 1.
     */
    private static final int MAX_BULLETS_PER_PULSE = 16;

    @Override
    public String id() {
        return "airborne_spin_barrage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Airborne Spin Barrage";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("bulletBlockVisual", "minecraft:iron_nugget", "Bullet Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Bullet Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("jumpStrength", 0.9f, "Upward Launch Strength"),
                ParamDef.intParam("barrageDurationTicks", 30, "How Long the Barrage Fires While Airborne (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 4, "Ticks Between Each Ring of Shots"),
                ParamDef.intParam("bulletsPerPulse", 8, "Bullets Per Ring (capped at 16)"),
                ParamDef.floatParam("bulletSpeed", 1.8f, "Bullet Speed (blocks/tick)"),
                ParamDef.floatParam("bulletRange", 12.0f, "Bullet Max Range"),
                ParamDef.floatParam("bulletDamage", 3.0f, "Damage Per Bullet"),
                ParamDef.floatParam("bulletImpactRadius", 0.5f, "Per-Bullet Impact Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters are appended after this template's own list, which is
        // why the List.of result is first copied into a mutable ArrayList.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, nothing below runs: no launch and no
        // barrage.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        float jumpStrength = values.getFloat("jumpStrength", 0.9f);
        // Only the middle component is replaced with jumpStrength; the first and third components
        // of m_20184_ are passed back unchanged.
        caster.m_20334_(caster.m_20184_().f_82479_, jumpStrength, caster.m_20184_().f_82481_);
        caster.f_19864_ = true;
        caster.f_19789_ = 0.0f;

        // Both values are clamped to at least 1. An interval of 0 would make the modulo in
        // barrageTick divide by zero, and a duration of 1 still fires the single ring at tick 0.
        int totalTicks = Math.max(1, values.getInt("barrageDurationTicks", 30));
        int interval = Math.max(1, values.getInt("pulseIntervalTicks", 4));
        // Tick 0 runs synchronously, so the first ring fires during the cast itself.
        barrageTick(level, caster, values, 0, interval, totalTicks);
    }

    private void barrageTick(ServerLevel level, LivingEntity caster, ParamValues values, int tick,
            int interval, int totalTicks) {
        // This stops only the ring chain; bolts already spawned keep their own range watchers.
        if (!caster.m_6084_() || tick >= totalTicks) {
            return;
        }
        // With a duration of 30 and an interval of 4, rings fire at ticks 0, 4, …, 28, which makes
        // eight rings.
        if (tick % interval == 0) {
            fireRing(level, caster, values);
        }
        // One task is queued every tick, including ticks that fire nothing, so the tick counter
        // stays in step with real ticks.
        DelayedTaskScheduler.schedule(() -> barrageTick(level, caster, values, tick + 1, interval, totalTicks), 1);
    }

    private void fireRing(ServerLevel level, LivingEntity caster, ParamValues values) {
        // The origin is computed once per ring and is shared by every bolt in it and by their
        // range checks.
        Vec3 origin = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);
        int count = Math.min(MAX_BULLETS_PER_PULSE, Math.max(1, values.getInt("bulletsPerPulse", 8)));
        // Speed has a floor of 0.05. Range is not clamped, so a range of 0 or less gets each bolt
        // removed on its first watch.
        float speed = Math.max(0.05f, values.getFloat("bulletSpeed", 1.8f));
        float range = values.getFloat("bulletRange", 12.0f);

        for (int i = 0; i < count; i++) {
            // Angles step by 2π/count from 0. With count 8, bolts are 45° apart and the first
            // points along +x; the zero y component keeps the ring flat.
            double angle = i * Math.PI * 2.0 / count;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            CraftedBlockBoltProjectile bullet = new CraftedBlockBoltProjectile(level, caster);
            // Each bolt is configured on its own, and the damage, radius and particles below are
            // re-read from values for every bolt.
            bullet.configure(values, "bulletBlockVisual", "minecraft:iron_nugget");

            float damage = values.getFloat("bulletDamage", 3.0f);
            float impactRadius = values.getFloat("bulletImpactRadius", 0.5f);
            bullet.setImpactStats(damage, impactRadius,
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("burstParticle", "minecraft:crit")));
            bullet.m_20242_(true);

            ParticleOptions trail = SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:crit"));
            bullet.setTrailParticle(trail);

            bullet.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // direction is already a unit vector, so the distance per tick comes from the separate
            // speed argument.
            bullet.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0f);
            level.m_7967_(bullet);

            // This runs right after spawning, while the bolt still sits at origin, so the first
            // check removes it only when range is 0 or less.
            watchBulletRange(level, caster, bullet, origin, range);
        }
    }

    private void watchBulletRange(ServerLevel level, LivingEntity caster,
            CraftedBlockBoltProjectile bullet, Vec3 origin, float range) {
        if (bullet.m_213877_()) {
            return;
        }
        // Distance is measured from the ring origin, not from the caster's current position. A
        // bolt moving a straight 1.8 blocks per tick passes a range of 12 on its seventh check, at
        // 12.6 blocks.
        if (!caster.m_6084_() || bullet.m_20182_().m_82554_(origin) >= range) {
            bullet.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchBulletRange(level, caster, bullet, origin, range), 1);
    }
}
