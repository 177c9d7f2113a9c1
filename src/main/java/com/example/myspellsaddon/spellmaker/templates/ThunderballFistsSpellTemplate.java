/*
 * Runs a four-stage attack chained through projectile impact callbacks and methods that reschedule
 * themselves one tick later. First a lobbed block lands; then a pull field works at that point;
 * then a block fired straight up falls back onto it; finally a slam damages, knocks back and
 * starts a lightning chain. The landing or fuse position is fixed once and passed to every later
 * stage, which all act on it. Timeout loops for the lobbed and falling blocks force the next stage
 * when no impact arrives. The pull and both timeout loops stop once the caster is no longer alive;
 * the slam and chain do not check.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Thunderball Fists: a grenade arcs to the target; on landing a singularity pulls nearby enemies
 * inward for a duration, then a fist rises and slams down on the blast point, and the slam emits
 * lightning that chains to multiple enemies.
 */
public class ThunderballFistsSpellTemplate implements SpellMakerTemplate {
    /**
     * These are upper bounds applied wherever the matching int param is read; the param labels
     * state the same caps.
     */
    private static final int MAX_CHAIN_COUNT = 12;
    private static final int MAX_FLIGHT_TICKS = 60;
    private static final int MAX_PULL_DURATION_TICKS = 100;
    private static final int MAX_DESCENT_TICKS = 40;

    @Override public String id() { return "thunderball_fists"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Thunderball Fists"; }

    @Override
    public List<ParamDef> params() {
        // The list is a mutable ArrayList because spellOnlyParams is appended to it below.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:sea_lantern", "Grenade Block Visual"),
                ParamDef.particleParam("throwParticle", "minecraft:smoke", "Grenade Flight Particle"),
                ParamDef.particleParam("singularityParticle", "minecraft:portal", "Singularity Pull Particle"),
                ParamDef.particleParam("telegraphParticle", "minecraft:end_rod", "Fist Descent Telegraph Particle"),
                ParamDef.particleParam("slamParticle", "minecraft:explosion_emitter", "Fist Slam Impact Particle"),
                ParamDef.particleParam("lightningParticle", "minecraft:electric_spark", "Lightning Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("throwRange", 18f, "Grenade Throw Range"),
                ParamDef.floatParam("throwArcHeight", 2.5f, "Grenade Throw Arc Height"),
                ParamDef.intParam("throwFlightTicks", 14, "Grenade Flight Duration Before Landing (ticks, capped at 60)"),
                ParamDef.intParam("pullDurationTicks", 25, "Singularity Pull Duration (ticks, capped at 100)"),
                ParamDef.floatParam("pullRadius", 8f, "Singularity Pull Radius"),
                ParamDef.floatParam("pullStrength", 0.15f, "Singularity Pull Strength Per Tick"),
                ParamDef.floatParam("pullTickDamage", 1.5f, "Damage Per Pull Tick"),
                ParamDef.intParam("pullTickInterval", 5, "How Often Pull Damage Applies"),
                ParamDef.floatParam("fistDropHeight", 14f, "Height the Fist Descends From"),
                ParamDef.intParam("fistDescentTicks", 8, "Ticks the Fist Takes to Slam Down (capped at 40)"),
                ParamDef.floatParam("slamDirectRadius", 2.5f, "Fist Slam Direct Impact Radius"),
                ParamDef.floatParam("slamDirectDamage", 22f, "Fist Slam Direct Impact Damage"),
                ParamDef.floatParam("shockwaveRadius", 7f, "Knockback Shockwave Radius"),
                ParamDef.floatParam("shockwaveDamage", 8f, "Knockback Shockwave Damage"),
                ParamDef.floatParam("knockbackStrength", 1.4f, "Outward Knockback Force"),
                ParamDef.intParam("lightningChainCount", 4, "Number of Enemies the Lightning Chains To (capped at 12)"),
                ParamDef.floatParam("lightningChainRange", 10f, "Max Distance Per Lightning Jump"),
                ParamDef.floatParam("lightningDamage", 9f, "Lightning Chain Starting Damage"),
                ParamDef.floatParam("lightningFalloff", 0.75f, "Lightning Damage Falloff Per Jump"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // 1) Grenade projectile — ballistic arc to the target's feet.
        Vec3 look = caster.m_20154_();
        // The launch point sits 0.8 blocks along the look direction from the cast origin.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.8));
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("throwRange", 18f));
        // The planned flight time is clamped to 1..60 ticks. It sets both gravity and the launch
        // velocity.
        int flight = Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("throwFlightTicks", 14)));
        float arc = Math.max(0.1f, values.getFloat("throwArcHeight", 2.5f));
        // With an initial vertical speed of g*T/2, the arc rises g*T²/8 above the straight line,
        // so g = 8*arc/T² gives a peak of arc blocks. With the defaults, 8 * 2.5 / 196 ≈ 0.102,
        // floored at 0.005.
        float gravity = Math.max(0.005f, 8f * arc / (flight * flight));
        Vec3 diff = target.m_82546_(origin);
        // Horizontal speed spreads the offset evenly over T ticks.
        float vx = (float) (diff.f_82479_ / flight);
        float vz = (float) (diff.f_82481_ / flight);
        // g*T/2 cancels the fall accumulated over the flight, and dy/T covers any height
        // difference. With the defaults this is about 0.714 + dy/14.
        float vy = gravity * (flight / 2f) + (float) (diff.f_82480_ / flight);

        CraftedBlockBoltProjectile grenade = new CraftedBlockBoltProjectile(level, caster);
        grenade.configure(values, "mainBlockVisual", "minecraft:sea_lantern");
        // All damage in this spell comes from the later stages' applyDamage calls.
        grenade.setImpactStats(0f, 0f, null);
        grenade.setGravity(gravity);
        // The impact callback starts the pull at the impact point, with duration clamped to 1..100
        // ticks.
        grenade.setOnImpact(impact -> singularityTick(level, caster, values, impact,
                Math.min(MAX_PULL_DURATION_TICKS, Math.max(1, values.getInt("pullDurationTicks", 25))), 0));
        grenade.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        grenade.m_20334_(vx, vy, vz);
        level.m_7967_(grenade);

        // The fuse is measured against the projectile's own tick count: 14 + 60 = 74 ticks with
        // the defaults.
        watchGrenadeFuse(level, caster, values, grenade, flight + 60); // insurance if it never lands
    }

