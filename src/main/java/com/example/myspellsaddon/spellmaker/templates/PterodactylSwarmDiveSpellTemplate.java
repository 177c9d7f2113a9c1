/*
 * Damages points scattered around the enemy in a single delayed strike. cast picks flockSize
 * random ground points inside scatterRadius of a point near the enemy and sends wing particles
 * high above each one. It then schedules one diveStrike after the windup. diveStrike runs once: if
 * caster.m_6084_() is false it does nothing. Otherwise it sends talon particles at each point and
 * damages every living entity other than the caster inside a box around that point. The points are
 * fixed at cast time, so targets that move during the windup are not tracked.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pterodactyl Swarm Dive &mdash; wing particles gather in the sky above random points scattered around the enemy; after a windup, talons strike all points at once and deal damage to entities inside each strike box. */
public class PterodactylSwarmDiveSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for flockSize, which is also clamped to at least 1, so 100 becomes 64 and 0
     * becomes 1.
     */
    private static final int MAX_FLOCK_SIZE = 64;

    @Override public String id() { return "pterodactyl_swarm_dive"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Pterodactyl Swarm Dive"; }

    @Override
    public java.util.List<ParamDef> params() {
        // List.of is immutable, so it is copied before the spell-only parameters are appended.
        java.util.List<ParamDef> defs = new java.util.ArrayList<>(java.util.List.of(
                ParamDef.particleParam("wingParticle", "minecraft:cloud", "Wing Particle"),
                ParamDef.particleParam("talonParticle", "minecraft:crit", "Talon Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("flockSize", 14, "Flock Size"),
                ParamDef.floatParam("scatterRadius", 9.0f, "Dive Scatter Radius"),
                ParamDef.floatParam("skyHeight", 13.0f, "Sky Height"),
                ParamDef.floatParam("talonDamage", 4.0f, "Per-Talon Damage"),
                ParamDef.intParam("windupDelayTicks", 6, "Windup Delay"),
                ParamDef.floatParam("collisionRadius", 1.2f, "Collision Thickness")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The aim range here is a fixed 18 rather than a value read from params.
        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);

        net.minecraft.core.particles.ParticleOptions wingFx =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("wingParticle", "minecraft:cloud"));
        net.minecraft.core.particles.ParticleOptions talonFx =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("talonParticle", "minecraft:crit"));

        // Clamped to 1..64; the clamped value is the number of strike points, boxes and wing
        // bursts.
        int flockSize = Math.min(MAX_FLOCK_SIZE, Math.max(1, params.getInt("flockSize", 14)));
        double scatter = params.getFloat("scatterRadius", 9.0f);
        double skyHeight = params.getFloat("skyHeight", 13.0f);

        // Pre-compute dive strike positions — these are the ground spots after the swoop
        java.util.List<Vec3> strikePoints = new java.util.ArrayList<>();
        for (int i = 0; i < flockSize; i++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            // Taking the square root of the random factor before scaling pushes points away from
            // the origin: a factor of 0.25 gives half of scatter instead of a quarter.
            double dist = Math.sqrt(level.f_46441_.m_188500_()) * scatter;
            Vec3 strike = origin.m_82520_(Math.cos(ang) * dist, 0.0, Math.sin(ang) * dist);
            strikePoints.add(strike);
            // Wing particles in the sky above the strike point
            Vec3 sky = strike.m_82520_(
                    (level.f_46441_.m_188500_() - 0.5) * 4,
                    skyHeight,
                    (level.f_46441_.m_188500_() - 0.5) * 4);
            // Wing particles are sent once per point at cast time and are not re-sent during the
            // windup.
            if (wingFx != null)
                SpellParticles.send(level, wingFx, sky.f_82479_, sky.f_82480_, sky.f_82481_,
                        20, 0.5, 0.3, 0.5, 0.03);
        }
        // At least 1 tick, so the strike always lands on a later tick than the cast.
        int windup = Math.max(1, params.getInt("windupDelayTicks", 6));

        // The lambda captures the points and the talon particle resolved now. damage, school and
        // collisionRadius are read from params again when the strike runs.
        DelayedTaskScheduler.schedule(() -> diveStrike(
                level, caster, params, strikePoints, talonFx), windup);
    }

    private void diveStrike(ServerLevel level, LivingEntity caster, ParamValues params,
                            java.util.List<Vec3> points, net.minecraft.core.particles.ParticleOptions talonFx) {
        // If the caster is gone by then, no particles or damage happen at any point.
        if (!caster.m_6084_()) return;
        for (Vec3 strike : points) {
            if (talonFx != null)
                SpellParticles.send(level, talonFx, strike.f_82479_, strike.f_82480_ + 0.3, strike.f_82481_,
                        18, 0.3, 0.3, 0.3, 0.03);
            // The box spans radius each way horizontally, 1 below and 2 above the point. The
            // default 1.2 gives a box 2.4 wide and 3 tall.
            float radius = params.getFloat("collisionRadius", 1.2f);
            // The filter excludes the caster and any entity for which m_6084_() is false.
            java.util.List<LivingEntity> hits = level.m_6443_(LivingEntity.class,
                    new AABB(strike.f_82479_ - radius, strike.f_82480_ - 1, strike.f_82481_ - radius,
                            strike.f_82479_ + radius, strike.f_82480_ + 2, strike.f_82481_ + radius),
                    e -> e != caster && e.m_6084_());
            // Hits are not deduplicated across points, so an entity standing where two boxes
            // overlap is damaged once per box.
            for (LivingEntity target : hits)
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        params.getFloat("talonDamage", 4.0f),
                        params.getString("school", "irons_spellbooks:nature"), false, 0, 0);
        }
    }
}
