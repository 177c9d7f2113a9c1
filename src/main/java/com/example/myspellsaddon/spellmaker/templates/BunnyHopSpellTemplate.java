package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Borderlands-style launcher: fires a block-bolt that arcs and bounces like a
 * thrown grenade. Each landing drops a short-fuse child grenade (which explodes
 * on its own) and turns the bolt by a random left/right angle. If the safety fuse
 * (max flight ticks) passes before all hops are done, the main blast triggers
 * early. On the FINAL blast of the arc (whether the hop count ran out or the fuse
 * fired early), there's also a chance to drop one more powerful grenade and/or
 * spawn a swarm of baby bunny bombs that hop in all directions.
 */
public class BunnyHopSpellTemplate implements SpellMakerTemplate {

    // Hard caps applied to the configured values.
    private static final int MAX_HOPS = 10;
    /**
     * Caps the fuse at 300 ticks, so no bolt can stay in the air long enough to keep pending tasks
     * queued indefinitely.
     */
    private static final int MAX_FLIGHT_TICKS = 300;
    /**
     * Caps bunny bounces at 8, so a swarm of up to maxBunnyCount bolts each makes a bounded number
     * of landings.
     */
    private static final int MAX_BUNNY_BOUNCES = 8;

    @Override
    public String id() { return "bunny_hop"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }

