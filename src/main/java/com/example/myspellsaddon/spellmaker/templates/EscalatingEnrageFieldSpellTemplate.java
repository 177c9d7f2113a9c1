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

/**
 * "Escalating Enrage Field" — a timed field around the caster that pulses every
 * {@code tickInterval} ticks, damaging everything within {@code radius}. Each pulse deals
 * the base damage plus {@code damageGrowthPerPulse} times the number of earlier pulses.
 *
 * <p>The channel runs on {@link DelayedTaskScheduler#schedule}, one tick at a time, until
 * the caster dies or {@code channelTicks} (clamped to 1..{@value #MAX_CHANNEL_TICKS}) have
 * passed. {@code tickInterval} is clamped to at least 1.
 */
public class EscalatingEnrageFieldSpellTemplate implements SpellMakerTemplate {
    /** Upper bound on the channel duration, in ticks. */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "escalating_enrage_field"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Escalating Enrage Field"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:flame", "Field Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 15, "Ticks Between Each Pulse"),
                ParamDef.floatParam("radius", 5f, "Field Radius Around the Caster"),
                ParamDef.floatParam("baseDamagePerPulse", 2f, "Damage on the FIRST Pulse"),
                ParamDef.floatParam("damageGrowthPerPulse", 1.5f, "Extra Damage Added to EVERY Subsequent Pulse (cumulative, not reset)"),
                // Damage over time
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Example: channelTicks 500 becomes 200, and 0 or negative becomes 1.
        int totalTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 100)));
        channelTick(level, caster, v, 0, totalTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues v, int tick, int totalTicks) {
        // Each run schedules the next tick, so the loop ends only here, when the caster is dead or
        // the tick count is reached.
        if (!caster.isAlive() || tick >= totalTicks) return;
        // The interval is read on every tick and floored at 1 so the modulo never divides by zero.
        int interval = Math.max(1, v.getInt("tickInterval", 15));
        if (tick % interval == 0) {
            // tick / interval is the index of this pulse, which drives the escalation.
            pulse(level, caster, v, tick / interval);
        }
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, v, tick + 1, totalTicks), 1);
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues v, int pulseIndex) {
        // The centre is re-read on every pulse, so the field follows the caster.
        Vec3 center = caster.position();
        float radius = v.getFloat("radius", 5f);
        // Example: base 2 and growth 1.5 give 2, 3.5, 5, ... ; pulse 6 deals 11.
        float damage = v.getFloat("baseDamagePerPulse", 2f) + v.getFloat("damageGrowthPerPulse", 1.5f) * pulseIndex;
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, center.x, center.y + 0.2, center.z, v, particle);
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
    }

}
