/*
 * Channels a beam for a clamped duration by rescheduling itself one tick at a time. cast clamps
 * channelTicks to 1..200 and runs tick 0 straight away. Each tick stops if the caster fails its
 * m_6084_ check or the count is reached, fires a pulse on tickInterval boundaries, and schedules
 * the next tick. Each pulse rebuilds the beam from the caster's current look, draws it and damages
 * everything gathered along it.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

/** A channel that projects a fire-particle beam and pulses damage to everything in it. */
public class FlamethrowerStreamSpellTemplate implements SpellMakerTemplate {

    /**
     * Used both as the clamp in cast and in the channelTicks label, so the two cannot disagree.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "flamethrower_stream"; }

    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }

    @Override public String displayName() { return "Flamethrower Stream"; }

    @Override
    public List<ParamDef> params() {
        // This template declares its DoT fields inline and adds no particle-slot group; only the
        // spell-only group is appended.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 2, "Ticks Between Each Damage Pulse Along the Beam"),
                ParamDef.floatParam("range", 12f, "Beam Range"),
                ParamDef.floatParam("thickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes the Beam Starts (avoids visually starting inside the caster's own head)"),
                ParamDef.floatParam("damagePerPulse", 2f, "Damage Per Pulse to Everything Along the Beam"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // A value of 0 becomes 1, 500 becomes 200, and the default 100 is unchanged.
        int total = Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 100)));
        streamTick(level, caster, v, 0, total);
    }

    /** Self-rescheduling pulse: re-aim every tick so the beam follows the caster's look, fire on each tickInterval boundary. */
    private void streamTick(ServerLevel level, LivingEntity caster, ParamValues v, int tick, int total) {
        if (!caster.m_6084_() || tick >= total) return;
        // Read again on every tick and kept at least 1 so the modulo never divides by zero. With
        // interval 2 and total 100, pulses fire at ticks 0, 2, …, 98, which is 50 pulses.
        int interval = Math.max(1, v.getInt("tickInterval", 2));
        if (tick % interval == 0) {
            firePulse(level, caster, v);
        }
        // No handle is kept for the scheduled task; the chain ends only through the check at the
        // top of this method.
        DelayedTaskScheduler.schedule(() -> streamTick(level, caster, v, tick + 1, total), 1);
    }

    /** One damage pulse along the current look direction: re-aims each call so the beam follows the caster tick to tick. */
    private void firePulse(ServerLevel level, LivingEntity caster, ParamValues v) {
        Vec3 look = caster.m_20154_();
        float offset = v.getFloat("spawnOffset", 0.6f);
        // The start is pushed spawnOffset along the look from the cast origin, and the end is
        // range further along that same line.
        Vec3 start = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(offset));
        Vec3 end = start.m_82549_(look.m_82490_(v.getFloat("range", 12f)));
        // Floored at 0.1 so that a zero or negative setting still leaves a beam that can hit.
        float thickness = Math.max(0.1f, v.getFloat("thickness", 0.6f));
        String school = v.getString("school", "irons_spellbooks:fire");
        float damage = v.getFloat("damagePerPulse", 2f);

        // Resolved again on every pulse; when it yields null the beam is simply not drawn, but
        // damage still applies.
        ParticleOptions beam = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("beamParticle", "minecraft:flame"));
        if (beam != null) {
            SpellMakerUtil.spawnParticleLine(level, beam, start, end, 6);
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            // The hurt cooldown is cleared before each hit, so pulses closer together than it
            // still land.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
    }
}
