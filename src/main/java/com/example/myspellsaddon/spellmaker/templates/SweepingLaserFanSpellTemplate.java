/*
 * Fires a fan of beams from the caster's eyes whose centre angle moves across a horizontal arc,
 * step by step over scheduled ticks. cast works out the total length, doubled when pingPong is
 * set, and starts tick at 0. Each tick rebuilds the fan from the caster's current look, draws
 * every beam, and on damage ticks hurts entities along the beams. One set per tick makes sure each
 * entity is hit at most once per tick. It then schedules the next tick with a delay of 1.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A spread of simultaneous laser beams fanned out around a centre angle,
 * which sweeps across a horizontal arc and optionally back again.
 */
public class SweepingLaserFanSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps beamCount. Because the loop runs from -half to half, the fan can hold up to 17 beams.
     */
    private static final int MAX_BEAMS = 16;

    @Override
    public String id() {
        return "sweeping_laser_fan";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Sweeping Laser Fan";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("beamRange", 22f, "Beam Length"),
            ParamDef.intParam("beamCount", 7, "Beams in the Wall (capped at 16)"),
            ParamDef.floatParam("beamSpacingDegrees", 6f, "Angular Gap Between Beams"),
            ParamDef.floatParam("sweepDegrees", 120f, "Total Sweep Arc"),
            ParamDef.intParam("sweepTicks", 30, "Ticks for One Sweep"),
            ParamDef.boolParam("pingPong", true, "Sweep Back Again After Reaching the End"),
            ParamDef.floatParam("beamThickness", 0.5f, "Beam Collision Thickness"),
            ParamDef.floatParam("damage", 3f, "Damage Per Beam Contact"),
            ParamDef.intParam("damageIntervalTicks", 3, "Damage Interval"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        int sweepTicks = Math.max(1, p.getInt("sweepTicks", 30));
        // With pingPong, the second half of the run sweeps back the other way. Example: 30 sweep
        // ticks give 60 in total.
        int totalTicks = p.getBoolean("pingPong", true) ? sweepTicks * 2 : sweepTicks;
        tick(level, caster, p, 0, totalTicks, sweepTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, int tick, int totalTicks, int sweepTicks) {
        // Also stops the chain when the caster fails m_6084_, which ends the fan early.
        if (!caster.m_6084_() || tick >= totalTicks) return;

        float range = p.getFloat("beamRange", 22f);
        int beamCount = Math.min(MAX_BEAMS, Math.max(1, p.getInt("beamCount", 7)));
        double spacingRad = Math.toRadians(p.getFloat("beamSpacingDegrees", 6f));
        double arcRad = Math.toRadians(p.getFloat("sweepDegrees", 120f));
        float thickness = p.getFloat("beamThickness", 0.5f);
        float damage = p.getFloat("damage", 3f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));
        // Example: with an interval of 3, damage lands on ticks 0, 3, 6, and so on. The interval
        // is floored at 1.
        boolean doDamage = tick % Math.max(1, p.getInt("damageIntervalTicks", 3)) == 0;

        int cycle = tick % sweepTicks;
        // A one-tick sweep stays at progress 0, which avoids dividing by zero.
        double progress = sweepTicks <= 1 ? 0 : (double) cycle / (sweepTicks - 1);
        // Odd sweep passes run backwards. Example with 30 sweep ticks: tick 45 gives cycle 15,
        // progress 15/29 ≈ 0.517, returning true, t ≈ 0.483. With a 120° arc the centre is about
        // -2°.
        boolean returning = ((tick / sweepTicks) % 2) == 1;
        double t = returning ? 1.0 - progress : progress;
        // Maps t from 0 to 1 onto the range -arc/2 to +arc/2. So with the default 120° arc the fan
        // goes from -60° to +60° around the caster's heading.
        double centerAngle = (t * arcRad) - arcRad / 2;

        Vec3 look = caster.m_20154_().m_82541_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 horizontal = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // A quarter turn of horizontal in the flat plane, used as the sine axis for beam angles.
        Vec3 right = new Vec3(-horizontal.f_82481_, 0, horizontal.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 origin = caster.m_146892_();

        Set<LivingEntity> damaged = new HashSet<>();
        // Beams sit at offsets from -half to +half. An odd count gives exactly that many beams,
        // for example 7 gives 7. An even count gives one more, for example 8 gives 9.
        int half = beamCount / 2;
        for (int i = -half; i <= half; i++) {
            double angle = centerAngle + i * spacingRad;
            // Combines the horizontal heading rotated by angle with the look's vertical component,
            // so every beam keeps the caster's current up or down aim.
            Vec3 dir = horizontal.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82549_(up.m_82490_(look.f_82480_)).m_82541_();
            Vec3 end = origin.m_82549_(dir.m_82490_(range));
            if (particle != null) {
                // Particles start at castOrigin, while hit detection starts at origin. The default
                // range of 22 gives 44 particles per beam.
                SpellMakerUtil.spawnParticleLine(level, particle, SpellMakerUtil.castOrigin(caster), end, Math.max(10, (int) (range * 2)));
            }
            if (doDamage) {
                for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, origin, end, caster, thickness)) {
                    // One shared set per tick means overlapping beams damage an entity only once
                    // per tick. The hurt cooldown is cleared before each hit, so damage ticks
                    // closer together than the cooldown still land.
                    if (damaged.add(e)) {
                        e.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
                    }
                }
            }
        }

        // The next tick is scheduled from this one, so the sweep lasts totalTicks scheduled steps.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, tick + 1, totalTicks, sweepTicks), 1);
    }
}
