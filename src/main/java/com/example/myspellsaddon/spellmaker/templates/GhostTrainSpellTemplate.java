/*
 * Runs a train of carriage props along a straight line from just behind the caster, hurting and
 * flinging enemies it passes. cast sizes the run and spawns every carriage at one start point,
 * then run advances them once per tick by rescheduling itself through DelayedTaskScheduler. The
 * same struck set and recentHit map are carried through every tick, so the engine's full damage
 * lands only once per target and each carriage hits a target at most once. The run ends, and all
 * props are discarded, once the tick count passes the travel time or the caster dies.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A chain of phantom carriage props rolls along the ground
 *  in a straight line, damaging anything it reaches — engine hit first,
 *  then every carriage behind it. */
public class GhostTrainSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "ghost_train"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Ghost Train"; }

    @Override
    public List<ParamDef> params() {
        // Built as a mutable list so the shared DoT, particle-slot and spell-only parameters can
        // be appended.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:minecart", "Carriage Visual"),
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.intParam("cars", 5, "Carriages"),
                ParamDef.floatParam("length", 30f, "Track Length"),
                ParamDef.floatParam("speed", 1.2f, "Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 9f, "Engine Damage"),
                ParamDef.floatParam("carDamage", 4f, "Carriage Damage"),
                ParamDef.floatParam("fling", 1.2f, "Fling Strength")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul_fire_flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 dir = SpellFx.flatForward(caster);
        // Starts 3 blocks behind the caster on the flat forward line, which is why 3.0 is added to
        // the length below.
        Vec3 start = caster.m_20182_().m_82546_(dir.m_82490_(3.0));
        int carsN = Math.max(1, Math.min(12, params.getInt("cars", 5)));
        double speed = Math.max(0.3, params.getFloat("speed", 1.2f));
        // With the default 30, the track runs 33 blocks from the start, so it ends 30 blocks ahead
        // of the caster.
        double length = Math.max(4, params.getFloat("length", 30f)) + 3.0;
        // Leaves time for the last carriage to clear the track: with defaults (33 + 5 × 1.3) / 1.2
        // = 32.9, rounded up to 33 ticks.
        int travelTicks = (int) Math.ceil((length + carsN * 1.3) / speed);

        List<SpellVisualProp> cars = new ArrayList<>();
        for (int i = 0; i < carsN; i++) {
            // Each prop's lifetime is 10 ticks longer than the run, so props still exist on the
            // final tick; run discards them itself when it stops.
            cars.add(SpellVisualProp.spawn(level, start, params, "mainVisual", "minecraft:minecart", travelTicks + 10));
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:event.raid.horn", 1.5f, 1.4f);
        run(level, caster, params, cars, start, dir, speed, length, new HashSet<>(), new HashMap<>(), 0, travelTicks);
    }

    private void run(ServerLevel level, LivingEntity caster, ParamValues params, List<SpellVisualProp> cars,
                     Vec3 start, Vec3 dir, double speed, double length, Set<UUID> struck,
                     Map<UUID, Integer> recentHit, int tick, int maxTicks) {
        // Checked with >, so movement runs for ticks 0 through maxTicks inclusive.
        if (tick > maxTicks || !caster.m_6084_()) {
            cars.forEach(SpellVisualProp::m_146870_);
            return;
        }
        String school = params.getString("school", "irons_spellbooks:eldritch");
        ParticleOptions trail = SpellFx.particle(params, "particle", "minecraft:soul_fire_flame", ParticleTypes.f_123745_);
        for (int i = 0; i < cars.size(); i++) {
            // Each carriage trails the one before by 1.3 blocks: at tick 10 with speed 1.2,
            // carriage 2 sits at 12 − 2.6 = 9.4.
            double dist = tick * speed - i * 1.3;
            SpellVisualProp car = cars.get(i);
            if (dist < 0 || dist > length) {
                // not on the track yet (or already past its end): park it out of sight
                car.place(start.m_82520_(0, -50, 0), dir);
                continue;
            }
            Vec3 carPos = SpellMakerUtil.groundSnap(level, caster, start.m_82549_(dir.m_82490_(dist)));
            car.place(carPos.m_82520_(0, 0.3, 0), dir);
            for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, carPos.m_82520_(0, 0.6, 0), 1.3)) {
                // True only the first time the engine touches this target in the whole cast,
                // because the set add fails on any later contact.
                boolean engine = (i == 0) && struck.add(e.m_20148_());
                // Carriages (and the engine on repeat contact) skip anyone already hit by this car
                // or one behind it, so each car hits a target once however long it overlaps.
                if (!engine && recentHit.getOrDefault(e.m_20148_(), -1) >= i) continue;
                // Keeps the highest carriage index that has hit this target, so only carriages
                // further back can hit it again.
                recentHit.put(e.m_20148_(), i);
                // Resets the target's invulnerability timer so hits from consecutive carriages are
                // not swallowed.
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e,
                        engine ? params.getFloat("damage", 9f) : params.getFloat("carDamage", 4f), school, params);
                // Horizontal vector at right angles to the travel direction.
                Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                // The sign of the dot product picks the side of the track the target stands on; a
                // target dead on the line is pushed to the positive side.
                double signed = Math.signum(e.m_20182_().m_82546_(carPos).m_82526_(side));
                if (signed == 0) signed = 1;
                // With fling 1.2 and direction (1,0,0), a target on the positive side gets
                // velocity (0.4, 0.4, 1.2): sideways, slightly forward, and a fixed 0.4 upward.
                Vec3 fling = side.m_82490_(signed * params.getFloat("fling", 1.2f)).m_82549_(dir.m_82490_(0.4));
                e.m_20334_(fling.f_82479_, 0.4, fling.f_82481_);
                // Marks the entity so the new velocity is pushed to clients.
                e.f_19864_ = true;
            }
            // Only the engine leaves a trail, and only on even ticks.
            if (i == 0 && tick % 2 == 0) {
                SpellParticles.send(level, trail, carPos.f_82479_, carPos.f_82480_ + 1.0, carPos.f_82481_, 3, 0.3, 0.3, 0.3, 0.02);
            }
        }
        // The rumble sound follows the engine's distance but is capped at the track end.
        if (tick % 8 == 0) {
            SpellMakerUtil.playSoundId(level, start.m_82549_(dir.m_82490_(Math.min(length, tick * speed))),
                    "minecraft:entity.minecart.riding", 1.2f, 0.7f);
        }
        // The same collections are passed forward so hit bookkeeping survives across ticks.
        DelayedTaskScheduler.schedule(() -> run(level, caster, params, cars, start, dir, speed, length,
                struck, recentHit, tick + 1, maxTicks), 1);
    }
}
