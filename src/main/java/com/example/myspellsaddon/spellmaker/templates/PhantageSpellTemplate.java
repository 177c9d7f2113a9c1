/*
 * Channels a pulsed beam attack for a capped number of ticks, firing either a horizontal fan of
 * beams or a single beam with multiplied damage on each pulse. cast clamps the duration and starts
 * channelTick. channelTick reschedules itself every tick through DelayedTaskScheduler and, on
 * ticks that are a multiple of the interval, chooses pulseFocused or pulseSpread by the
 * focusedModeEnabled flag. Both modes start beams at the cast origin pushed forward along the live
 * look direction, and pass each segment to fireBeamLine, which draws particles and damages
 * entities along it. Spread pulses share one hit set, so a target crossed by several beams is
 * damaged once per pulse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class PhantageSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on channelTicks, applied in cast.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on beamCount, applied in pulseSpread.
     */
    private static final int MAX_BEAM_COUNT = 9;

    @Override
    public String id() {
        return "phantage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "The Phantage";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.boolParam("focusedModeEnabled", false,
                        "Focused Mode (ADS): One Condensed Beam Instead of the 5-Wide Spread"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark",
                        "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire",
                        "School"),
                ParamDef.intParam("channelTicks", 100,
                        "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 4,
                        "Ticks Between Each Beam Pulse"),
                ParamDef.floatParam("range", 14.0f,
                        "Beam Range"),
                ParamDef.floatParam("thickness", 0.4f,
                        "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f,
                        "Blocks Ahead of the Caster's Eyes Each Beam Starts"),
                ParamDef.intParam("beamCount", 5,
                        "Beams in Spread Mode (real weapon: 5, capped at " + MAX_BEAM_COUNT + ")"),
                ParamDef.floatParam("spreadAngleDegrees", 50.0f,
                        "Total Horizontal Spread Angle in Spread Mode"),
                ParamDef.floatParam("damagePerPulse", 1.0f,
                        "Damage Per Beam Per Pulse in Spread Mode"),
                ParamDef.floatParam("focusedDamageMultiplier", 4.0f,
                        "Damage Multiplier Per Pulse in Focused Mode"),
                ParamDef.boolParam("damageOverTime", false,
                        "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60,
                        "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10,
                        "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, p)) return;

        // Clamped to 1..200, so a configured 500 channels for 200 ticks and 0 still runs one tick.
        int totalTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, p.getInt("channelTicks", 100)));
        channelTick(world, caster, p, 0, totalTicks);
    }

    private void channelTick(ServerLevel world, LivingEntity caster, ParamValues p,
                             int tick, int totalTicks) {
        // The channel stops early once the caster is no longer alive; no state needs cleanup here.
        if (!caster.m_6084_() || tick >= totalTicks) {
            return;
        }

        int tickInterval = Math.max(1, p.getInt("tickInterval", 4));
        // With the defaults, pulses fire on ticks 0, 4, 8 and so on, which is 25 pulses over 100
        // ticks. The mode flag is re-read on every pulse.
        if (tick % tickInterval == 0) {
            if (p.getBoolean("focusedModeEnabled", false)) {
                pulseFocused(world, caster, p);
            } else {
                pulseSpread(world, caster, p);
            }
        }

        DelayedTaskScheduler.schedule(() -> channelTick(world, caster, p, tick + 1, totalTicks), 1);
    }

    private void pulseFocused(ServerLevel world, LivingEntity caster, ParamValues p) {
        Vec3 direction = caster.m_20154_();
        float spawnOffset = p.getFloat("spawnOffset", 0.6f);
        // The look direction is read fresh on each pulse, so beams follow the caster's aim during
        // the channel.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(direction.m_82490_(spawnOffset));
        float range = p.getFloat("range", 14.0f);
        Vec3 end = origin.m_82549_(direction.m_82490_(range));

        float baseDamage = p.getFloat("damagePerPulse", 1.0f);
        // The multiplier is floored at 1, so a focused beam never deals less than the spread
        // per-beam damage; defaults give 1.0 * 4.0 = 4.0.
        float multiplier = Math.max(1.0f, p.getFloat("focusedDamageMultiplier", 4.0f));
        fireBeamLine(world, caster, p, origin, end, baseDamage * multiplier);
    }

    private void pulseSpread(ServerLevel world, LivingEntity caster, ParamValues p) {
        Vec3 direction = caster.m_20154_();
        float spawnOffset = p.getFloat("spawnOffset", 0.6f);
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(direction.m_82490_(spawnOffset));
        float range = p.getFloat("range", 14.0f);

        // Clamped to 1..9 beams.
        int beamCount = Math.min(MAX_BEAM_COUNT, Math.max(1, p.getInt("beamCount", 5)));
        float spreadDeg = p.getFloat("spreadAngleDegrees", 50.0f);
        float damage = p.getFloat("damagePerPulse", 1.0f);

        // Beam indices are centred on zero: 5 beams give offsets -2, -1, 0, 1, 2.
        double midpoint = -(beamCount - 1) / 2.0;
        Set<LivingEntity> hitThisPulse = new HashSet<>();

        for (int i = 0; i < beamCount; i++) {
            // The spread is divided into beamCount - 1 gaps, so 50 degrees over 5 beams is 12.5
            // per step and the angles are -25, -12.5, 0, 12.5, 25. A single beam uses 0 to avoid
            // dividing by zero.
            double stepAngle = beamCount <= 1 ? 0 : spreadDeg / (beamCount - 1);
            double angleDeg = (midpoint + i) * stepAngle;
            // Only the yaw is turned; the pitch of the look vector carries over to every beam.
            Vec3 stepDirection = rotateAroundY(direction, Math.toRadians(angleDeg));
            Vec3 end = origin.m_82549_(stepDirection.m_82490_(range));
            fireBeamLine(world, caster, p, origin, end, damage, hitThisPulse);
        }
    }

    /**
     * A null hit set means no de-duplication, so the focused beam damages each entity it gathers.
     */
    private void fireBeamLine(ServerLevel world, LivingEntity caster, ParamValues p,
                              Vec3 start, Vec3 end, float damage) {
        fireBeamLine(world, caster, p, start, end, damage, null);
    }

    private void fireBeamLine(ServerLevel world, LivingEntity caster, ParamValues p,
                              Vec3 start, Vec3 end, float damage,
                              Set<LivingEntity> alreadyHit) {
        // Thickness is floored at 0.1 so the collision sweep never collapses to zero width.
        float thickness = Math.max(0.1f, p.getFloat("thickness", 0.4f));
        String school = p.getString("school", "irons_spellbooks:fire");
        ResourceLocation particleId = p.getResourceLocation("beamParticle", "minecraft:electric_spark");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(particleId);
        // An unresolvable particle id only skips the visuals; damage is still applied.
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(world, particle, start, end, 8);
        }

        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(world, start, end, caster, thickness)) {
            // Set.add returns false for an entity already hit by an earlier beam in this pulse, so
            // that entity is skipped.
            if (alreadyHit != null && !alreadyHit.add(hit)) continue;
            SpellMakerUtil.applyDamage(world, caster, caster, hit, damage, school, p);
        }
    }

    /**
     * Rotates about the vertical axis, keeping the length and the y component; for example (0, 0,
     * 1) turned by 90 degrees becomes (1, 0, 0).
     */
    private static Vec3 rotateAroundY(Vec3 v, double angleRad) {
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        return new Vec3(
                v.f_82479_ * cos + v.f_82481_ * sin,
                v.f_82480_,
                -v.f_82479_ * sin + v.f_82481_ * cos);
    }
}
