package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellSeats;
import com.example.myspellsaddon.entity.SpellVisualProp;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Spellmaker template: {@code orbit_strafe}.
 *
 * <p>The caster locks onto the nearest living entity around their aim point and rides a seat prop that circles
 * that target. Each full lap around the target deals damage. Forward/back input shrinks/grows the orbit radius
 * and strafe input picks the circling direction. Ends when the caster leaves the seat, the target dies, or the
 * duration runs out.
 */
public class OrbitStrafeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "orbit_strafe"; }
    @Override public TemplateCategory category() { return TemplateCategory.RIDES; }
    @Override public String displayName() { return "Orbit Strafe"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(SpellSeats.seatParams("minecraft:feather", "Seat Visual"));
        out.addAll(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Orbit Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0f, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 6.0f, "Radius Around the Aimed Point to Lock On"),
                ParamDef.intParam("durationTicks", 140, "Orbit Duration (ticks)"),
                ParamDef.floatParam("orbitRadius", 5.0f, "Starting Orbit Radius"),
                ParamDef.floatParam("orbitSpeed", 0.6f, "Orbit Speed (blocks/tick)"),
                ParamDef.floatParam("damagePerLap", 5.0f, "Damage to the Target Per Lap")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 center = DrawnSpellUtil.enemyAimPoint(level, caster, p.getFloat("range", 24.0f));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, center, p.getFloat("searchRadius", 6.0f), caster);
        // No lock-on target means no seat is created and nothing happens.
        if (target == null) return;

        // At least one tick, so a zero or negative duration still runs a single step.
        int duration = Math.max(1, p.getInt("durationTicks", 140));
        // The seat lives 10 ticks longer than the orbit, so it outlasts the last scheduled step,
        // which releases it.
        SpellVisualProp seat = SpellSeats.seat(level, caster, p, "minecraft:feather", duration + 10);
        if (seat == null) return;

        // Start the orbit at the angle the caster currently stands from the target.
        Vec3 dir = caster.m_20182_().m_82546_(target.m_20182_());
        // atan2(z, x) matches the cos/sin placement in orbitTick, so the first step continues from
        // where the caster stands.
        double startAngle = Math.atan2(dir.f_82481_, dir.f_82479_);

        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.phantom.swoop", 1.0f, 1.2f);
        // Starts moving counter-angle-positive (direction 1) with zero lap progress and no ticks
        // used.
        orbitTick(level, caster, p, seat, target, startAngle, p.getFloat("orbitRadius", 5.0f), 1, 0.0, 0, duration);
    }

    // One orbit step per tick; reschedules itself until the ride ends, then releases the seat.
    private void orbitTick(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp seat, LivingEntity target,
                           double angle, double orbitRadius, int defaultDirection, double lapProgress, int ticksUsed, int durationTicks) {
        // Every end condition releases the seat here, so the ride must always reach this check to
        // clean up.
        if (!SpellSeats.isSeated(seat, caster) || !target.m_6084_() || ticksUsed >= durationTicks) {
            SpellSeats.release(seat);
            return;
        }

        // Strafe input sets the circling direction; without input the previous direction is kept.
        int direction = defaultDirection;
        // Strafe values inside the 0.1 dead zone keep the last direction.
        if (caster.f_20900_ > 0.1) {
            direction = -1;
        } else if (caster.f_20900_ < -0.1) {
            direction = 1;
        }

        // Forward input shrinks the radius, back input grows it.
        double newOrbitRadius = Math.max(2.0, Math.min(12.0, orbitRadius - caster.f_20902_ * 0.1));

        // angular step = speed / radius.
        double angularStep = (p.getFloat("orbitSpeed", 0.6f) / newOrbitRadius) * direction;
        double newAngle = angle + angularStep;
        // Absolute step, so laps count even when the direction switches mid-orbit.
        double newLapProgress = lapProgress + Math.abs(angularStep);

        Vec3 targetPos = target.m_20182_();
        Vec3 orbitPos = SpellMakerUtil.groundSnap(level, caster, targetPos.m_82520_(
                Math.cos(newAngle) * newOrbitRadius, 0.5, Math.sin(newAngle) * newOrbitRadius));
        // The last argument points from the seat to the target, so the caster keeps facing it.
        SpellSeats.place(seat, caster, orbitPos, targetPos.m_82546_(orbitPos));

        // One hit per completed lap.
        if ((int) (newLapProgress / (Math.PI * 2)) > (int) (lapProgress / (Math.PI * 2))) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    p.getFloat("damagePerLap", 5.0f), p.getString("school", "irons_spellbooks:ender"), p);
            SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.player.attack.crit", 0.8f, 1.2f);
        }

        ParticleOptions pr = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));
        // Trail particles only every other tick.
        if (pr != null && ticksUsed % 2 == 0) {
            SpellParticles.send(level, pr, orbitPos.f_82479_, orbitPos.f_82480_ + 0.2, orbitPos.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
        }

        // Copied into a final local so the lambda can capture it.
        int nextDirection = direction;
        DelayedTaskScheduler.schedule(
                () -> orbitTick(level, caster, p, seat, target, newAngle, newOrbitRadius, nextDirection, newLapProgress, ticksUsed + 1, durationTicks), 1);
    }
}