    @Override
    public String displayName() { return "Bunny Hop"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:tnt", "Main Body Block Visual"),
                ParamDef.itemParam("bunnyBlockVisual", "minecraft:slime_block", "Bunny Bomblet Block Visual"),

                ParamDef.particleParam("rocketParticle", "minecraft:smoke", "Main Body Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Main Explosion Particle"),
                ParamDef.particleParam("bunnyParticle", "minecraft:happy_villager", "Bunny Bomblet Particle"),
                ParamDef.particleParam("hopLandParticle", "minecraft:poof", "Hop-Landing Particle"),

                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                ParamDef.floatParam("hopLaunchSpeed", 1.3f, "Initial Launch Speed"),
                ParamDef.floatParam("hopLaunchAngleDegrees", 30f, "Initial Launch Arc Angle"),
                ParamDef.floatParam("hopGravity", 0.06f, "Downward Acceleration Per Tick"),
                ParamDef.intParam("totalHops", 5, "Number of Hops Before the Main Explosion (capped at " + MAX_HOPS + ")"),
                ParamDef.floatParam("hopTurnDegrees", 40f, "Max Random Left/Right Turn Applied on Each Landing"),
                ParamDef.floatParam("hopBounceRestitution", 0.7f, "Velocity Retained Per Hop (energy loss)"),
                ParamDef.intParam("maxFlightTicks", 200, "Safety Fuse if It Never Finishes All Hops (capped at " + MAX_FLIGHT_TICKS + ")"),

                ParamDef.floatParam("mainExplosionRadius", 3.5f, "Main Explosion Radius"),
                ParamDef.floatParam("mainExplosionDamage", 16f, "Main Explosion Damage"),

                ParamDef.intParam("childGrenadeFuseTicks", 15, "Child Grenade Fuse (dropped at every landing)"),
                ParamDef.floatParam("childGrenadeExplosionRadius", 1.8f, "Child Grenade Explosion Radius"),
                ParamDef.floatParam("childGrenadeExplosionDamage", 5f, "Child Grenade Explosion Damage"),

                ParamDef.floatParam("grenadeDropChance", 0.44f, "Chance of One More Bonus Grenade on the Final Blast (0.0-1.0)"),
                ParamDef.intParam("grenadeFuseTicks", 25, "Bonus Grenade Fuse Before It Detonates"),
                ParamDef.floatParam("grenadeExplosionRadius", 2.5f, "Bonus Grenade Explosion Radius"),
                ParamDef.floatParam("grenadeExplosionDamage", 10f, "Bonus Grenade Explosion Damage"),

                ParamDef.floatParam("bunnySwarmChance", 0.66f, "Chance to Spew a Bunny Swarm on the Final Blast (0.0-1.0)"),
                ParamDef.intParam("minBunnyCount", 3, "Min Bunnies If the Swarm Roll Succeeds"),
                ParamDef.intParam("maxBunnyCount", 5, "Max Bunnies If the Swarm Roll Succeeds"),
                ParamDef.floatParam("bunnyHopSpeed", 0.5f, "Bunny Initial Hop Speed"),
                ParamDef.floatParam("bunnyGravity", 0.06f, "Bunny Downward Acceleration Per Tick"),
                ParamDef.intParam("bunnyMaxBounces", 2, "Max Bounces Per Bunny Before Forced Detonation (capped at " + MAX_BUNNY_BOUNCES + ")"),
                ParamDef.floatParam("bunnyBounceRestitution", 0.55f, "Velocity Retained Per Bunny Bounce"),
                ParamDef.intParam("bunnyFuseTicks", 35, "Bunny Fuse Before Forced Detonation Mid-Hop"),
                ParamDef.floatParam("bunnyExplosionRadius", 1.8f, "Per-Bunny Explosion Radius"),
                ParamDef.floatParam("bunnyExplosionDamage", 6f, "Per-Bunny Explosion Damage"),
                ParamDef.floatParam("secondaryExplosionChance", 0.55f, "Per-Bunny Chance of a Bonus Secondary Burst (0.0-1.0)"),
                ParamDef.floatParam("secondaryExplosionRadius", 1.2f, "Bonus Secondary Burst Radius"),
                ParamDef.floatParam("secondaryExplosionDamage", 5f, "Bonus Secondary Burst Damage"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Shared spell-level params are appended after the template's own list, so they always
        // come last in the editor.
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound-spell override replaces this whole cast, so nothing below runs when it returns
        // true.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();

        // Build the initial launch direction: the player's horizontal look with a
        // built-in upward tilt, so it arcs over anything close like a grenade.
        float launchSpeed = Math.max(0.05f, values.getFloat("hopLaunchSpeed", 1.3f));
        float launchAngle = values.getFloat("hopLaunchAngleDegrees", 30f);
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A straight up or down look has no horizontal part, and normalizing it would divide by
        // near zero, so +Z is used as the fallback heading.
        if (horiz.m_82556_() < 1.0E-4) horiz = new Vec3(0, 0, 1);
        horiz = horiz.m_82541_();
        double rad = Math.toRadians(launchAngle);
        // Tilts the horizontal heading up by launchAngle; at 30 degrees the direction is about
        // 0.87 horizontal and 0.5 vertical. It is already unit length, and the last normalize only
        // guards against rounding.
        Vec3 launch = horiz.m_82490_(Math.cos(rad)).m_82549_(new Vec3(0, 1, 0).m_82490_(Math.sin(rad))).m_82541_();

        // Clamped to 1..10, so even a zero or negative config still makes one landing.
        int totalHops = Math.min(MAX_HOPS, Math.max(1, values.getInt("totalHops", 5)));
        RandomSource random = level.f_46441_;

        CraftedBlockBoltProjectile main = new CraftedBlockBoltProjectile(level, caster);
        main.configure(values, "mainBlockVisual", "minecraft:tnt");
        main.setImpactStats(
                values.getFloat("mainExplosionDamage", 16f),
                values.getFloat("mainExplosionRadius", 3.5f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion")));
        // Negative gravity is clamped to 0, so a bad value makes the bolt fly level rather than
        // float upward.
        main.setGravity(Math.max(0.0f, values.getFloat("hopGravity", 0.06f)));
        main.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("rocketParticle", "minecraft:smoke")));

        // Each landing (intermediate hops): drop a short-fuse child grenade, play a
        // hop VFX burst, then steer a random L/R into a fresh launch direction.
        // Bounces-1 so exactly totalHops landings count.
        main.setBounce(Math.max(0, totalHops - 1), values.getFloat("hopBounceRestitution", 0.7f));
        main.setOnBounce(hit -> {
            // If the caster has died, the landing spawns no grenade and makes no turn, but the
            // bolt still bounces.
            if (!caster.m_6084_()) return;
            spawnChildGrenade(level, caster, values, hit);

            ParticleOptions landParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("hopLandParticle", "minecraft:poof"));
            if (landParticle != null) {
                SpellParticles.send(level, landParticle, hit.f_82479_, hit.f_82480_, hit.f_82481_, 10, 0.3, 0.1, 0.3, 0.02);
            }

            float turn = values.getFloat("hopTurnDegrees", 40f);
            // The turn is applied to the post-bounce velocity, so restitution loss is kept and
            // only the heading yaws.
            main.m_20256_(randomYawTurn(main.m_20184_(), turn, random));
        });

        // Final blast (hop count exhausted on this landing): roll for bonus grenade drop and/or bunny swarm.
        main.setOnImpact(hit -> rollFinalBonuses(level, caster, values, hit, random));

        main.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        main.m_6686_(launch.f_82479_, launch.f_82480_, launch.f_82481_, launchSpeed, 0.0f);
        level.m_7967_(main);

        // Safety fuse: if it never finishes all hops in time, detonate where it is.
        int flightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("maxFlightTicks", 200)));
        DelayedTaskScheduler.schedule(() -> {
            // If the bolt already landed its last hop and was removed, the fuse does nothing, so
            // the main blast and bonus rolls never run twice.
            if (main.m_213877_()) return;
            Vec3 pos = main.m_20182_();
            // The bolt is removed before detonating so its own impact handler cannot fire a second
            // blast at the same spot.
            main.m_146870_();
            detonate(level, caster, values, pos,
                    values.getFloat("mainExplosionRadius", 3.5f),
                    values.getFloat("mainExplosionDamage", 16f),
                    "explosionParticle", "minecraft:explosion");
            // Timeout-early counts as a "final blast" too -> same bonus rolls as a
            // hop-final blast.
            rollFinalBonuses(level, caster, values, pos, random);
        }, flightTicks);
    }

    /** Spin the direction horizontally by a random +/- angle. */
    private Vec3 randomYawTurn(Vec3 dir, float maxDegrees, RandomSource random) {
        // The angle is uniform in [-maxDegrees, +maxDegrees); a value of 0 keeps the heading
        // unchanged.
        double rot = Math.toRadians((random.m_188500_() * 2.0 - 1.0) * maxDegrees);
        double cos = Math.cos(rot);
        double sin = Math.sin(rot);
        // Rotates only X and Z, so the vertical speed from the bounce is left as it was.
        return new Vec3(dir.f_82479_ * cos - dir.f_82481_ * sin, dir.f_82480_, dir.f_82479_ * sin + dir.f_82481_ * cos);
    }

    /** Child grenade: short fuse, small blast, small direct damage. */
    private void spawnChildGrenade(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 hit) {
        // Fuse is at least 1 tick, so a zero config still delays the blast past the landing tick.
        int fuse = Math.max(1, values.getInt("childGrenadeFuseTicks", 15));
        DelayedTaskScheduler.schedule(() -> {
            // A dead caster cancels pending grenade blasts, but the main bolt's fuse still
            // detonates.
            if (!caster.m_6084_()) return;
            detonate(level, caster, values, hit,
                    values.getFloat("childGrenadeExplosionRadius", 1.8f),
                    values.getFloat("childGrenadeExplosionDamage", 5f),
                    "explosionParticle", "minecraft:explosion");
        }, fuse);
    }

    /**
     * Rolls (independently) a bonus grenade drop and a bunny swarm for the final
     * blast of the arc. Both are chance-gated per the config.
     */
    private void rollFinalBonuses(ServerLevel level, LivingEntity caster, ParamValues values,
                                  Vec3 hit, RandomSource random) {
        float grenadeChance = values.getFloat("grenadeDropChance", 0.44f);
        // The two rolls are independent; with the defaults, both happen about 29% of the time
        // (0.44 × 0.66).
        if (random.m_188501_() < grenadeChance) {
            dropBonusGrenade(level, caster, values, hit);
        }

        float swarmChance = values.getFloat("bunnySwarmChance", 0.66f);
        if (random.m_188501_() < swarmChance) {
            spawnBunnySwarm(level, caster, values, hit, random);
        }
    }

    /** One more, more powerful, slower-fused grenade for the final landing. */
    private void dropBonusGrenade(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 hit) {
        int fuse = Math.max(1, values.getInt("grenadeFuseTicks", 25));
        DelayedTaskScheduler.schedule(() -> {
            if (!caster.m_6084_()) return;
            detonate(level, caster, values, hit,
                    values.getFloat("grenadeExplosionRadius", 2.5f),
                    values.getFloat("grenadeExplosionDamage", 10f),
                    "explosionParticle", "minecraft:explosion");
        }, fuse);
    }

    /**
     * Spews a burst of baby bunny bombs from the final landing spot, all hopping
     * outward in randomized directions with their own fuses and bounce counts.
     */
    private void spawnBunnySwarm(ServerLevel level, LivingEntity caster, ParamValues values,
                                 Vec3 hit, RandomSource random) {
        int minCount = Math.max(0, values.getInt("minBunnyCount", 3));
        // max is raised to min when it is lower, so the range never goes empty and nextInt gets a
        // positive bound. For example, min 3 and max 5 gives 3 to 5 bunnies.
        int maxCount = Math.max(minCount, values.getInt("maxBunnyCount", 5));
        int bunnyCount = minCount + random.m_188503_(maxCount - minCount + 1);

        float hopSpeed = values.getFloat("bunnyHopSpeed", 0.5f);
        ParticleOptions bunnyParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("bunnyParticle", "minecraft:happy_villager"));

        for (int i = 0; i < bunnyCount; i++) {
            // Random horizontal direction with a slight upward fling so they actually hop.
            double horizAngle = random.m_188500_() * Math.PI * 2.0;
            double upwardPush = 0.7;
            // The horizontal speed varies from 60% to 120% of hopSpeed, so bunnies land at
            // different distances.
            double horizSpeed = hopSpeed * (0.6 + random.m_188500_() * 0.6);
            Vec3 hopDir = new Vec3(
                    Math.cos(horizAngle),
                    upwardPush,
                    Math.sin(horizAngle)
            ).m_82541_();
            // The launch speed is the length of the unnormalized hop vector. With hopSpeed 0.5 and
            // a factor of 1.0, the speed is sqrt(0.25+0.1225), about 0.61.
            float totalSpeed = (float) new Vec3(Math.cos(horizAngle) * horizSpeed, hopSpeed * upwardPush, Math.sin(horizAngle) * horizSpeed).m_82553_();

            // A small burst at the spawn point so the player sees them appear.
            if (bunnyParticle != null) {
                SpellParticles.send(level, bunnyParticle, hit.f_82479_, hit.f_82480_ + 0.3, hit.f_82481_, 4, 0.1, 0.1, 0.1, 0.01);
            }

            CraftedBlockBoltProjectile bunny = new CraftedBlockBoltProjectile(level, caster);
            bunny.configure(values, "bunnyBlockVisual", "minecraft:slime_block");
            bunny.setImpactStats(
                    values.getFloat("bunnyExplosionDamage", 6f),
                    values.getFloat("bunnyExplosionRadius", 1.8f),
                    bunnyParticle);
            bunny.setGravity(Math.max(0.0f, values.getFloat("bunnyGravity", 0.06f)));
            bunny.setTrailParticle(bunnyParticle);
            bunny.setBounce(
                    Math.min(MAX_BUNNY_BOUNCES, Math.max(0, values.getInt("bunnyMaxBounces", 2))),
                    values.getFloat("bunnyBounceRestitution", 0.55f));

            // A bunny's final impact can spawn a small secondary burst, per config.
            bunny.setOnImpact(pos -> rollBunnySecondary(level, caster, values, pos, random));

            // Spawned 0.3 above the hit point so the bunny doesn't start inside the ground it
            // landed on.
            bunny.m_6034_(hit.f_82479_, hit.f_82480_ + 0.3, hit.f_82481_);
            bunny.m_6686_(hopDir.f_82479_, hopDir.f_82480_, hopDir.f_82481_, totalSpeed, 0.0f);
            level.m_7967_(bunny);

            // Per-bunny forced fuse: detonate mid-hop if it hasn't landed in time.
            int fuse = Math.max(1, values.getInt("bunnyFuseTicks", 35));
            DelayedTaskScheduler.schedule(() -> {
                // Bunnies that already exploded on impact are skipped, so there is no double
                // blast.
                if (bunny.m_213877_()) return;
                Vec3 pos = bunny.m_20182_();
                bunny.m_146870_();
                detonate(level, caster, values, pos,
                        values.getFloat("bunnyExplosionRadius", 1.8f),
                        values.getFloat("bunnyExplosionDamage", 6f),
                        "bunnyParticle", "minecraft:happy_villager");
                // A timeout detonation gets the same secondary roll as an impact, so each bunny
                // rolls once at most.
                rollBunnySecondary(level, caster, values, pos, random);
            }, fuse);
        }
    }

    /** A bunny's final blast can add a small bonus secondary burst, chance-gated. */
    private void rollBunnySecondary(ServerLevel level, LivingEntity caster, ParamValues values,
                                    Vec3 pos, RandomSource random) {
        float chance = values.getFloat("secondaryExplosionChance", 0.55f);
        if (random.m_188501_() < chance) {
            detonate(level, caster, values, pos,
                    values.getFloat("secondaryExplosionRadius", 1.2f),
                    values.getFloat("secondaryExplosionDamage", 5f),
                    "explosionParticle", "minecraft:explosion");
        }
    }

    /** Shared detonation: a small burst, a matching flash, and radius damage. */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 center, float radius, float damage,
                          String particleKey, String particleDefault) {
        ParticleOptions burst = SpellMakerUtil.resolveParticle(values.getResourceLocation(particleKey, particleDefault));
        if (burst != null) {
            // The configured particle is optional; the flash below is always sent, even when it
            // does not resolve.
            SpellParticles.send(level, burst, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        }
        SpellParticles.send(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);

        String school = values.getString("school", "irons_spellbooks:fire");
        // The caster is passed to the gather call, and it is the damage source for every hit.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
