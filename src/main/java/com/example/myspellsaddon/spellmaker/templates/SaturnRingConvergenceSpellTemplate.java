/*
 * Plays a staged spell around one point found at cast. converge draws tilted particle rings and a
 * core burst, damages a circle around the point, and reschedules itself with stage + 1 after
 * stageDelayTicks. Each stage's base radius is startRadius minus stage times shrinkPerStage, so
 * the rings tighten from stage to stage. The last stage adds a 4-block collapse damage and ends
 * the chain. The centre and both resolved particles are captured once, while the numeric
 * parameters are reread every stage, and the chain stops early if the caster's m_6084_ check
 * fails.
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

/**
 * Saturn — Ring Convergence (mythic). Tilted particle rings around the aimed
 * point shrink stage by stage, damaging the area each stage, and end in a
 * final collapse.
 */
public class SaturnRingConvergenceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "saturn_ring_convergence"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Saturn's Ring Convergence"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("ringParticle", "minecraft:end_rod", "Ring Particle"),
                ParamDef.particleParam("coreParticle", "minecraft:portal", "Core Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("ringCount", 4, "Orbital Rings"),
                ParamDef.floatParam("startRadius", 9.0f, "Starting Ring Radius"),
                ParamDef.floatParam("shrinkPerStage", 1.5f, "Radius Shrink"),
                ParamDef.intParam("stages", 6, "Convergence Stages"),
                ParamDef.intParam("stageDelayTicks", 8, "Stage Delay"),
                ParamDef.floatParam("stageDamage", 3.0f, "Stage Damage"),
                ParamDef.floatParam("collapseDamage", 22.0f, "Collapse Damage")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The targeting range is a fixed 18, and the point is computed only once, so later stages
        // never follow moving targets.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);
        // Either particle may resolve to null; converge then skips that drawing, but the stage
        // damage still happens.
        ParticleOptions ring = SpellMakerUtil.resolveParticle(p.getResourceLocation("ringParticle", "minecraft:end_rod"));
        ParticleOptions core = SpellMakerUtil.resolveParticle(p.getResourceLocation("coreParticle", "minecraft:portal"));
        converge(level, caster, p, center, ring, core, 0);
    }

    private void converge(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                          ParticleOptions ring, ParticleOptions core, int stage) {
        if (!caster.m_6084_()) return;
        // Clamped to 1..8: 0 gives one ring and 12 gives eight.
        int ringCount = Math.max(1, Math.min(8, p.getInt("ringCount", 4)));
        int stages = Math.max(1, p.getInt("stages", 6));
        // With defaults, stage 0 gives 9.0 and stage 5 gives 1.5. With stages 8, stage 7 gives
        // -1.5, which the per-ring and damage clamps below absorb.
        double stageRadius = p.getFloat("startRadius", 9.0f) - stage * p.getFloat("shrinkPerStage", 1.5f);

        for (int r = 0; r < ringCount; r++) {
            // Each outer ring sits 0.7 farther out and no radius goes below 1; at stage 5 with
            // defaults the rings are 1.5, 2.2, 2.9 and 3.6.
            double radius = Math.max(1.0, stageRadius + r * 0.7);
            double tilt = r * 0.22;
            for (int i = 0; i < 42; i++) {
                // There are 42 evenly spaced points per ring, and the whole pattern is rotated by
                // 0.35 rad per stage and 1 rad per ring, so rings and stages do not line up.
                double a = i * Math.PI * 2 / 42 + stage * 0.35 + r;
                double x = Math.cos(a) * radius;
                double z = Math.sin(a) * radius;
                // Tilt grows by 0.22 rad per ring, so ring 0 is flat; ring 3 at radius 3.6 rises
                // at most about sin(0.66) × 3.6 × 0.25 ≈ 0.55.
                double y = Math.sin(a) * Math.sin(tilt) * radius * 0.25;
                if (ring != null) SpellParticles.send(level, ring, center.f_82479_ + x, center.f_82480_ + 1.5 + y, center.f_82481_ + z, 1, 0, 0, 0, 0);
            }
        }
        if (core != null) SpellParticles.send(level, core, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_, 30, 0.5, 0.5, 0.5, 0.03);

        // Ring contact damage
        BranchingParticleUtil.damageArea(level, caster, center, Math.max(1.5, stageRadius * 0.35),
                p.getFloat("stageDamage", 3.0f), p.getString("school", "irons_spellbooks:evocation"));

        // With 6 stages the chain runs stages 0 to 5. Each stage deals stage damage in radius
        // max(1.5, 0.35 × stageRadius), which is 3.15 at stage 0, and stage 5 also deals the
        // collapse.
        if (stage >= stages - 1) {
            BranchingParticleUtil.damageArea(level, caster, center, 4.0,
                    p.getFloat("collapseDamage", 22.0f), p.getString("school", "irons_spellbooks:evocation"));
            return;
        }
        // The delay is clamped to at least 1 tick, so a stageDelayTicks of 0 or less still waits
        // one tick between stages.
        DelayedTaskScheduler.schedule(() ->
                converge(level, caster, p, center, ring, core, stage + 1),
                Math.max(1, p.getInt("stageDelayTicks", 8)));
    }
}
