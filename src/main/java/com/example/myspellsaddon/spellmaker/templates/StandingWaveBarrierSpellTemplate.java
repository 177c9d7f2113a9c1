/*
 * Draws a standing wave of particles along a line through the caster's position, perpendicular to
 * the caster's horizontal facing. oscillate recomputes all 41 sample points each step:
 * displacement is amplitude × sin(kx) × cos(ωt), and it is applied vertically. Points where
 * |sin(kx)| exceeds 0.85 count as antinodes and call damageArea. Starting from tick 0, oscillate
 * reschedules itself every stepDelayTicks until the tick reaches periodTicks × cycles or the
 * caster is no longer alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
 * Standing Wave Barrier (Defense). A line barrier across the caster's facing that oscillates
 * in place, like a guitar string: nodes hold still while antinodes swing to full amplitude
 * and back. The shape is amplitude × sin(kx) × cos(ωt), so harmonicNumber sets the antinode
 * count and periodTicks the oscillation speed. Points near an antinode damage whatever they
 * touch on each step.
 */
public class StandingWaveBarrierSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "standing_wave_barrier"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Standing Wave Barrier"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("waveParticle", "minecraft:splash", "Wave Particle"),
                ParamDef.particleParam("antinodeParticle", "minecraft:bubble_pop", "Antinode Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("barrierLength", 12.0f, "Barrier Length"),
                ParamDef.intParam("harmonicNumber", 3, "Harmonic Number (Antinode Count)"),
                ParamDef.floatParam("amplitude", 2.0f, "Max Amplitude"),
                ParamDef.intParam("periodTicks", 12, "Oscillation Period Ticks"),
                ParamDef.intParam("cycles", 4, "Number Of Full Cycles"),
                ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
                ParamDef.floatParam("antinodeDamage", 3.5f, "Per-Tick Antinode Damage"),
                ParamDef.floatParam("collisionRadius", 0.8f, "Antinode Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 origin = caster.m_20182_();
        Vec3 look = caster.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        // The barrier runs along this sideways vector and is centred on the caster's own position,
        // not placed ahead of it.
        Vec3 perp = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        // Particles are resolved once here and reused by every step. The total is period × cycles,
        // e.g. 12 × 4 = 48 ticks.
        oscillate(level, caster, v, origin, perp,
                SpellMakerUtil.resolveParticle(v.getResourceLocation("waveParticle", "minecraft:splash")),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("antinodeParticle", "minecraft:bubble_pop")),
                0, Math.max(1, v.getInt("periodTicks", 12)) * Math.max(1, v.getInt("cycles", 4)));
    }

    private void oscillate(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin,
                           Vec3 perp, ParticleOptions wave, ParticleOptions antinode,
                           int tick, int totalTicks) {
        if (!caster.m_6084_()) return;
        double length = v.getFloat("barrierLength", 12.0f);
        int harmonic = Math.max(1, v.getInt("harmonicNumber", 3));
        double amplitude = v.getFloat("amplitude", 2.0f);
        int period = Math.max(1, v.getInt("periodTicks", 12));
        float radius = v.getFloat("collisionRadius", 0.8f);

        // cos(ωt) carries the whole oscillation; sin(kx) shapes the nodes.
        double time = Math.cos((2 * Math.PI / period) * tick);
        int segments = 40;
        for (int i = 0; i <= segments; i++) {
            // Maps i = 0..40 to x = −L/2..L/2; with L = 12, i = 10 gives x = −3.
            double x = (double) i / segments * length - length / 2;
            // k = nπ/L makes the shape zero at both ends, with n antinodes between. For n = 3 and
            // L = 12, the antinodes fall at x = −4, 0 and 4.
            double k = harmonic * Math.PI / length;
            double displacement = amplitude * Math.sin(k * (x + length / 2)) * time;
            Vec3 point = origin.m_82520_(perp.f_82479_ * x, displacement, perp.f_82481_ * x);
            if (wave != null) SpellParticles.send(level, wave, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
            // antinode collision: only where |sin| peaks does the barrier hit anything
            if (Math.abs(Math.sin(k * (x + length / 2))) > 0.85) {
                // Only every fourth index adds the extra burst, so an antinode zone may show one
                // burst or none.
                if (antinode != null && i % 4 == 0) SpellParticles.send(level, antinode,
                        point.f_82479_, point.f_82480_, point.f_82481_, 4, 0.1, 0.1, 0.1, 0.01);
                BranchingParticleUtil.damageArea(level, caster, point, radius,
                        v.getFloat("antinodeDamage", 3.5f), v.getString("school", "irons_spellbooks:ice"));
            }
        }

        // tick advances by step and the next call is delayed by step ticks, so tick tracks elapsed
        // game ticks. The stop check comes after drawing, so with 48 ticks and step 2, frames are
        // drawn at 0, 2, … 48.
        int step = Math.max(1, v.getInt("stepDelayTicks", 2));
        if (tick >= totalTicks) return;
        DelayedTaskScheduler.schedule(
                () -> oscillate(level, caster, v, origin, perp, wave, antinode, tick + step, totalTicks), step);
    }
}
