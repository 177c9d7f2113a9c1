/*
 * Throws a ball that arcs under gravity and can bounce, and every path it can take ends in an area
 * explosion. A watcher runs every tick and does two jobs: it triggers a fuse explosion after
 * maxFlightTicks, and when any living entity comes within homingActivateRadius it stops the
 * bounces and steers the ball at that entity. If the ball reports an impact first, a new
 * gravity-free dash projectile starts from the impact point and homes on the nearest living entity
 * within homingSearchRadius, or the ball explodes there when none is found. The callbacks and the
 * scheduled calls share two one-element boolean arrays. The ended flag makes later callbacks and
 * watcher runs stand down, and the homingStarted flag stops the watcher.
 */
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class FastballHomerSpellTemplate implements SpellMakerTemplate {

    // Hard caps on the user-configurable values.
    private static final int MAX_BOUNCES_CAP = 6;
    /**
     * The flight-fuse cap: maxFlightTicks is clamped to 1–200 in cast.
     */
    private static final int MAX_FLIGHT_TICKS = 200;
    /**
     * The homing cap: homingMaxTicks is clamped to 1–100 in both homing paths.
     */
    private static final int MAX_HOMING_TICKS = 100;

    @Override
    public String id() {
        return "fastball_homer";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Fastball Homer";
    }

    @Override
    public List<ParamDef> params() {
        // The labels build the cap constants into their text, so the displayed limits change
        // whenever the constants change.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("ballBlockVisual", "minecraft:redstone_block", "Ball Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:smoke", "Flight Trail Particle"),
                ParamDef.particleParam("homingParticle", "minecraft:end_rod", "Homing Lock Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                ParamDef.floatParam("launchSpeed", 1.4F, "Launch Speed"),
                ParamDef.floatParam("launchAngleDegrees", 25.0F, "Launch Arc Angle"),
                ParamDef.floatParam("gravity", 0.05F, "Downward Acceleration Per Tick"),

                ParamDef.intParam("maxBounces", 2, "Max Bounces Before Switching to Homing (capped at " + MAX_BOUNCES_CAP + ")"),
                ParamDef.floatParam("bounceRestitution", 0.65F, "Velocity Retained Per Bounce"),

                ParamDef.floatParam("homingActivateRadius", 6.0F, "Radius That Triggers an Early Homing Switch"),
                ParamDef.intParam("maxFlightTicks", 120, "Safety Fuse (capped at " + MAX_FLIGHT_TICKS + ")"),

                ParamDef.floatParam("homingSpeed", 1.2F, "Homing Approach Speed"),
                ParamDef.intParam("homingMaxTicks", 50, "Max Ticks to Chase Once Homing (capped at " + MAX_HOMING_TICKS + ")"),
                ParamDef.floatParam("homingSearchRadius", 16.0F, "Radius to Find a Homing Target"),

                ParamDef.floatParam("explosionRadius", 3.5F, "Explosion Radius"),
                ParamDef.floatParam("explosionDamage", 16.0F, "Explosion Damage"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 eye = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        // The launch speed is floored at 0.05, so a speed of zero or a negative speed still throws
        // the ball forward.
        float speed = Math.max(0.05F, values.getFloat("launchSpeed", 1.4F));
        float angleDeg = values.getFloat("launchAngleDegrees", 25.0F);

        // The look vector is flattened so that the launch angle is measured from the horizontal,
        // whatever the caster's pitch. When the flattened vector is near zero, as when looking
        // straight up or down, +Z is used as forward.
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        Vec3 forward = horizontal.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : horizontal.m_82541_();
        double radians = Math.toRadians(angleDeg);
        // The forward direction is tilted up by the angle; at 25° the direction is about 0.906
        // forward and 0.423 up, and it is then normalized before speed is applied.
        Vec3 initialVelocity = forward.m_82490_(Math.cos(radians))
                .m_82549_(new Vec3(0, 1, 0).m_82490_(Math.sin(radians)))
                .m_82541_();

        // The fuse is clamped between 1 and the cap, so 0 becomes 1 and 500 becomes 200; the
        // bounce count below is clamped to 0–6 in the same way.
        int maxFlightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("maxFlightTicks", 120)));
        int maxBounces = Math.min(MAX_BOUNCES_CAP, Math.max(0, values.getInt("maxBounces", 2)));
        float bounceRestitution = values.getFloat("bounceRestitution", 0.65F);
        // Gravity is floored at zero, so a negative value cannot make the ball accelerate upward.
        float gravity = Math.max(0.0F, values.getFloat("gravity", 0.05F));

        boolean[] ended = {false};          // latch: guarantees a single detonation or homing dash handoff
        boolean[] homingStarted = {false};  // set once the proximity check switches the ball to homing

        CraftedBlockBoltProjectile ball = new CraftedBlockBoltProjectile(level, caster);
        ball.configure(values, "ballBlockVisual", "minecraft:redstone_block");
        ball.setImpactStats(0.0F, 0.0F, null); // no direct impact damage; damage only via the explosion
        ball.setGravity(gravity);
        ball.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:smoke")));
        ball.setBounce(maxBounces, bounceRestitution);

        // A direct hit sets the ended flag before it explodes, so any later impact callback or
        // watcher run sees the flag and does nothing.
        ball.setOnDirectHit((hitLevel, entity) -> {
            ended[0] = true;
            explode(hitLevel, caster, values, ball.m_20182_());
        });
        // The flag check comes first, so a second impact report, or one that comes after a hit or
        // the fuse, is ignored. The homing tick count is clamped to 1–100 here as well.
        ball.setOnImpact(impactPos -> {
            if (ended[0]) return;
            ended[0] = true;
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, impactPos, values.getFloat("homingSearchRadius", 16.0F), caster);
            if (target != null) {
                spawnHomingDash(level, caster, values, impactPos, target, Math.min(MAX_HOMING_TICKS, Math.max(1, values.getInt("homingMaxTicks", 50))));
            } else {
                explode(level, caster, values, impactPos);
            }
        });

        // The callbacks are installed before the ball is placed, launched with zero spread and
        // added to the level, so they are in place before its first impact or hit.
        ball.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        ball.m_6686_(initialVelocity.f_82479_, initialVelocity.f_82480_, initialVelocity.f_82481_, speed, 0.0F);
        level.m_7967_(ball);

        // The watcher's first run happens right away in this call, with elapsed at 0.
        watchProximityAndFuse(level, caster, values, ball, homingStarted, ended, maxFlightTicks, 0);
    }

    private void watchProximityAndFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                                       CraftedBlockBoltProjectile ball, boolean[] homingStarted,
                                       boolean[] ended, int maxFlightTicks, int elapsed) {
        // Any of these conditions ends the watcher chain without an explosion; the path that set a
        // flag has already handled the ending.
        if (!caster.m_6084_() || ball.m_213877_() || homingStarted[0] || ended[0]) return;

        // After maxFlightTicks watcher runs with no other ending, the ball is discarded and the
        // explosion happens at its last position.
        if (elapsed >= maxFlightTicks) {
            ended[0] = true;
            Vec3 fusePos = ball.m_20182_();
            ball.m_146870_();
            explode(level, caster, values, fusePos); // fail-safe fuse ensures the ball never flies forever
            return;
        }

        float activateRadius = values.getFloat("homingActivateRadius", 6.0F);
        LivingEntity nearEnemy = SpellMakerUtil.findNearestLiving(level, ball.m_20182_(), activateRadius, caster);
        if (nearEnemy != null) {
            // homingStarted stops the watcher, but ended stays false; from here on the replaced
            // callbacks and homingFlight decide when the ball explodes.
            homingStarted[0] = true;
            // No more bouncing once the homing decision is made.
            ball.setBounce(0, 0.0F);
            // The replaced callbacks explode right away, so a ball that is already homing never
            // spawns a second dash projectile.
            ball.setOnDirectHit((hitLevel, entity) -> explode(hitLevel, caster, values, ball.m_20182_()));
            ball.setOnImpact(impactPos -> explode(level, caster, values, impactPos));
            int homingMax = Math.min(MAX_HOMING_TICKS, Math.max(1, values.getInt("homingMaxTicks", 50)));
            homingFlight(level, caster, values, ball, nearEnemy, 0, homingMax);
            return;
        }

        // The watcher runs again one tick later with elapsed + 1, so it counts the fuse in
        // scheduled ticks.
        DelayedTaskScheduler.schedule(() -> watchProximityAndFuse(level, caster, values, ball, homingStarted, ended, maxFlightTicks, elapsed + 1), 1);
    }

    /**
     * Spawns a new projectile at the impact point with no launch velocity; it starts moving only
     * when homingFlight sets its velocity, which first happens later in this same call.
     */
    private void spawnHomingDash(ServerLevel level, LivingEntity caster, ParamValues values,
                                 Vec3 startPos, LivingEntity target, int maxTicks) {
        CraftedBlockBoltProjectile dash = new CraftedBlockBoltProjectile(level, caster);
        dash.configure(values, "ballBlockVisual", "minecraft:redstone_block");
        dash.setImpactStats(0.0F, 0.0F, null);
        dash.m_20242_(true); // no gravity while charging home
        dash.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("homingParticle", "minecraft:end_rod")));
        dash.setOnDirectHit((hitLevel, entity) -> explode(hitLevel, caster, values, dash.m_20182_()));
        dash.setOnImpact(impactPos -> explode(level, caster, values, impactPos));
        dash.m_6034_(startPos.f_82479_, startPos.f_82480_, startPos.f_82481_);
        level.m_7967_(dash);

        homingFlight(level, caster, values, dash, target, 0, maxTicks);
    }

    /**
     * Each run sets the ball's velocity straight at the target's mid-height, at homingSpeed. The
     * chain explodes the ball when the target check fails or when maxTicks runs have passed. It
     * stops without exploding when the caster check fails or the ball is already removed.
     */
    private void homingFlight(ServerLevel level, LivingEntity caster, ParamValues values,
                              CraftedBlockBoltProjectile ball, LivingEntity target, int tick, int maxTicks) {
        if (!caster.m_6084_() || ball.m_213877_()) return;

        if (!target.m_6084_() || tick >= maxTicks) {
            Vec3 endPos = ball.m_20182_();
            ball.m_146870_();
            explode(level, caster, values, endPos);
            return;
        }

        float homingSpeed = Math.max(0.05F, values.getFloat("homingSpeed", 1.2F));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("homingParticle", "minecraft:end_rod"));
        Vec3 pos = ball.m_20182_();
        // The aim point is the target's position raised by half of its m_20206_() value.
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 toTarget = targetCenter.m_82546_(pos);
        // Steering is skipped when the ball is within about 0.01 of the aim point, which avoids
        // normalizing a near-zero vector; the previous velocity is then kept.
        if (toTarget.m_82556_() > 1.0E-4) {
            // The velocity is replaced outright every tick, so the ball turns instantly rather
            // than gradually.
            ball.m_20256_(toTarget.m_82541_().m_82490_(homingSpeed));
        }
        if (particle != null) {
            SpellParticles.send(level, particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        }
        DelayedTaskScheduler.schedule(() -> homingFlight(level, caster, values, ball, target, tick + 1, maxTicks), 1);
    }

    /**
     * Sends the optional configured explosion particle plus one fixed particle, then applies the
     * same flat damage to every entity that gatherInRadius returns, with no falloff by distance.
     * It does not remove the projectile itself; callers that need that discard the ball first.
     */
    private void explode(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 pos) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion"));
        if (explosionParticle != null) {
            SpellParticles.send(level, explosionParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        SpellParticles.send(level, ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        float radius = values.getFloat("explosionRadius", 3.5F);
        float damage = values.getFloat("explosionDamage", 16.0F);
        String school = values.getString("school", "irons_spellbooks:fire");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