    private void watchGrenadeFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                                  CraftedBlockBoltProjectile grenade, int fuseTicks) {
        // Once the grenade is removed this watch stops, so the fuse path only runs while the
        // grenade still exists.
        if (!caster.m_6084_() || grenade.m_213877_()) return;
        if (grenade.f_19797_ >= fuseTicks) {
            // The position is read before the grenade is discarded, and the pull then starts
            // exactly as the impact callback would start it.
            Vec3 fuse = grenade.m_20182_();
            grenade.m_146870_();
            singularityTick(level, caster, values, fuse,
                    Math.min(MAX_PULL_DURATION_TICKS, Math.max(1, values.getInt("pullDurationTicks", 25))), 0);
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchGrenadeFuse(level, caster, values, grenade, fuseTicks), 1);
    }

    /**
     * Each call is one pull step at a fixed center, with tick counting up from 0; reaching
     * duration hands the center to riseUp. With the defaults (25 ticks, interval 5), damage lands
     * on ticks 0, 5, 10, 15 and 20, five hits of 1.5.
     */
    private void singularityTick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, int duration, int tick) {
        // If the caster dies mid-pull, the chain ends here and no rise, slam or lightning follows.
        if (!caster.m_6084_()) return;
        if (tick >= duration) {
            riseUp(level, caster, values, center); // pull finished -> the fist rises & slams
            return;
        }
        ParticleOptions pullParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("singularityParticle", "minecraft:portal"));
        if (pullParticle != null) {
            SpellParticles.send(level, pullParticle, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 6, 0.3, 0.3, 0.3, 0.02);
        }
        float pullRadius = values.getFloat("pullRadius", 8f);
        float pullStrength = values.getFloat("pullStrength", 0.15f);
        int damageInterval = Math.max(1, values.getInt("pullTickInterval", 5));
        String damageType = values.getString("school", "irons_spellbooks:lightning");
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, center, pullRadius, caster)) {
            Vec3 toCenter = center.m_82546_(hit.m_20182_());
            // The squared-length guard skips entities sitting on the center, where normalizing
            // would fail.
            if (toCenter.m_82556_() > 1.0E-4) {
                Vec3 pull = toCenter.m_82541_().m_82490_(pullStrength);
                // Pull velocity is added on top of existing velocity every tick, so it builds up
                // over the pull unless something else resets it.
                hit.m_20256_(hit.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_, pull.f_82481_));
                hit.f_19864_ = true;
            }
            // Damage lands on tick 0 and then every `damageInterval` ticks; the interval is kept
            // at least 1 so the modulo never divides by zero. The hurt cooldown is cleared before
            // each hit, so pull ticks closer together than the cooldown still land.
            if (tick % damageInterval == 0) {
                hit.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, hit, values.getFloat("pullTickDamage", 1.5f), damageType, values);
            }
        }
        DelayedTaskScheduler.schedule(() -> singularityTick(level, caster, values, center, duration, tick + 1), 1);
    }

    /** The fist launches straight up from the blast point, then falls back down and slams on it. */
    private void riseUp(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 blastPoint) {
        // A dead caster ends the chain here as well.
        if (!caster.m_6084_()) return;
        float dropHeight = Math.max(0.5f, values.getFloat("fistDropHeight", 14f));
        // The descent time is clamped to 1..40 ticks; dropHeight is floored at 0.5.
        int descentTicks = Math.min(MAX_DESCENT_TICKS, Math.max(1, values.getInt("fistDescentTicks", 8)));
        // Launch straight up at v = g * descentTicks; it rises dropHeight then falls back down in descentTicks.
        float gravity = Math.max(0.01f, 2f * dropHeight / (descentTicks * descentTicks));
        float launchVy = gravity * descentTicks;

        CraftedBlockBoltProjectile fist = new CraftedBlockBoltProjectile(level, caster);
        fist.configure(values, "mainBlockVisual", "minecraft:sea_lantern");
        fist.setImpactStats(0f, 0f, null);
        fist.setGravity(gravity);
        // The callback ignores where the block actually hit and always slams at blastPoint.
        fist.setOnImpact(impact -> fistSlam(level, caster, values, blastPoint));
        // The block spawns 0.1 above the blast point.
        fist.m_6034_(blastPoint.f_82479_, blastPoint.f_82480_ + 0.1, blastPoint.f_82481_);
        fist.m_20334_(0, launchVy, 0);
        level.m_7967_(fist);
        // The timeout budget is 2T + 20 ticks, covering the rise and the fall with 20 to spare: 36
        // with the defaults. The particle may resolve to null, which the loop tolerates.
        fistTelegraphTick(level, caster, values, fist, blastPoint,
                SpellMakerUtil.resolveParticle(values.getResourceLocation("telegraphParticle", "minecraft:end_rod")),
                0, descentTicks * 2 + 20);
    }

    /** Marks the falling fist each tick so the descent is visible. */
    private void fistTelegraphTick(ServerLevel level, LivingEntity caster, ParamValues values,
                                   CraftedBlockBoltProjectile fist, Vec3 blastPoint, ParticleOptions telegraph,
                                   int tick, int maxTicks) {
        // Once the fist is removed the loop stops quietly, so the timeout slam only runs if the
        // fist still exists after maxTicks.
        if (!caster.m_6084_() || fist.m_213877_()) return;
        Vec3 pos = fist.m_20182_();
        if (telegraph != null) {
            SpellParticles.send(level, telegraph, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.15, 0.1, 0.15, 0.01);
        }
        if (tick >= maxTicks) {
            // The fist is discarded before the forced slam so the block does not stay in the
            // world.
            fist.m_146870_();
            fistSlam(level, caster, values, blastPoint); // safety net — slam even if it never lands
            return;
        }
        DelayedTaskScheduler.schedule(() -> fistTelegraphTick(level, caster, values, fist, blastPoint, telegraph, tick + 1, maxTicks), 1);
    }

    private void fistSlam(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 impact) {
        ParticleOptions slamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("slamParticle", "minecraft:explosion_emitter"));
        if (slamParticle != null) {
            SpellParticles.send(level, slamParticle, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0, 0, 0, 0);
        }
        // A fixed second particle type is sent alongside the configurable one.
        SpellParticles.send(level, ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0, 0, 0, 0);
        String damageType = values.getString("school", "irons_spellbooks:lightning");

        float directRadius = values.getFloat("slamDirectRadius", 2.5f);
        float directDamage = values.getFloat("slamDirectDamage", 22f);
        // Direct hits are recorded so the shockwave pass below does not damage them a second time.
        Set<LivingEntity> directHits = new HashSet<>();
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, impact, directRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, directDamage, damageType, values);
            directHits.add(hit);
        }

        float shockwaveRadius = values.getFloat("shockwaveRadius", 7f);
        float shockwaveDamage = values.getFloat("shockwaveDamage", 8f);
        float knockback = values.getFloat("knockbackStrength", 1.4f);
        // The shockwave gathers again with its own radius, which includes direct-hit enemies. They
        // skip shockwave damage but are still knocked back. With the defaults, enemies within 2.5
        // take 22, and those between 2.5 and 7 take 8.
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, impact, shockwaveRadius, caster)) {
            if (!directHits.contains(hit)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, shockwaveDamage, damageType, values);
            }
            Vec3 push = hit.m_20182_().m_82546_(impact);
            // The guard skips entities exactly on the impact point, where no outward direction
            // exists.
            if (push.m_82556_() > 1.0E-4) {
                Vec3 shove = push.m_82541_().m_82490_(knockback);
                // The upward 0.3 is fixed and does not scale with knockbackStrength.
                hit.m_20256_(hit.m_20184_().m_82520_(shove.f_82479_, 0.3, shove.f_82481_)); // launch up + out
                hit.f_19864_ = true;
            }
        }

        lightningChain(level, caster, values, impact);
    }

    /**
     * Hops from the impact point to the nearest unchained enemy within range, up to chainCount
     * times (1..12), and stops early when no candidate remains. Damage is multiplied by falloff
     * after each hop. With the defaults that gives 9, 6.75, about 5.06 and about 3.80.
     */
    private void lightningChain(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 impact) {
        int chainCount = Math.min(MAX_CHAIN_COUNT, Math.max(1, values.getInt("lightningChainCount", 4)));
        float jumpRange = values.getFloat("lightningChainRange", 10f);
        float falloff = values.getFloat("lightningFalloff", 0.75f);
        String damageType = values.getString("school", "irons_spellbooks:lightning");
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("lightningParticle", "minecraft:electric_spark"));

        Set<LivingEntity> alreadyChained = new HashSet<>();
        Vec3 from = impact;
        LivingEntity next = findNearestExcluding(level, from, jumpRange, caster, alreadyChained);
        float damage = values.getFloat("lightningDamage", 9f);
        for (int jump = 0; jump < chainCount && next != null; jump++) {
            // The target is added before the next search so it cannot be picked again, which also
            // keeps the chain from bouncing between two enemies.
            alreadyChained.add(next);
            // Later hops are measured from the current target's bounding-box center rather than
            // the impact point.
            Vec3 to = next.m_20191_().m_82399_();
            SpellMakerUtil.applyDamage(level, caster, caster, next, damage, damageType, values);
            if (boltParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, boltParticle, from, to, 8);
            }
            from = to;
            damage *= falloff;
            next = findNearestExcluding(level, from, jumpRange, caster, alreadyChained);
        }
    }

    /**
     * Scans every candidate and returns the closest one not yet chained, or null when none
     * qualifies. Squared distances keep the same order without a square root. The strict
     * comparison keeps the earlier candidate on a tie.
     */
    private LivingEntity findNearestExcluding(ServerLevel level, Vec3 from, float jumpRange, LivingEntity caster, Set<LivingEntity> already) {
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, from, jumpRange, caster)) {
            if (already.contains(hit)) continue;
            double distSqr = hit.m_20182_().m_82557_(from);
            if (distSqr < best) {
                best = distSqr;
                nearest = hit;
            }
        }
        return nearest;
    }
}
