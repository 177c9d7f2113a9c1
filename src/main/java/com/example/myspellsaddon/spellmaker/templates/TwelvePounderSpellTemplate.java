/*
 * Launches a single cannonball projectile on an upward arc from the caster and guards it with a
 * tick-by-tick fuse. cast reads and clamps the parameters, configures the ball with its visual,
 * gravity, bounce and explosion settings, and attaches a bounce-particle callback and a direct-hit
 * damage callback. It then spawns the ball and starts watchFuse, which reschedules itself one step
 * at a time through DelayedTaskScheduler. If the fuse count is reached while both its checks still
 * pass, watchFuse captures the ball's position, acts on the ball and calls detonate, which sends
 * particles and applies area damage.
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

/**
 * "The 12 Pounder" — a cannonball spell as a SpellMaker template.
 *
 * A cannonball launches up and away from the caster, arcing under gravity.
 * It bounces up to a configurable number of times, keeping a configurable
 * share of its velocity each time (restitution), and is forcibly detonated
 * when its fuse runs out. A direct hit on an entity deals immediate damage.
 * On detonation it damages everything in the configurable explosion radius.
 *
 * The projectile is a {@link CraftedBlockBoltProjectile} rendered as a
 * configurable block (black concrete by default).
 */
public class TwelvePounderSpellTemplate implements SpellMakerTemplate {

    // Hard ceilings so a bad config can't create a runaway projectile.
    private static final int MAX_BOUNCES_CAP = 12;
    /**
     * Ceiling in ticks for the fuse; cast clamps fuseTicks into 1..400, so the watchFuse chain
     * reschedules itself at most 400 times.
     */
    private static final int MAX_FUSE_TICKS = 400;

