/*
 * Runs a timed tentacle simulation around a point picked by DrawnSpellUtil.enemyFeetPoint. cast
 * fixes that center and a total tick budget. coil then reschedules itself through
 * DelayedTaskScheduler every stepDelayTicks; each step redraws the tentacles, damages entities at
 * each tip and pulls some of them inward. Once the elapsed count reaches the budget, finalCrush
 * deals one area hit instead of scheduling another step. Every step re-reads its settings from the
 * same ParamValues, while the center, caster and budget travel in the scheduled lambda.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
 * Leviathan Undertow Coil — a ring of tentacles around the target point coils alternately inward and
 * outward. Entities touched by a tentacle tip take contact damage and, while that tentacle coils inward,
 * are pulled toward the center. After the configured number of coil cycles a final crush burst hits
 * everything around the center.
 */
public class LeviathanUndertowCoilSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound for tentacleCount in coil, which also raises the count to at least 2, so each
     * step does between 2 and 32 particle lines and radius queries.
     */
    private static final int MAX_TENTACLE_COUNT = 32;

    @Override public String id() { return "leviathan_undertow_coil"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Leviathan Undertow Coil"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("tentacleParticle", "minecraft:squid_ink", "Tentacle Particle"),
                ParamDef.particleParam("crushParticle", "minecraft:bubble_pop", "Final Crush Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("tentacleCount", 8, "Tentacle Count (must be even for alternating pull/push)"),
                ParamDef.floatParam("baseRadius", 5.0F, "Tentacle Base Radius"),
                ParamDef.floatParam("coilAmplitude", 2.5F, "Inward/Outward Coil Amplitude"),
                ParamDef.intParam("periodTicks", 14, "Coil Half-Cycle Period (ticks)"),
                ParamDef.intParam("coilCycles", 3, "Number of Coil Cycles Before Final Crush"),
                ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
                ParamDef.floatParam("coilDamage", 2.0F, "Per-Tick Coil Contact Damage"),
                ParamDef.floatParam("pullStrength", 0.15F, "Inward Pull Force Applied to Caught Entities"),
                ParamDef.floatParam("crushDamage", 20.0F, "Final Crush Damage"),
                ParamDef.floatParam("crushRadius", 4.0F, "Final Crush Radius"),
                ParamDef.floatParam("collisionRadius", 1.0F, "Tentacle Tip Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Shared spell-only parameters are appended after this template's own entries, so they
        // always follow them in the returned list.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports true, the cast ends here and no coil simulation
        // starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 spiralCenter = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0F);
        // The budget is periodTicks × coilCycles, and both are at least 1. With defaults it is 14
        // × 3 = 42, so steps run at elapsed 0, 2, …, 42 (22 steps), and the crush follows the step
        // at 42.
        int periodTicks = Math.max(1, values.getInt("periodTicks", 14));
        int coilCycles = Math.max(1, values.getInt("coilCycles", 3));
        coil(level, caster, values, spiralCenter, 0, periodTicks * coilCycles);
    }

    private void coil(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, int elapsed, int totalTicks) {
        // A failed m_6084_ check ends the chain silently: nothing is rescheduled and the final
        // crush never happens.
        if (!caster.m_6084_()) {
            return;
        }

        int tentacleCount = Math.min(MAX_TENTACLE_COUNT, Math.max(2, values.getInt("tentacleCount", 8)));
        double baseRadius = values.getFloat("baseRadius", 5.0F);
        double coilAmplitude = values.getFloat("coilAmplitude", 2.5F);
        int periodTicks = Math.max(1, values.getInt("periodTicks", 14));
        float collisionRadius = values.getFloat("collisionRadius", 1.0F);
        float pullStrength = values.getFloat("pullStrength", 0.15F);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions tentacleParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("tentacleParticle", "minecraft:squid_ink"));

        for (int i = 0; i < tentacleCount; i++) {
            double baseAngle = (Math.PI * 2.0 * i) / tentacleCount;
            // Even- and odd-indexed tentacles move in opposite phase. With elapsed 10 and period
            // 14, the sine is about −0.975, so even tentacles sit at 5 − 2.44 = 2.56 and odd ones
            // at 7.44.
            double sign = (i % 2 == 0) ? 1.0 : -1.0;
            double coilOffset = sign * coilAmplitude * Math.sin((Math.PI * 2.0 * elapsed) / periodTicks);
            double currentRadius = baseRadius + coilOffset;

            Vec3 baseAnchor = center.m_82520_(Math.cos(baseAngle) * baseRadius, 0.0, Math.sin(baseAngle) * baseRadius);
            // The tip rises with the size of the offset. At the full 2.5 amplitude it sits 1.2 +
            // 0.625 = 1.825 above the center.
            Vec3 tip = center.m_82520_(Math.cos(baseAngle) * currentRadius, 1.2 + Math.abs(coilOffset) * 0.25, Math.sin(baseAngle) * currentRadius);

            if (tentacleParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, tentacleParticle, baseAnchor, tip, 8);
            }

            float coilDamage = values.getFloat("coilDamage", 2.0F);
            // An entity inside collisionRadius of several tips is damaged once per tip on the same
            // step.
            for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, tip, collisionRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, coilDamage, school, values);
                // Only a tentacle currently inside its base radius pulls. The pull aims at the
                // center point, so it has a vertical component as well.
                if (coilOffset < 0.0) {
                    Vec3 pullVec = center.m_82546_(hit.m_20182_());
                    // Entities already almost at the center are skipped, so a near-zero vector is
                    // never normalized.
                    if (pullVec.m_82556_() > 1.0E-4) {
                        Vec3 pullDir = pullVec.m_82541_().m_82490_(pullStrength);
                        hit.m_20256_(hit.m_20184_().m_82520_(pullDir.f_82479_, pullDir.f_82480_, pullDir.f_82481_));
                        hit.f_19864_ = true;
                    }
                }
            }
        }

        int stepDelayTicks = Math.max(1, values.getInt("stepDelayTicks", 2));
        // The check comes after the tentacle pass, so the step at elapsed equal to totalTicks
        // still draws and deals damage before the crush.
        if (elapsed >= totalTicks) {
            finalCrush(level, caster, values, center);
            return;
        }

        // elapsed advances by the same amount as the scheduling delay, so it follows the ticks
        // actually waited.
        DelayedTaskScheduler.schedule(() -> coil(level, caster, values, center, elapsed + stepDelayTicks, totalTicks), stepDelayTicks);
    }

    /**
     * Runs once at the end of the chain and does not re-check the caster. It sends a burst
     * centered 1 block above the center, with spreads scaled from crushRadius (1.6 for the default
     * 4).
     */
    private void finalCrush(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center) {
        ParticleOptions crushParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("crushParticle", "minecraft:bubble_pop"));
        float crushRadius = values.getFloat("crushRadius", 4.0F);

        if (crushParticle != null) {
            SpellParticles.send(level, crushParticle, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 150, crushRadius * 0.4, 1.2, crushRadius * 0.4, 0.1);
        }
        float crushDamage = values.getFloat("crushDamage", 20.0F);
        String school = values.getString("school", "irons_spellbooks:ice");
        // Each entity gathered within crushRadius of the center takes crushDamage once.
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, center, crushRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, crushDamage, school, values);
        }
    }
}
