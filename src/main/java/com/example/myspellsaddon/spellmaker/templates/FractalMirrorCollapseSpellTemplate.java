/*
 * Spreads a fractal of damaging points outward from a fixed target point over delayed generations,
 * then collapses them back onto the target with one larger hit. fracture handles one generation.
 * Each point in the current layer gets a particle burst and area damage, and spawns a ring of
 * child points around it. fracture then schedules either itself with the new layer and gen + 1,
 * or, after the last generation, the collapse. The chain stops if the caster check fails at the
 * start of a generation.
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

public class FractalMirrorCollapseSpellTemplate implements SpellMakerTemplate {
    /**
     * Generation count is capped at 5 and branches at 6, so the final layer can hold up to 6^5 =
     * 7776 points.
     */
    private static final int MAX_GENERATIONS = 5;

    @Override
    public String id() {
        return "fractal_mirror_collapse";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.FRACTALS;
    }

    @Override
    public String displayName() {
        return "Fractal Mirror Collapse";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("shardParticle", "minecraft:end_rod", "Mirror Shard Particle"),
                ParamDef.particleParam("voidParticle", "minecraft:reverse_portal", "Collapse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("generations", 3, "Fractal Generations"),
                ParamDef.intParam("branchesPerGen", 3, "Branches Per Generation"),
                ParamDef.floatParam("branchSpread", 4.5f, "Branch Spread Distance"),
                ParamDef.floatParam("shardDamage", 4.0f, "Shard Impact Damage"),
                ParamDef.intParam("genDelayTicks", 5, "Generation Delay"),
                ParamDef.floatParam("collapseDamage", 24.0f, "Final Collapse Damage"),
                ParamDef.floatParam("collisionRadius", 1.5f, "Collision Thickness")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;

        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, 18f);
        ParticleOptions shardParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("shardParticle", "minecraft:end_rod"));
        ParticleOptions voidParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("voidParticle", "minecraft:reverse_portal"));

        List<Vec3> layer = new ArrayList<>();
        layer.add(target);

        fracture(level, caster, values, target, layer, shardParticle, voidParticle, 0);
    }

    private void fracture(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 target,
            List<Vec3> currentLayer, ParticleOptions shardParticle, ParticleOptions voidParticle, int gen) {
        if (!caster.m_6084_())
            return;

        // Parameters are read again in every generation. Generations are clamped to 1..5 and
        // branches to 1..6.
        int generations = Math.min(MAX_GENERATIONS, Math.max(1, values.getInt("generations", 3)));
        int branches = Math.max(1, Math.min(6, values.getInt("branchesPerGen", 3)));
        // The spread shrinks by 0.6 per generation: with the default of 4.5 it runs 4.5, 2.7,
        // 1.62.
        double spread = values.getFloat("branchSpread", 4.5f) * Math.pow(0.6, gen);

        List<Vec3> nextLayer = new ArrayList<>();

        for (Vec3 point : currentLayer) {
            if (shardParticle != null) {
                SpellParticles.send(level, shardParticle, point.f_82479_, point.f_82480_ + 1.0, point.f_82481_, 25, 0.3, 0.3, 0.3, 0.02);
            }

            // Every point deals damage, so an entity within collisionRadius of several points is
            // passed to damageArea once per point.
            BranchingParticleUtil.damageArea(level, caster, point, values.getFloat("collisionRadius", 1.5f),
                    values.getFloat("shardDamage", 4.0f), values.getString("school", "irons_spellbooks:evocation"));

            for (int i = 0; i < branches; i++) {
                // Children sit evenly around a horizontal circle at the parent's height. The whole
                // ring is rotated by 0.6 rad per generation, so successive layers don't line up.
                double angle = (Math.PI * 2 * i) / branches + (gen * 0.6);
                Vec3 nextPoint = point.m_82520_(Math.cos(angle) * spread, 0, Math.sin(angle) * spread);
                nextLayer.add(nextPoint);

                if (shardParticle != null) {
                    BranchingParticleUtil.drawPath(level, shardParticle, t -> point.m_165921_(nextPoint, t), 10);
                }
            }
        }

        // Example: with 3 generations, gens 0, 1 and 2 fracture, and gen 2 schedules the collapse.
        // The points it produces never fracture and only serve as start points for the collapse
        // paths.
        if (gen >= generations - 1) {
            // The collapse runs one delay later without re-checking the caster.
            DelayedTaskScheduler.schedule(() -> {
                if (voidParticle != null) {
                    SpellParticles.send(level, voidParticle, target.f_82479_, target.f_82480_ + 1.0, target.f_82481_, 150, 3.0, 2.0, 3.0, 0.1);
                }

                for (Vec3 finalPoint : nextLayer) {
                    if (voidParticle != null) {
                        BranchingParticleUtil.drawPath(level, voidParticle, t -> finalPoint.m_165921_(target, t), 14);
                    }
                }

                // The collapse radius is fixed at 5.0 regardless of collisionRadius.
                BranchingParticleUtil.damageArea(level, caster, target, 5.0, values.getFloat("collapseDamage", 24.0f),
                        values.getString("school", "irons_spellbooks:evocation"));
            }, Math.max(1, values.getInt("genDelayTicks", 5)));
        } else {
            // The delay is floored at 1 tick, so each generation always lands on a later tick.
            DelayedTaskScheduler.schedule(() -> fracture(level, caster, values, target, nextLayer,
                    shardParticle, voidParticle, gen + 1), Math.max(1, values.getInt("genDelayTicks", 5)));
        }
    }
}