    @Override public String id() { return "twelve_pounder"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The 12 Pounder"; }

    @Override
    public List<ParamDef> params() {
        // The template's own definitions come first, with the shared spell-only parameters
        // appended after them.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("ballBlockVisual", "minecraft:black_concrete",
                        "Cannonball Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:smoke",
                        "Cannonball Trail Particle"),
                ParamDef.particleParam("bounceParticle", "minecraft:poof",
                        "Bounce Impact Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion_emitter",
                        "Final Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("launchSpeed", 1.4F, "Initial Launch Speed"),
                ParamDef.floatParam("launchAngleDegrees", 35.0F,
                        "Launch Arc Angle Above Look Direction"),
                ParamDef.floatParam("gravity", 0.05F, "Downward Acceleration Per Tick"),
                ParamDef.intParam("maxBounces", 2, "Max Bounces Before Detonating (capped at 12)"),
                ParamDef.floatParam("bounceRestitution", 0.6F, "Velocity Retained Per Bounce (energy loss)"),
                ParamDef.intParam("fuseTicks", 100, "Max Fuse Before Forced Detonation (ticks, capped at 400)"),
                ParamDef.floatParam("directHitDamage", 12.0F, "Damage on Direct Entity Impact (also detonates)"),
                ParamDef.floatParam("explosionRadius", 4.5F, "Final Explosion AoE Radius"),
                ParamDef.floatParam("explosionDamage", 22.0F, "Final Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override takes the cast, nothing below runs: no ball is spawned and
        // no fuse is watched.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 eye = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();

        // The 0.05 floor turns a zero or negative configured speed into a slow but real launch.
        float launchSpeed = Math.max(0.05F, values.getFloat("launchSpeed", 1.4F));
        float angleDeg = values.getFloat("launchAngleDegrees", 35.0F);

        // Build an up-and-away arc: horizontal look direction, tilted up by the
        // configured angle.
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A caster looking almost straight up or down leaves no usable horizontal direction, so
        // the arc falls back to the fixed (0, 0, 1) heading.
        Vec3 horizontalDir = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // The horizontal part is weighted by cos(angle) and the vertical part by sin(angle); at
        // the default 35 degrees that is about 0.82 forward and 0.57 up.
        double pitch = Math.toRadians(angleDeg);
        Vec3 launchVel = horizontalDir.m_82490_(Math.cos(pitch))
                .m_82549_(new Vec3(0, 1, 0).m_82490_(Math.sin(pitch)))
                .m_82541_();

        // Clamped into 0..12, so -3 becomes 0 and 50 becomes 12.
        int maxBounces = Math.min(MAX_BOUNCES_CAP, Math.max(0, values.getInt("maxBounces", 2)));
        // Clamped into 1..400, so 0 becomes 1 and 1000 becomes 400.
        int fuseTicks = Math.min(MAX_FUSE_TICKS, Math.max(1, values.getInt("fuseTicks", 100)));

        // Captured for the bounce particle bursts.
        ParticleOptions bounceParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("bounceParticle", "minecraft:poof"));

        CraftedBlockBoltProjectile ball = new CraftedBlockBoltProjectile(level, caster);
        ball.configure(values, "ballBlockVisual", "minecraft:black_concrete");
        // The same explosion damage, radius and particle keys are read again in detonate, so a
        // fuse detonation uses the same numbers as the ball.
        ball.setImpactStats(values.getFloat("explosionDamage", 22.0F),
                values.getFloat("explosionRadius", 4.5F),
                SpellMakerUtil.resolveParticle(
                        values.getResourceLocation("explosionParticle", "minecraft:explosion_emitter")));
        // The 0 floor stops a negative setting from pulling the ball upward.
        ball.setGravity(Math.max(0.0F, values.getFloat("gravity", 0.05F)));
        ball.setTrailParticle(SpellMakerUtil.resolveParticle(
                values.getResourceLocation("trailParticle", "minecraft:smoke")));
        ball.setBounce(maxBounces, values.getFloat("bounceRestitution", 0.6F));
        // Each bounce sends 12 particles of the bounceParticle resolved once at cast time; nothing
        // is sent when it resolved to null.
        ball.setOnBounce(pos -> {
            if (bounceParticle != null) {
                SpellParticles.send(level, bounceParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        12, 0.3, 0.1, 0.3, 0.03);
            }
        });
        // The school and damage are read from values when the hit happens, and the caster is
        // passed in both source slots.
        ball.setOnDirectHit((lvl, target) -> {
            String school = values.getString("school", "irons_spellbooks:fire");
            SpellMakerUtil.applyDamage(lvl, caster, caster, target,
                    values.getFloat("directHitDamage", 12.0F), school, values);
        });

        // The position and launch are set before the ball is handed to the level.
        ball.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        ball.m_6686_(launchVel.f_82479_, launchVel.f_82480_, launchVel.f_82481_, launchSpeed, 0.0F);
        level.m_7967_(ball);

        // The fuse count starts at 0, and the ball exists in the level from this point on.
        watchFuse(level, caster, values, ball, fuseTicks, 0);
    }

    /**
     * Each call counts one step; it returns early when the caster check or the ball check on the
     * next line fails, and in that case no fuse detonation happens.
     */
    private void watchFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                           CraftedBlockBoltProjectile ball, int maxTicks, int ticksElapsed) {
        if (!caster.m_6084_() || ball.m_213877_()) return;

        // With fuseTicks 100, calls 0 through 99 reschedule, and the 101st call (ticksElapsed 100)
        // detonates.
        if (ticksElapsed >= maxTicks) {
            // The position is read before the ball is acted on, and detonate uses this captured
            // point.
            Vec3 pos = ball.m_20182_();
            ball.m_146870_();
            detonate(level, caster, values, pos);
            return;
        }

        DelayedTaskScheduler.schedule(
                () -> watchFuse(level, caster, values, ball, maxTicks, ticksElapsed + 1), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 pos) {
        // Configured explosion particle plus a vanilla explosion burst.
        ParticleOptions explosion = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("explosionParticle", "minecraft:explosion_emitter"));
        if (explosion != null) {
            SpellParticles.send(level, explosion, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        // This fixed burst is sent every time, even when the configured particle resolved to null.
        SpellParticles.send(level, ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);

        float radius = values.getFloat("explosionRadius", 4.5F);
        float damage = values.getFloat("explosionDamage", 22.0F);
        String school = values.getString("school", "irons_spellbooks:fire");

        // Every gathered entity takes the full configured damage; nothing here reduces it with
        // distance.
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, pos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, values);
        }
    }
}
