/*
 * Fires one slug that does not pierce; where it hits, a particle line rises, and from its top a
 * ring of pellets fires out horizontally, each pellet splashing when it hits. cast spawns the slug
 * with a direct-hit callback for damage and an impact callback into triggerVerticalRise. That
 * method draws the rise and schedules spawnStarBurst after riseDurationTicks. The slug and every
 * pellet are each watched by a per-tick loop through DelayedTaskScheduler, which discards them
 * once past their range. Every stage reads the same ParamValues captured when the spell was cast.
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
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pimpernel (Borderlands weapon).
 *
 * <ul>
 *   <li><b>Main Slug</b>: one big shot with an editable max range; its direct
 *       damage doesn't pierce — only the one entity it hits directly takes the
 *       full hit.</li>
 *   <li><b>Vertical Rise</b>: where the slug impacts, a line rises straight up
 *       (~1 block by default) over a short beat.</li>
 *   <li><b>Star Burst</b>: after rising, a ring of pellets (5 by default, capped
 *       at {@link #MAX_BLOOM_COUNT}) fires outward from the top. Entities a
 *       pellet hits take splash damage (a fraction of the pellet's full damage,
 *       editable) in a small area.</li>
 * </ul>
 */
public class PimpernelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper cap on bloomCount; spawnStarBurst also applies a lower bound of 1.
     */
    private static final int MAX_BLOOM_COUNT = 8;
    /**
     * Distance from the burst point at which watchPelletRange discards a pellet; unlike the slug's
     * range this is fixed, not a parameter.
     */
    private static final float MAX_PELLET_RANGE = 40f;

    @Override public String id() { return "pimpernel"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Pimpernel"; }

    @Override
    public List<ParamDef> params() {
        // Keys must match the strings read in cast, triggerVerticalRise and spawnStarBurst, whose
        // fallbacks repeat these defaults.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:amethyst_block", "Main Slug Block Visual"),
                ParamDef.itemParam("pelletBlockVisual", "minecraft:amethyst_block", "Star Burst Pellet Block Visual"),
                ParamDef.particleParam("mainBoltParticle", "minecraft:electric_spark", "Main Slug Trail Particle"),
                ParamDef.particleParam("riseParticle", "minecraft:end_rod", "Vertical Rise Particle"),
                ParamDef.particleParam("pelletParticle", "minecraft:end_rod", "Star Burst Pellet Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Splash Detonation Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("mainRange", 35f,
                        "Main Slug Max Range"),
                ParamDef.floatParam("mainSpeed", 3f,
                        "Main Slug Travel Speed (blocks/tick)"),
                ParamDef.floatParam("mainDamage", 12f,
                        "Main Slug Direct Damage (single hit, does NOT pierce)"),
                ParamDef.floatParam("riseHeight", 1.0f,
                        "Vertical Rise Height Before the Star Burst (blocks — real weapon's own \"~1 meter\")"),
                ParamDef.intParam("riseDurationTicks", 5,
                        "Ticks the Rise Takes Before Bursting"),
                ParamDef.intParam("bloomCount", 5,
                        "Star Burst Pellet Count (real weapon fires 5, capped at 8)"),
                ParamDef.floatParam("pelletSpeed", 1.6f,
                        "Star Burst Pellet Speed (blocks/tick)"),
                ParamDef.floatParam("pelletDamage", 12f,
                        "Pellet's Own Full Damage (unlisted — not divided across pellets)"),
                ParamDef.floatParam("splashPercent", 0.5f,
                        "Splash Damage Per Hit, as a Fraction of Pellet Damage (real weapon: 50%)"),
                ParamDef.floatParam("splashRadius", 1.6f,
                        "Splash AoE Radius Per Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues pv) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, pv)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 dir = caster.m_20154_();
        // Speed is floored at 0.05 blocks per tick, so a zero or negative setting still moves the
        // slug. Range is not clamped, so a range of 0 or less makes watchBoltRange discard the
        // slug on its first check.
        float speed = Math.max(0.05f, pv.getFloat("mainSpeed", 3f));
        float range = pv.getFloat("mainRange", 35f);
        String school = pv.getString("school", "irons_spellbooks:evocation");
        float mainDamage = pv.getFloat("mainDamage", 12f);

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(pv, "mainBlockVisual", "minecraft:amethyst_block");
        bolt.setImpactStats(0f, 0f, null); // main slug doesn't splash — only direct hit matters
        bolt.m_20242_(true);
        bolt.setTrailParticle(SpellMakerUtil.resolveParticle(
                pv.getResourceLocation("mainBoltParticle", "minecraft:electric_spark")));
        // Only the entity it physically hits takes the full hit — no piercing, no
        // splash, no extra entities.
        bolt.setOnDirectHit((lvl, victim) ->
                SpellMakerUtil.applyDamage(lvl, caster, caster, victim, mainDamage, school, pv));
        // The impact point the bolt reports becomes the base of the rise.
        bolt.setOnImpact(impact -> triggerVerticalRise(level, caster, pv, impact));
        // Position is set before m_6686_ gives the direction and speed, and the bolt is added to
        // the level before its range watch starts.
        bolt.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
        level.m_7967_(bolt);
        // The first range check runs right here, on the same tick as the spawn.
        watchBoltRange(level, caster, bolt, origin, range);
    }

    /**
     * Checks now and then once per tick. It stops when the caster fails m_6084_ or the bolt
     * reports m_213877_, and calls m_146870_ on the bolt once its straight-line distance from the
     * spawn point reaches maxRange. If the caster fails m_6084_, the watch ends and the bolt is
     * left without this range limit.
     */
    private void watchBoltRange(ServerLevel level, LivingEntity caster,
                                CraftedBlockBoltProjectile bolt, Vec3 origin, float maxRange) {
        if (!caster.m_6084_() || bolt.m_213877_()) return;
        if (bolt.m_20182_().m_82554_(origin) >= maxRange) {
            bolt.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> watchBoltRange(level, caster, bolt, origin, maxRange), 1);
    }

    private void triggerVerticalRise(ServerLevel level, LivingEntity caster,
                                     ParamValues pv, Vec3 impactPoint) {
        // Height is floored at 0.1 and duration at 1 tick. The line gets riseHeight times 6
        // points, truncated, with at least 4: height 1.0 gives 6, and 0.5 gives 3, raised to 4.
        float riseHeight = Math.max(0.1f, pv.getFloat("riseHeight", 1.0f));
        int riseTicks = Math.max(1, pv.getInt("riseDurationTicks", 5));
        Vec3 top = impactPoint.m_82520_(0, riseHeight, 0);

        ParticleOptions riseParticle = SpellMakerUtil.resolveParticle(
                pv.getResourceLocation("riseParticle", "minecraft:end_rod"));
        // A particle that fails to resolve skips only the line; the burst is still scheduled.
        if (riseParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, riseParticle, impactPoint, top,
                    Math.max(4, (int) (riseHeight * 6)));
        }

        // The rise is only particles: nothing moves, and the burst simply starts at top after
        // riseTicks.
        DelayedTaskScheduler.schedule(
                () -> spawnStarBurst(level, caster, pv, top), riseTicks);
    }

    private void spawnStarBurst(ServerLevel level, LivingEntity caster, ParamValues pv, Vec3 burstPoint) {
        // If the caster fails m_6084_ by the time the rise ends, no pellets spawn.
        if (!caster.m_6084_()) return;
        // bloomCount is clamped to 1..8, so 0 gives 1 and 12 gives 8.
        int slugCount = Math.min(MAX_BLOOM_COUNT, Math.max(1, pv.getInt("bloomCount", 5)));
        float speed = Math.max(0.05f, pv.getFloat("pelletSpeed", 1.6f));

        for (int i = 0; i < slugCount; i++) {
            // Pellets are spaced evenly on a flat circle: with 5 pellets the angle steps by 72
            // degrees, starting with direction (1, 0, 0) at angle 0.
            double angle = (i * Math.PI * 2.0) / slugCount;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            CraftedBlockBoltProjectile pellet = new CraftedBlockBoltProjectile(level, caster);
            pellet.configure(pv, "pelletBlockVisual", "minecraft:amethyst_block");
            pellet.m_20242_(true);
            pellet.setTrailParticle(SpellMakerUtil.resolveParticle(
                    pv.getResourceLocation("pelletParticle", "minecraft:end_rod")));
            // Splash is pelletDamage times splashPercent, with a negative percent floored to 0:
            // the defaults 12 and 0.5 give 6. Only this splash value is passed to setImpactStats;
            // pelletDamage itself is not applied anywhere else here.
            float splashDamage = pv.getFloat("pelletDamage", 12f)
                    * Math.max(0f, pv.getFloat("splashPercent", 0.5f));
            pellet.setImpactStats(splashDamage,
                    pv.getFloat("splashRadius", 1.6f),
                    SpellMakerUtil.resolveParticle(pv.getResourceLocation("burstParticle", "minecraft:crit")));
            // Each new entity a pellet hits triggers its splash; the pellet is
            // removed after its second distinct hit.
            HashSet<LivingEntity> alreadyHit = new HashSet<>();
            // A fresh set per pellet, captured by its own callback, so distinct hits are counted
            // separately for each pellet.
            pellet.setOnEntityHit((lvl, hit) -> {
                // A repeat hit on the same entity does nothing, and the callback returns true in
                // every case.
                if (!alreadyHit.add(hit)) return true;
                pellet.triggerImpactBurst(lvl);
                if (alreadyHit.size() >= 2) pellet.m_146870_();
                return true;
            });
            pellet.m_6034_(burstPoint.f_82479_, burstPoint.f_82480_, burstPoint.f_82481_);
            pellet.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
            level.m_7967_(pellet);
            // Each pellet gets its own range watch, measured from the shared burst point.
            watchPelletRange(level, caster, pellet, burstPoint);
        }
    }

    /**
     * Same loop as watchBoltRange, but with the fixed 40-block MAX_PELLET_RANGE measured from the
     * burst point.
     */
    private void watchPelletRange(ServerLevel level, LivingEntity caster,
                                  CraftedBlockBoltProjectile pellet, Vec3 burstPoint) {
        if (!caster.m_6084_() || pellet.m_213877_()) return;
        if (pellet.m_20182_().m_82554_(burstPoint) >= MAX_PELLET_RANGE) {
            pellet.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> watchPelletRange(level, caster, pellet, burstPoint), 1);
    }
}
