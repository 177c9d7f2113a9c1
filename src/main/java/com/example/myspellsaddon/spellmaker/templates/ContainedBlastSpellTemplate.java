/*
 * Throws a block-styled grenade on an arc from the caster toward a point at an enemy's feet, then
 * runs two pull-and-explode stages where it lands. cast picks the target and calls launchGrenade,
 * which sets the projectile's gravity and launch speed so it arrives after the configured flight
 * ticks. Either the impact callback or the fuse watcher starts pullThenExplode. That method
 * re-schedules itself one tick at a time to drag nearby entities toward the point, calls explode
 * when its count runs out, and after the first blast queues the second stage. Both scheduled
 * chains stop once the caster is no longer alive.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ContainedBlastSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "contained_blast"; }
    @Override
    public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override
    public String displayName() { return "Contained Blast"; }

    @Override
    public List<ParamDef> params() {
        // The entries are copied into an ArrayList because List.of is immutable and the spell-only
        // parameters are appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("grenadeBlockVisual", "minecraft:tnt", "Grenade Block Visual"),
                ParamDef.particleParam("throwParticle", "minecraft:smoke", "Grenade Flight Particle"),
                ParamDef.particleParam("pullParticle", "minecraft:portal", "Pull Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("throwRange", 18F, "Grenade Throw Range"),
                ParamDef.intParam("throwFlightTicks", 12, "Grenade Flight Duration"),
                ParamDef.floatParam("throwArcHeight", 2F, "Grenade Throw Arc Height"),
                ParamDef.intParam("firstPullTicks", 16, "First Pull Duration"), ParamDef.floatParam("firstPullRadius", 6F, "First Pull Radius"),
                ParamDef.floatParam("firstPullStrength", 0.18F, "First Pull Strength Per Tick"),
                ParamDef.floatParam("firstExplosionRadius", 4F, "First Explosion Radius"), ParamDef.floatParam("firstExplosionDamage", 12F, "First Explosion Damage"),
                ParamDef.intParam("secondPullTicks", 10, "Second Pull Duration"), ParamDef.floatParam("secondPullRadius", 4F, "Second Pull Radius (usually tighter than the first)"),
                ParamDef.floatParam("secondPullStrength", 0.25F, "Second Pull Strength Per Tick"),
                ParamDef.floatParam("secondExplosionRadius", 2.5F, "Second Explosion Radius"), ParamDef.floatParam("secondExplosionDamage", 10F, "Second Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"), ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A true result means a bound spell took over this cast, so none of this template runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        caster.m_20154_();
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("throwRange", 18F));
        // Flight time is clamped to at least one tick, which keeps the divisions by ticks in
        // launchGrenade away from zero.
        launchGrenade(level, caster, params, origin, target, Math.max(1, params.getInt("throwFlightTicks", 12)));
    }

    private void launchGrenade(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 from, Vec3 to, int flightTicks) {
        float arc = Math.max(0.1F, params.getFloat("throwArcHeight", 2F));
        float ticks = flightTicks;
        // For a body that loses g of vertical speed each tick, g = 8·arc/T² makes the path peak
        // about arc blocks above the straight line to the target. For example, arc 2 and T 12 give
        // g = 16/144 ≈ 0.111. The 0.005 floor keeps some gravity when the numbers give less.
        float gravity = Math.max(0.005F, (8F * arc) / (ticks * ticks));
        Vec3 delta = to.m_82546_(from);
        // The x and z offsets are spread evenly over the flight ticks, so the grenade reaches the
        // target column at tick T.
        float vx = (float) (delta.f_82479_ / ticks);
        float vz = (float) (delta.f_82481_ / ticks);
        // The g·T/2 term is the upward speed that gravity uses up by mid-flight and mirrors by the
        // end; dy/T adds the height difference. With g ≈ 0.111, T 12 and a target 1 block lower,
        // vy ≈ 0.667 − 0.083 ≈ 0.583.
        float vy = (gravity * (ticks / 2F)) + (float) (delta.f_82480_ / ticks);

        CraftedBlockBoltProjectile grenade = new CraftedBlockBoltProjectile(level, caster);
        grenade.configure(params, "grenadeBlockVisual", "minecraft:tnt");
        grenade.setImpactStats(0F, 0F, null);
        grenade.setGravity(gravity);
        grenade.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("throwParticle", "minecraft:smoke")));
        // Impact starts the first stage at the impact point with elapsed 0 and the first-stage
        // keys.
        grenade.setOnImpact(impact -> pullThenExplode(level, caster, params, impact,
                Math.max(1, params.getInt("firstPullTicks", 16)), 0, "firstPullRadius", "firstPullStrength", "firstExplosionRadius", "firstExplosionDamage", true));
        grenade.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        grenade.m_20334_(vx, vy, vz);
        level.m_7967_(grenade);

        // Fuse backstop — a grenade that somehow never collides still explodes.
        watchGrenadeFuse(level, caster, params, grenade, flightTicks + 40);
    }

    /**
     * Polls once per tick through the scheduler and stops when the caster is dead or the grenade
     * was removed. Once f_19797_ reaches maxTicks (52 with the defaults), it removes the grenade
     * and starts the same first stage where the grenade is.
     */
    private void watchGrenadeFuse(ServerLevel level, LivingEntity caster, ParamValues params, CraftedBlockBoltProjectile grenade, int maxTicks) {
        if (!caster.m_6084_() || grenade.m_213877_()) return;
        if (grenade.f_19797_ >= maxTicks) {
            Vec3 at = grenade.m_20182_();
            grenade.m_146870_();
            pullThenExplode(level, caster, params, at, Math.max(1, params.getInt("firstPullTicks", 16)), 0,
                    "firstPullRadius", "firstPullStrength", "firstExplosionRadius", "firstExplosionDamage", true);
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchGrenadeFuse(level, caster, params, grenade, maxTicks), 1);
    }

    /**
     * Runs one pull tick per call while elapsed counts up to remaining. With firstPullTicks 16, an
     * impact on tick 0 pulls on ticks 0 to 15 and explodes on tick 16. The second stage then
     * starts five ticks later and, with secondPullTicks 10, explodes on tick 31. It passes first
     * as false, so it does not chain again.
     */
    private void pullThenExplode(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 at, int remaining, int elapsed,
                                 String radiusKey, String strengthKey, String explosionRadiusKey, String explosionDamageKey, boolean first) {
        if (!caster.m_6084_()) return;
        if (elapsed >= remaining) {
            // The fallback radius and damage follow the stage: 4 and 12 for the first, 2.5 and 10
            // for the second, matching the declared defaults.
            explode(level, caster, params, at, params.getFloat(explosionRadiusKey, first ? 4F : 2.5F), params.getFloat(explosionDamageKey, first ? 12F : 10F));
            if (first) {
                int secondPullTicks = Math.max(1, params.getInt("secondPullTicks", 10));
                DelayedTaskScheduler.schedule(() -> pullThenExplode(level, caster, params, at, secondPullTicks, 0,
                        "secondPullRadius", "secondPullStrength", "secondExplosionRadius", "secondExplosionDamage", false), 5);
            }
            return;
        }
        ParticleOptions pullParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("pullParticle", "minecraft:portal"));
        if (pullParticle != null) SpellParticles.send(level, pullParticle, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 5, 0.3, 0.3, 0.3, 0.02);

        float radius = params.getFloat(radiusKey, 6F);
        float strength = params.getFloat(strengthKey, 0.18F);
        // Each entity in range gets the same nudge of strength blocks per tick toward the point
        // whatever its distance, added to its current motion.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, at, radius, caster)) {
            Vec3 toCenter = at.m_82546_(target.m_20182_());
            // An entity sitting on the point has no direction to normalize, so it is left alone.
            if (toCenter.m_82556_() <= 0.0001) continue;
            Vec3 pull = toCenter.m_82541_().m_82490_(strength);
            target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_, pull.f_82481_));
            target.f_19864_ = true;
        }
        DelayedTaskScheduler.schedule(() -> pullThenExplode(level, caster, params, at, remaining, elapsed + 1, radiusKey, strengthKey, explosionRadiusKey, explosionDamageKey, first), 1);
    }

    /**
     * Shows the configured particle when it resolves, plus one fixed particle type. Then deals the
     * full damage, with no distance falloff, to each entity gatherInRadius returns.
     */
    private void explode(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 at, float radius, float damage) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("explosionParticle", "minecraft:explosion"));
        if (explosionParticle != null) SpellParticles.send(level, explosionParticle, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        SpellParticles.send(level, ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        String school = params.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, at, radius, caster))
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
    }
}
