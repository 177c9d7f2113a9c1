/*
 * Runs a two-star orbit around a fixed point chosen by DrawnSpellUtil.enemyFeetPoint, stepping a
 * simulated tick counter through self-scheduling calls to orbit. cast resolves the three particles
 * once and starts the chain at tick 0. Each step places both stars on one circle at different
 * angular speeds and emits their particles. When the combined sine of their angles is large
 * enough, the step bursts a pulse at the center and damages the area around it. The chain reuses
 * the same center, particles and params until the counter passes totalTicks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

public class BinaryPulsarBeatSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "binary_pulsar_beat"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Binary Pulsar Beat"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("starAParticle", "minecraft:end_rod", "Star A Particle"),
                ParamDef.particleParam("starBParticle", "minecraft:soul_fire_flame", "Star B Particle"),
                ParamDef.particleParam("beatParticle", "minecraft:flash", "Beat Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("orbitRadius", 6.0f, "Orbit Radius"),
                ParamDef.intParam("periodATicks", 18, "Star A Orbit Period"),
                ParamDef.intParam("periodBTicks", 22, "Star B Orbit Period"),
                ParamDef.intParam("totalTicks", 80, "Total Duration Ticks"),
                ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
                ParamDef.floatParam("beatThreshold", 1.5f, "Constructive Beat Threshold"),
                ParamDef.floatParam("beatDamage", 8.0f, "Beat Pulse Damage"),
                ParamDef.floatParam("beatRadius", 3.0f, "Beat Pulse Radius")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When tryBoundSpellOverride returns true, none of the orbit logic below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The center is computed once and shared by every later step, so the orbit does not follow
        // anything that moves afterwards.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);
        orbit(level, caster, params, center,
                SpellMakerUtil.resolveParticle(params.getResourceLocation("starAParticle", "minecraft:end_rod")),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("starBParticle", "minecraft:soul_fire_flame")),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("beatParticle", "minecraft:flash")),
                0);
    }

    /**
     * One simulation step. tick is simulated time and advances by stepDelay per call, so the orbit
     * periods are measured in game ticks rather than in calls.
     */
    private void orbit(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                       ParticleOptions pA, ParticleOptions pB, ParticleOptions beat, int tick) {
        // Ends the chain without rescheduling once caster.m_6084_() is false.
        if (!caster.m_6084_()) return;
        double radius = params.getFloat("orbitRadius", 6.0f);
        // Both periods are floored at 1 so the angle formulas below never divide by zero.
        int periodA = Math.max(1, params.getInt("periodATicks", 18));
        int periodB = Math.max(1, params.getInt("periodBTicks", 22));
        // With the defaults at tick 18, angA has made one full turn (2π) while angB is only at
        // 2π·18/22 ≈ 5.14 rad. The drift between them is what produces the beats.
        double angA = 2 * Math.PI * tick / periodA;
        double angB = 2 * Math.PI * tick / periodB;
        Vec3 posA = center.m_82520_(Math.cos(angA) * radius, 1.5, Math.sin(angA) * radius);
        Vec3 posB = center.m_82520_(Math.cos(angB) * radius, 1.5, Math.sin(angB) * radius);
        if (pA != null) SpellParticles.send(level, pA, posA.f_82479_, posA.f_82480_, posA.f_82481_, 10, 0.2, 0.2, 0.2, 0.015);
        if (pB != null) SpellParticles.send(level, pB, posB.f_82479_, posB.f_82480_, posB.f_82481_, 10, 0.2, 0.2, 0.2, 0.015);
        // This value ranges from 0 to 2 and is high only when both stars sit near the same side.
        // For example, at tick 4 the sines are sin(2π·4/18) ≈ 0.98 and sin(2π·4/22) ≈ 0.91, which
        // sum to 1.89 and reach the default 1.5. Because of abs, both stars near the opposite side
        // also count.
        double interference = Math.abs(Math.sin(angA) + Math.sin(angB));
        float threshold = params.getFloat("beatThreshold", 1.5f);
        // A threshold above 2 never fires, and one at 0 or below fires every step. Area damage is
        // applied even when the beat particle failed to resolve.
        if (interference >= threshold) {
            if (beat != null) {
                SpellParticles.send(level, beat, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_, 40,
                        radius * 0.3, 1.0, radius * 0.3, 0.06);
            }
            BranchingParticleUtil.damageArea(level, caster, center,
                    params.getFloat("beatRadius", 3.0f),
                    params.getFloat("beatDamage", 8.0f),
                    params.getString("school", "irons_spellbooks:evocation"));
        }
        // These are read every step, so the values in params at each call decide when the chain
        // stops.
        int totalTicks = Math.max(1, params.getInt("totalTicks", 80));
        int stepDelay = Math.max(1, params.getInt("stepDelayTicks", 2));
        // Checked after this step's effects, so the step at tick equal to totalTicks still runs.
        // With the defaults, ticks 0, 2, … 80 give 41 steps.
        if (tick >= totalTicks) return;
        int next = tick + stepDelay;
        // The scheduler delay equals the simulated advance, keeping simulated time matched to game
        // ticks.
        DelayedTaskScheduler.schedule(() -> orbit(level, caster, params, center, pA, pB, beat, next), stepDelay);
    }
}
