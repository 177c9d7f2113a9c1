/*
 * Defines a ride spell. cast() seats the caster on a SpellVisualProp through SpellSeats and then
 * starts gunTick. gunTick runs once per tick through DelayedTaskScheduler and carries all its
 * state in its arguments: the tick count, ticks since the last shot, heat, and the remaining
 * overheat cooldown. Each tick it re-places the seat, holds the caster still, decides whether to
 * fire, and updates heat. fire() makes one hitscan shot that blocks can stop, and it damages only
 * the closest living entity in the lane. Leaving the seat or reaching duration releases the prop
 * and ends the loop.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellSeats;
import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ride — Gunner's Seat. Hop into a mounted emplacement and ping tracer bolts
 * wherever you look. Push forward while gunning and you fire twice as fast but
 * build heat; hold still and each shot cools the barrel. Build up enough heat
 * and the barrel overheats and won't answer until it cools off.
 */
public class GunnersSeatSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gunners_seat"; }
    @Override public TemplateCategory category() { return TemplateCategory.RIDES; }
    @Override public String displayName() { return "Gunner's Seat"; }

    @Override
    public List<ParamDef> params() {
        // Starts from the shared seat params, then adds the gun, damage-over-time, particle-slot
        // and bind params, in that order.
        List<ParamDef> p = new ArrayList<>(SpellSeats.seatParams("minecraft:dispenser", "Emplacement Visual"));
        p.addAll(java.util.List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Tracer Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("durationTicks", 200, "Max Time Seated (ticks)"),
                ParamDef.intParam("fireIntervalTicks", 6, "Ticks Between Shots"),
                ParamDef.floatParam("range", 40f, "Shot Range"),
                ParamDef.floatParam("damage", 4f, "Shot Damage"),
                ParamDef.floatParam("shotWidth", 0.4f, "Shot Width"),
                ParamDef.intParam("overheatShots", 20, "Rapid Shots Before Overheating"),
                ParamDef.intParam("overheatTicks", 40, "Overheat Cooldown (ticks)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        int duration = Math.max(1, params.getInt("durationTicks", 200));
        // A null seat ends the cast before any sound is played or the loop starts.
        SpellVisualProp prop = SpellSeats.seat(level, caster, params, "minecraft:dispenser", duration + 10);
        if (prop == null) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.piston.extend", 1f, 0.6f);
        gunTick(level, caster, params, prop, caster.m_20182_(),
                0,                                               // tick
                0,                                               // ticks since last shot
                0,                                               // shots-under-motion, heat meter
                0,                                               // overheat cooldown remaining
                duration);
    }

    private void gunTick(ServerLevel level, LivingEntity caster, ParamValues params,
                         SpellVisualProp prop, Vec3 position, int tick, int sinceShot,
                         int heat, int cooldown, int duration) {
        // Checked before anything else, so a caster who has left the seat gets no effect and no
        // shot on that tick.
        if (!SpellSeats.isSeated(prop, caster) || tick >= duration) {
            SpellSeats.release(prop);
            return;
        }
        SpellSeats.place(prop, caster, position, caster.m_20154_());
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 0, false, false));  // brief Resistance while seated
        caster.m_20334_(0, Math.min(0, caster.m_20184_().f_82480_), 0);    // no horizontal drift, no upward motion

        // The cooldown ticks down every tick, but the fire test below reads the incoming value;
        // with overheatTicks 40, the 40 ticks after an overheat cannot fire.
        int nextCooldown = Math.max(0, cooldown - 1);
        int nextHeat = heat;
        int nextSinceShot = sinceShot + 1;
        // Floored at 1 and halved by integer division when moving, so 6 becomes 3, and 1 stays 1.
        int interval = Math.max(1, params.getInt("fireIntervalTicks", 6));
        boolean moving = caster.f_20902_ > 0.1;           // pressing forward while gunning
        if (moving) interval = Math.max(1, interval / 2); // spray!

        // The fire test reads the old sinceShot, and firing resets it to 0, so shots are interval
        // + 1 ticks apart: the first shot lands at tick 6 and the rest follow every 7 ticks with
        // interval 6, or every 4 ticks while moving.
        if (cooldown == 0 && sinceShot >= interval) {
            fire(level, caster, params);
            nextSinceShot = 0;
            nextHeat = moving ? heat + 1 : Math.max(0, heat - 1);          // planted shots cool the barrel
            // Heat reaching overheatShots, for example 20 moving shots in a row from 0, starts
            // overheatTicks of cooldown and resets heat to 0.
            if (nextHeat >= Math.max(1, params.getInt("overheatShots", 20))) {
                nextCooldown = Math.max(1, params.getInt("overheatTicks", 40));
                nextHeat = 0;
                SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.fire.extinguish", 1f, 1f);
            }
        }
        // Reads the incoming cooldown, so the particles begin the tick after an overheat and
        // appear on ticks that are multiples of 4 while it lasts.
        if (cooldown > 0) {
            if (tick % 4 == 0) SpellParticles.send(level, ParticleTypes.f_123762_,
                    caster.m_20185_(), caster.m_20188_(), caster.m_20189_(), 2, 0.2, 0.1, 0.2, 0.01);
        }
        // The lambda cannot capture the reassigned next values, so they are copied into
        // effectively final locals; position is passed on unchanged, so the seat stays where the
        // cast began.
        int nextTick = tick + 1, nextShot = nextSinceShot, nextHot = nextHeat, nextCool = nextCooldown;
        DelayedTaskScheduler.schedule(
                () -> gunTick(level, caster, params, prop, position, nextTick, nextShot, nextHot, nextCool, duration), 1);
    }

    /** One hitscan tracer: the nearest living entity in the lane takes the whole shot. */
    private void fire(ServerLevel level, LivingEntity caster, ParamValues params) {
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // The lane runs range blocks along the normalized m_20154_ of the caster.
        Vec3 to = from.m_82549_(caster.m_20154_().m_82541_().m_82490_(params.getFloat("range", 40f)));
        HitResult wall = level.m_45547_(
                new ClipContext(from, to,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, caster));
        // Any block hit shortens the lane to the hit point, so entities behind a wall are not
        // gathered; fluids do not stop the shot.
        if (wall.m_6662_() != HitResult.Type.MISS) to = wall.m_82450_();

        List<LivingEntity> caught = SpellMakerUtil.gatherAlongLine(level, from, to, caster,
                params.getFloat("shotWidth", 0.4f));
        // Sorted ascending by m_20238_(from), so index 0 is the entity closest to the shot's
        // start.
        caught.sort((a, b) -> Double.compare(a.m_20238_(from), b.m_20238_(from)));
        Vec3 end = to;
        if (!caught.isEmpty()) {
            LivingEntity victim = caught.get(0);   // first body in the lane takes the whole shot
            victim.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, victim, params.getFloat("damage", 4f),
                    params.getString("school", "irons_spellbooks:evocation"), params);
            // With a victim, the tracer ends at its mid-height; otherwise it ends at the wall or
            // at full range.
            end = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0);
        }
        // The count is the distance to end truncated to an int, with a minimum of 4, so 12.7
        // blocks gives 12 and 2 blocks gives 4.
        SpellMakerUtil.spawnParticleLine(level,
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")),
                from.m_82549_(caster.m_20154_().m_82490_(0.8)), end, Math.max(4, (int) from.m_82554_(end)));
        SpellMakerUtil.playSoundId(level, from, "minecraft:block.dispenser.launch", 0.6f, 1.6f);
    }
}
