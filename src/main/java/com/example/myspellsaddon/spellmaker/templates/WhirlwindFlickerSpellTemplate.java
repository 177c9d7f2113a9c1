/*
 * Places a ring of damaging zones around the caster and teleports the caster through them one by
 * one. cast computes the ring from the caster's position at cast time. It starts one independent
 * zoneTick loop per spot and a single flickerTick chain, and both reschedule themselves through
 * DelayedTaskScheduler and stop when the caster dies. flickerTick teleports the caster to the
 * current spot, damages entities there, then schedules the next index after the flicker delay.
 * After the last spot it can return the caster to the start. Each zoneTick runs every tick, emits
 * particles and deals damage on its pulse ticks until its duration ends.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Places several lingering whirlwind zones in a ring around the caster, then "flickers" the caster
 *  to each whirlwind in sequence with a configurable delay between flickers, dealing damage on
 *  arrival at each. Optionally returns the caster to where they started after the full circuit.
 *  Each whirlwind keeps pulsing damage at its own position for its configured duration.
 */
public class WhirlwindFlickerSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on ring size, also shown in the parameter's label.
     */
    private static final int MAX_WHIRLWIND_COUNT = 8;

    @Override public String id() { return "whirlwind_flicker"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Whirlwind Flicker"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the spell-only parameters are
        // appended next.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("whirlwindParticle", "minecraft:cloud", "Whirlwind Particle"),
                ParamDef.particleParam("flickerParticle", "minecraft:poof", "Flicker Teleport Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:sweep_attack", "Arrival Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("whirlwindCount", 5, "Whirlwinds Placed in the Ring (capped at " + MAX_WHIRLWIND_COUNT + ")"),
                ParamDef.floatParam("ringRadius", 6.0f, "Ring Radius Around the Caster's Current Position"),
                ParamDef.intParam("flickerDelayTicks", 4, "Ticks Between Each Flicker"),
                ParamDef.boolParam("returnToOrigin", true, "Teleport Back to the Starting Point After the Full Circuit"),
                ParamDef.floatParam("strikeDamage", 8.0f, "Damage Dealt on Arrival at Each Whirlwind"),
                ParamDef.floatParam("strikeRadius", 2.5f, "Arrival Strike Radius"),
                ParamDef.floatParam("zoneRadius", 2.0f, "Each Whirlwind's Own Lingering Radius"),
                ParamDef.intParam("zoneDurationTicks", 60, "How Long Each Whirlwind Keeps Pulsing After Being Placed"),
                ParamDef.intParam("zonePulseIntervalTicks", 10, "Ticks Between Each Whirlwind's Own Pulses"),
                ParamDef.floatParam("zoneDamagePerPulse", 2.0f, "Damage Per Whirlwind Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound-spell override handles the cast, no zones or flickers start.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 origin = caster.position();
        // The count is clamped to 2 through 8. A request of 1 becomes 2, and 12 becomes 8.
        int count = Math.min(MAX_WHIRLWIND_COUNT, Math.max(2, p.getInt("whirlwindCount", 5)));
        float ringRadius = p.getFloat("ringRadius", 6.0f);

        // Whirlwind positions are spread evenly in a circle around the caster's position at cast
        // time, and each one's lingering pulse starts immediately.
        List<Vec3> ring = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Spots are evenly spaced. Count 5 puts them 72° apart, with the first at +X,
            // ringRadius blocks from the caster.
            double angle = (Math.PI * 2.0 * i) / count;
            // Only x and z change, so every spot keeps the caster's cast-time height whatever the
            // terrain.
            Vec3 spot = origin.add(Math.cos(angle) * ringRadius, 0.0, Math.sin(angle) * ringRadius);
            ring.add(spot);
        }
        for (Vec3 spot : ring) {
            // Intervals are clamped to 1 to avoid modulo by zero. Tick 0 satisfies 0 % n == 0, so
            // every zone pulses at once.
            zoneTick(level, caster, p, spot, 0, Math.max(1, p.getInt("zonePulseIntervalTicks", 10)),
                    Math.max(1, p.getInt("zoneDurationTicks", 60)));
        }

        // Start the sequential flicker through the ring positions.
        flickerTick(level, caster, p, ring, 0, origin, Math.max(1, p.getInt("flickerDelayTicks", 4)));
    }

    private void flickerTick(ServerLevel level, LivingEntity caster, ParamValues p,
                             List<Vec3> ring, int index, Vec3 origin, int delayTicks) {
        // If the caster dies, the chain stops with no return teleport.
        if (!caster.isAlive()) return;
        // This branch is reached one delay after the last spot. With 5 spots and delay 4, the
        // return happens 20 ticks after cast.
        if (index >= ring.size()) {
            if (p.getBoolean("returnToOrigin", true)) {
                ParticleOptions flicker = SpellMakerUtil.resolveParticle(p.getResourceLocation("flickerParticle", "minecraft:poof"));
                if (flicker != null) {
                    // The flicker burst marks the departure point before the caster is moved.
                    SpellParticles.send(level, flicker, caster.getX(), caster.getY() + 1.0, caster.getZ(), 10, 0.2, 0.3, 0.2, 0.02);
                }
                // origin is the cast-time position, not where the caster stood at the last spot.
                caster.teleportTo(origin.x, origin.y, origin.z);
            }
            return;
        }

        Vec3 spot = ring.get(index);
        ParticleOptions flicker = SpellMakerUtil.resolveParticle(p.getResourceLocation("flickerParticle", "minecraft:poof"));
        if (flicker != null) {
            SpellParticles.send(level, flicker, spot.x, spot.y + 1.0, spot.z, 10, 0.2, 0.3, 0.2, 0.02);
        }
        // The caster moves first and the strike is centred on the spot, not on the caster's final
        // position.
        caster.teleportTo(spot.x, spot.y, spot.z);

        ParticleOptions strike = SpellMakerUtil.resolveParticle(p.getResourceLocation("strikeParticle", "minecraft:sweep_attack"));
        if (strike != null) {
            SpellParticles.send(level, strike, spot.x, spot.y + 0.5, spot.z, 14, 0.3, 0.3, 0.3, 0.03);
        }
        float strikeDamage = p.getFloat("strikeDamage", 8.0f);
        float strikeRadius = p.getFloat("strikeRadius", 2.5f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, spot, strikeRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, strikeDamage, school, p);
        }

        // The lambda keeps the same ring, origin and delay, and only the index advances.
        DelayedTaskScheduler.schedule(() -> flickerTick(level, caster, p, ring, index + 1, origin, delayTicks), delayTicks);
    }

    private void zoneTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 spot, int tick, int pulseInterval, int durationTicks) {
        // Each zone runs its own loop and stops at its duration or when the caster dies,
        // independent of the flicker chain.
        if (!caster.isAlive() || tick >= durationTicks) return;
        ParticleOptions vfx = SpellMakerUtil.resolveParticle(p.getResourceLocation("whirlwindParticle", "minecraft:cloud"));
        if (vfx != null) {
            SpellParticles.send(level, vfx, spot.x, spot.y + 0.3, spot.z, 3, 0.4, 0.6, 0.4, 0.01);
        }
        // Duration 60 with interval 10 pulses on ticks 0, 10, 20, 30, 40 and 50, six pulses in
        // all.
        if (tick % pulseInterval == 0) {
            float zoneRadius = p.getFloat("zoneRadius", 2.0f);
            float pulseDamage = p.getFloat("zoneDamagePerPulse", 2.0f);
            String school = p.getString("school", "irons_spellbooks:evocation");
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, spot, zoneRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, pulseDamage, school, p);
            }
        }
        // Reschedules one tick later, so particles appear every tick while damage follows the
        // pulse interval.
        DelayedTaskScheduler.schedule(() -> zoneTick(level, caster, p, spot, tick + 1, pulseInterval, durationTicks), 1);
    }
}
