/*
 * Defines the "lissajous_comet_weave" template. cast fixes a target point once, resolves the two
 * particles, and starts weave at step 0. Each weave call draws the comet at its point on the
 * curve, damages around it and reschedules itself. Once t reaches totalTicks, it instead draws the
 * dive onto the target and deals the area hit. All numeric parameters are reread from ParamValues
 * on every step.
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

/** A comet traces a Lissajous loop above the target, damaging whatever it passes through,
 * then dives onto the target's feet for an area hit. */
public class LissajousCometWeaveSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "lissajous_comet_weave"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Lissajous Comet Weave"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("cometParticle", "minecraft:end_rod", "Comet Particle"),
                ParamDef.particleParam("diveParticle", "minecraft:flame", "Dive Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("horizontalAmplitude", 5F, "Horizontal Amplitude"),
                ParamDef.floatParam("verticalAmplitude", 3F, "Vertical Amplitude"),
                ParamDef.intParam("freqA", 3, "Horizontal Frequency"),
                ParamDef.intParam("freqB", 2, "Vertical Frequency"),
                ParamDef.floatParam("phaseDeltaDegrees", 90F, "Phase Delta"),
                ParamDef.floatParam("heightOffset", 6F, "Base Height Above Target"),
                ParamDef.intParam("totalTicks", 60, "Total Weave Ticks"),
                ParamDef.intParam("stepDelayTicks", 1, "Sim Step Delay"),
                ParamDef.floatParam("trailDamage", 2.5F, "Per-Tick Trail Damage"),
                ParamDef.floatParam("diveRadius", 4F, "Dive Impact Radius"),
                ParamDef.floatParam("diveDamage", 24F, "Dive Impact Damage"),
                ParamDef.floatParam("collisionRadius", 1F, "Comet Trail Collision Thickness")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The search distance is a fixed 18 and is not taken from any parameter.
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, 18F);
        // Particles are resolved once here and passed along unchanged through every step; either
        // may be null.
        weave(level, caster, v, target,
                SpellMakerUtil.resolveParticle(v.getResourceLocation("cometParticle", "minecraft:end_rod")),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("diveParticle", "minecraft:flame")), 0);
    }

    private void weave(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 target,
                       ParticleOptions comet, ParticleOptions dive, int t) {
        // If the caster fails m_6084_ mid-weave, the chain stops and the dive never happens.
        if (!caster.m_6084_()) return;
        int total = Math.max(1, v.getInt("totalTicks", 60));
        double ax = v.getFloat("horizontalAmplitude", 5F);
        double ay = v.getFloat("verticalAmplitude", 3F);
        // Both frequencies are at least 1; freqB has no upper limit.
        double fa = Math.max(1, v.getInt("freqA", 3));
        double fb = Math.max(1, v.getInt("freqB", 2));
        double phase = Math.toRadians(v.getFloat("phaseDeltaDegrees", 90F));
        double h = v.getFloat("heightOffset", 6F);
        float collisionR = v.getFloat("collisionRadius", 1F);

        // Lissajous parametric loop above the target; each call advances the weave by the step delay.
        double theta = 2 * Math.PI * t / total;
        double dx = ax * Math.sin(fa * theta);
        // At θ = π/2 with the defaults, dx = 5·sin(3π/2) = −5 and dz = 5·cos(3π/4) ≈ −3.54, and
        // the height offset is 6 + 3·sin(π + π/2) = 3.
        double dz = ax * Math.cos(fa * theta * 0.5);
        Vec3 pos = target.m_82520_(dx, h + ay * Math.sin(fb * theta + phase), dz);

        if (comet != null) SpellParticles.send(level, comet, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.15, 0.15, 0.15, 0.01);
        // Trail damage is also applied at the final step's position, before the dive check below.
        BranchingParticleUtil.damageArea(level, caster, pos, collisionR, v.getFloat("trailDamage", 2.5F),
                v.getString("school", "irons_spellbooks:evocation"));

        // After the loop completes, dive onto the target and detonate.
        int stepDelay = Math.max(1, v.getInt("stepDelayTicks", 1));
        if (t >= total) {
            if (dive != null) {
                // The dive path runs from the last comet point to the target, using 20 as the
                // drawPath count.
                BranchingParticleUtil.drawPath(level, dive, progress -> pos.m_165921_(target, progress), 20);
                SpellParticles.send(level, dive, target.f_82479_, target.f_82480_ + 0.5, target.f_82481_, 130, 2.0, 1.0, 2.0, 0.1);
            }
            // The dive damage is applied even when the dive particle is null, so a missing
            // particle only removes the visuals.
            BranchingParticleUtil.damageArea(level, caster, target, v.getFloat("diveRadius", 4F),
                    v.getFloat("diveDamage", 24F), v.getString("school", "irons_spellbooks:evocation"));
            return;
        }
        DelayedTaskScheduler.schedule(() -> weave(level, caster, v, target, comet, dive, t + stepDelay), stepDelay);
    }
}
