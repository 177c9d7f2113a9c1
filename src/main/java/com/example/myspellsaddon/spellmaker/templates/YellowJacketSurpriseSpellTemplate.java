/*
 * Fires a volley of shots along the caster's look direction. Each shot is either an instant line
 * hit paired with a cosmetic projectile or, on a random roll, a lobbed grenade projectile that
 * carries area-damage stats. cast clamps the shot count and starts fireNext. fireNext fires one
 * shot, then schedules itself with the next index after shotIntervalTicks, stopping once the count
 * is reached or caster.m_6084_() is false. The grenade path runs launchGrenade, which derives
 * gravity and launch velocity for the arc, then watchGrenadeFuse, which polls every tick and
 * discards the grenade after a deadline. Origin and look are re-read on every shot, so aim follows
 * the caster.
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

public class YellowJacketSurpriseSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on shotCount, which is shown in the parameter label and enforced in cast.
     */
    private static final int MAX_SHOTS = 20;

    @Override
    public String id() { return "yellow_jacket_surprise"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }

    @Override
    public String displayName() { return "Yellow Jacket Surprise"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("shotBlockVisual", "minecraft:gold_block", "Shot Block Visual"),
                ParamDef.itemParam("grenadeBlockVisual", "minecraft:tnt", "Grenade Block Visual"),
                ParamDef.particleParam("shotParticle", "minecraft:crit", "Shot Particle"),
                ParamDef.particleParam("grenadeParticle", "minecraft:smoke", "Grenade Flight Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Grenade Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("shotCount", 10, "Number of Shots (capped at " + MAX_SHOTS + ")"),
                ParamDef.intParam("shotIntervalTicks", 4, "Ticks Between Shots"),
                ParamDef.floatParam("range", 20f, "Shot Range"),
                ParamDef.floatParam("shotSpeed", 2.5f, "Visual Shot Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.45f, "Shot Collision Thickness"),
                ParamDef.floatParam("shotDamage", 2f, "Damage Per Normal Shot"),
                ParamDef.floatParam("grenadeChance", 0.2f, "Per-Shot Chance This One's a Grenade Instead (0.0-1.0)"),
                ParamDef.intParam("grenadeFlightTicks", 12, "Grenade Flight Duration"),
                ParamDef.floatParam("grenadeArcHeight", 2f, "Grenade Arc Height"),
                ParamDef.floatParam("grenadeExplosionRadius", 3f, "Grenade Explosion Radius"),
                ParamDef.floatParam("grenadeExplosionDamage", 14f, "Grenade Explosion Damage"),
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

        // The count is clamped to 1..20, so 0 becomes 1 and 50 becomes 20.
        int shotCount = Math.min(MAX_SHOTS, Math.max(1, values.getInt("shotCount", 10)));
        fireNext(level, caster, values, 0, shotCount);
    }

    private void fireNext(ServerLevel level, LivingEntity caster, ParamValues values, int shot, int total) {
        if (!caster.m_6084_() || shot >= total) {
            return;
        }

        // The grenade roll is made independently for each shot, so one volley can mix any number
        // of grenades and normal shots.
        float grenadeChance = values.getFloat("grenadeChance", 0.2f);
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();

        if (level.f_46441_.m_188501_() < grenadeChance) {
            // Grenades aim at a fixed point 60% of the shot range along the look direction: with
            // range 20, that is 12 blocks out.
            Vec3 target = origin.m_82549_(look.m_82490_(values.getFloat("range", 20f) * 0.6));
            int flightTicks = Math.max(1, values.getInt("grenadeFlightTicks", 12));
            launchGrenade(level, caster, values, origin, target, flightTicks);
        } else {
            float range = values.getFloat("range", 20f);
            float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.45f));
            float damage = values.getFloat("shotDamage", 2f);
            String school = values.getString("school", "irons_spellbooks:evocation");
            ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("shotParticle", "minecraft:crit"));

            // Damage is applied at once to every entity along the full-range line. The projectile
            // spawned below only shows the shot.
            Vec3 end = origin.m_82549_(look.m_82490_(range));
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, origin, end, 6);
            }
            for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, origin, end, caster, thickness)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, values);
            }

            float speed = Math.max(0.05f, values.getFloat("shotSpeed", 2.5f));
            // The visual projectile lives for the travel time plus 2 ticks: range 20 at speed 2.5
            // gives 8 + 2 = 10 ticks.
            int lifetimeTicks = Math.max(1, Math.round(range / speed) + 2);

            CraftedBlockBoltProjectile shotProjectile = new CraftedBlockBoltProjectile(level, caster);
            shotProjectile.configure(values, "shotBlockVisual", "minecraft:gold_block");
            // Impact stats are zeroed because the line sweep above has already dealt this shot's
            // damage.
            shotProjectile.setImpactStats(0f, 0f, null);
            shotProjectile.m_20242_(true);
            shotProjectile.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("shotParticle", "minecraft:crit")));
            shotProjectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            shotProjectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0f);
            level.m_7967_(shotProjectile);
            // After lifetimeTicks, the projectile is discarded through m_146870_ unless
            // m_213877_() already reports it gone.
            DelayedTaskScheduler.schedule(() -> {
                if (!shotProjectile.m_213877_()) {
                    shotProjectile.m_146870_();
                }
            }, lifetimeTicks);
        }

        // The next shot is scheduled after either branch, so grenades and normal shots share the
        // same spacing.
        int interval = Math.max(1, values.getInt("shotIntervalTicks", 4));
        DelayedTaskScheduler.schedule(() -> fireNext(level, caster, values, shot + 1, total), interval);
    }

    private void launchGrenade(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, Vec3 target, int flightTicks) {
        float arcHeight = Math.max(0.1f, values.getFloat("grenadeArcHeight", 2f));
        float ticks = flightTicks;
        // For an arc that peaks at height h halfway through T ticks, h = g(T/2)²/2, which gives g
        // = 8h/T². With h = 2 and T = 12 ticks, g = 16/144 ≈ 0.111, and g is floored at 0.005.
        float gravity = Math.max(0.005f, 8f * arcHeight / (ticks * ticks));
        Vec3 delta = target.m_82546_(origin);
        // Horizontal speed is the horizontal distance divided by the flight ticks, so the target
        // is reached at the end of the flight.
        float horizontalVX = (float) (delta.f_82479_ / ticks);
        float horizontalVZ = (float) (delta.f_82481_ / ticks);
        // Upward speed that makes the arc peak at arcHeight halfway through the flight
        float verticalV = gravity * (ticks / 2f) + (float) (delta.f_82480_ / ticks);

        CraftedBlockBoltProjectile grenade = new CraftedBlockBoltProjectile(level, caster);
        grenade.configure(values, "grenadeBlockVisual", "minecraft:tnt");
        grenade.setImpactStats(values.getFloat("grenadeExplosionDamage", 14f),
                values.getFloat("grenadeExplosionRadius", 3f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion")));
        grenade.setGravity(gravity);
        grenade.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("grenadeParticle", "minecraft:smoke")));
        grenade.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        grenade.m_20334_(horizontalVX, verticalV, horizontalVZ);
        level.m_7967_(grenade);
        // The fuse deadline allows 40 ticks past the planned flight time.
        watchGrenadeFuse(level, caster, values, grenade, flightTicks + 40);
    }

    private void watchGrenadeFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                                  CraftedBlockBoltProjectile grenade, int maxTicks) {
        // Polling stops once caster.m_6084_() is false or the grenade is already gone.
        if (!caster.m_6084_() || grenade.m_213877_()) {
            return;
        }
        // The grenade's own f_19797_ counter is compared with the deadline, and the grenade is
        // discarded once it reaches maxTicks.
        if (grenade.f_19797_ >= maxTicks) {
            grenade.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchGrenadeFuse(level, caster, values, grenade, maxTicks), 1);
    }
}
