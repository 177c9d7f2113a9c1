/*
 * Orbits a ring of puppet entities around the caster and trades them one at a time for launched
 * projectiles. cast spawns the puppets into a shared list and starts tick, which reschedules
 * itself every tick with the elapsed count and the next tick a shot is allowed. Each tick
 * re-places the ring, then either releases everything at timeout or fires the orbiter nearest the
 * closest enemy when off cooldown. fire removes the puppet from the list and the world before
 * spawning its projectile, so the ring shrinks as it fires.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Orbit &amp; Release.
 *
 * <p>A ring of puppet entities hangs around the caster, orbiting at 60% of
 * its height with a slight vertical wobble. Whenever an enemy comes within
 * {@code triggerRange}, the orbiter closest to it is <b>released</b> at it
 * as a launched entity, with a cooldown between shots. When the duration
 * runs out, every remaining orbiter is released together at the aim point.
 * If the caster dies, the orbiters are removed.
 */
public class OrbitReleaseSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "orbit_release"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Orbit & Release"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:trident", "Orbiting Entity"),
                ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Orbit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("count", 4, "Orbiters"),
                ParamDef.floatParam("orbitRadius", 2.2f, "Orbit Radius"),
                ParamDef.floatParam("triggerRange", 10.0f, "Fire at Enemies Within"),
                ParamDef.floatParam("launchSpeed", 1.6f, "Launch Speed"),
                ParamDef.intParam("fireCooldown", 10, "Ticks Between Shots"),
                ParamDef.intParam("durationTicks", 300, "Duration (ticks)")
        ));
        params.addAll(EntitySpellUtil.spawnParams());
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchanted_hit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The orbiter count is clamped to 1..12.
        int count = Math.max(1, Math.min(12, params.getInt("count", 4)));
        List<Entity> orbiters = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Puppets whose spawn returns null are skipped, so the ring can be smaller than count.
            // With none at all the cast ends silently.
            Entity e = EntitySpellUtil.puppet(level, params.getResourceLocation("entityType", "minecraft:trident"),
                    caster.m_20182_(), null);
            if (e != null) orbiters.add(e);
        }
        if (orbiters.isEmpty()) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.trident.riptide_1", 1.0f, 1.2f);
        // Duration is floored at 20 ticks. The cooldown marker starts at 0, so a shot is possible
        // on the first tick.
        tick(level, caster, params, orbiters, 0,
                Math.max(20, params.getInt("durationTicks", 300)), 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      List<Entity> orbiters, int tick, int maxTicks, int fireCooldownUntil) {
        // If the caster fails its m_6084_ check the puppets are removed without firing.
        if (!caster.m_6084_()) {
            orbiters.forEach(EntitySpellUtil::remove);
            return;
        }
        // Once every orbiter has been fired, the chain stops.
        if (orbiters.isEmpty()) return;
        double radius = Math.max(0.5f, params.getFloat("orbitRadius", 2.2f));
        // The ring is centered at 60% of the caster's m_20206_ height and follows the caster each
        // tick.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6, 0);

        // Place the ring.
        for (int i = 0; i < orbiters.size(); i++) {
            // The ring turns 0.12 rad per tick. Spacing uses the current list size, so after a
            // release the remaining orbiters spread evenly again, for example from 90° to 120°
            // apart.
            double angle = tick * 0.12 + i * Math.PI * 2 / orbiters.size();
            // Vertical wobble is ±0.3, with a per-index phase so the orbiters do not bob in step.
            Vec3 pos = origin.m_82520_(Math.cos(angle) * radius,
                    Math.sin(tick * 0.1 + i) * 0.3, Math.sin(angle) * radius);
            // The facing vector (-sin, 0, cos) is tangent to the circle, so each orbiter points
            // along its direction of travel.
            EntitySpellUtil.place(orbiters.get(i), pos, new Vec3(-Math.sin(angle), 0, Math.cos(angle)));
        }
        // Every 6 ticks, particles mark only the first orbiter.
        if (tick % 6 == 0) {
            ParticleOptions orbit = SpellFx.particle(params, "particle", "minecraft:enchanted_hit", ParticleTypes.f_123808_);
            Entity e = orbiters.get(0);
            SpellParticles.send(level, orbit, e.m_20185_(), e.m_20186_(), e.m_20189_(), 2, 0.1, 0.1, 0.1, 0);
        }

        // Release logic.
        if (tick >= maxTicks) {
            // Final release: every remaining orbiter shoots the aim point.
            Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, 32);
            // This iterates a copy because fire removes from orbiters. It uses a 32-block aim
            // point rather than triggerRange.
            for (Entity e : new ArrayList<>(orbiters)) fire(level, caster, params, orbiters, e, aim);
            return;
        }
        if (tick >= fireCooldownUntil) {
            // The trigger picks the enemy nearest the caster within triggerRange, compared by
            // squared distance.
            LivingEntity nearest = DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(),
                            params.getFloat("triggerRange", 10.0f))
                    .stream().min(Comparator.comparingDouble(e -> e.m_20280_(caster)))
                    .orElse(null);
            if (nearest != null) {
                // Shots aim at the center of the enemy's bounding box, not at its feet.
                Vec3 aimPoint = nearest.m_20191_().m_82399_();
                fire(level, caster, params, orbiters,
                        orbiters.stream().min(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(aimPoint)))
                                .orElse(orbiters.get(0)), aimPoint);
                // The cooldown is set only when a shot fires. A shot at tick 30 with cooldown 10
                // allows the next one at tick 40.
                fireCooldownUntil = tick + Math.max(1, params.getInt("fireCooldown", 10));
            }
        }
        // The updated cooldown is copied into a final local so the rescheduled lambda can carry
        // it.
        final int nextFire = fireCooldownUntil;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, orbiters, tick + 1, maxTicks, nextFire), 1);
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues params,
                      List<Entity> orbiters, Entity orbiter, Vec3 aimPoint) {
        // Removing from the shared list first keeps the next tick's ring spacing and the
        // final-release loop in step.
        orbiters.remove(orbiter);
        // The launch point is read before the puppet is removed.
        Vec3 from = orbiter.m_20182_();
        EntitySpellUtil.remove(orbiter);
        Vec3 dir = aimPoint.m_82546_(from);
        EntitySpellUtil.spawn(level, caster, params, "minecraft:trident", from,
                (dir.m_82556_() < 1.0E-4 ? caster.m_20154_() : dir.m_82541_())
                        .m_82490_(Math.max(0.1f, params.getFloat("launchSpeed", 1.6f))),
                params.getString("school", "irons_spellbooks:evocation"));
        SpellMakerUtil.playSoundId(level, from, "minecraft:item.trident.throw", 1.0f, 1.1f);
    }
}
