/*
 * Runs a shrinking whirlpool. cast() fixes a center once from DrawnSpellUtil.enemyFeetPoint with
 * 18.0f, and each spin() call is one rotation: it draws a particle ring and damages the area at
 * the current radius. Each call schedules the next rotation through DelayedTaskScheduler until the
 * last one, which schedules a single collapse blast instead. The center, values and resolved
 * particles are captured and reused across all calls, and a failed m_6084_ check on the caster
 * ends the chain.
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

public class AbyssalMaelstromSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "abyssal_maelstrom"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MYTHIC; }

    @Override
    public String displayName() { return "Abyssal Maelstrom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("swirlParticle", "minecraft:bubble_column_up", "Whirlpool Particle"),
                ParamDef.particleParam("collapseParticle", "minecraft:bubble_pop", "Collapse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("rotations", 6, "Spiral Rotations"),
                ParamDef.floatParam("startRadius", 8.0f, "Starting Radius"),
                ParamDef.floatParam("shrinkPerRotation", 1.1f, "Radius Shrink Per Rotation"),
                ParamDef.floatParam("rotationDamage", 4.0f, "Per-Rotation Damage"),
                ParamDef.intParam("rotationDelayTicks", 4, "Rotation Delay"),
                ParamDef.floatParam("collapseRadius", 3.0f, "Collapse Radius"),
                ParamDef.floatParam("collapseDamage", 24.0f, "Collapse Damage")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, entity, 18.0f);
        ParticleOptions swirl = SpellMakerUtil.resolveParticle(values.getResourceLocation("swirlParticle", "minecraft:bubble_column_up"));
        ParticleOptions collapse = SpellMakerUtil.resolveParticle(values.getResourceLocation("collapseParticle", "minecraft:bubble_pop"));
        // Rotation 0 runs at once, on the casting tick.
        spin(level, entity, values, center, swirl, collapse, 0);
    }

    private void spin(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      ParticleOptions swirl, ParticleOptions collapse, int rotation) {
        if (!caster.m_6084_()) return;
        int rotations = java.lang.Math.max(1, values.getInt("rotations", 6));
        // The radius shrinks linearly per rotation and never drops below 0.8. With the defaults it
        // goes 8.0, 6.9, 5.8, 4.7, 3.6, 2.5 for rotations 0 to 5. A shrink of 5 would already
        // reach the 0.8 floor at rotation 2.
        double radius = java.lang.Math.max(0.8,
                values.getFloat("startRadius", 8.0f) - rotation * values.getFloat("shrinkPerRotation", 1.1f));
        if (swirl != null) {
            // Each ring uses 40 single particles spaced evenly, 9 degrees apart.
            int segments = 40;
            for (int i = 0; i < segments; i++) {
                // Each rotation offsets the ring by 0.5 radians, so successive rings appear to
                // turn.
                double angle = (Math.PI * 2 * i / segments) + rotation * 0.5;
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                // Height wobbles twice per lap, between 0.5 and 0.1 below the center's y.
                double y = center.f_82480_ + (-0.3 + Math.sin(angle * 2.0) * 0.2);
                SpellParticles.send(level, swirl, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        float rotationDamage = values.getFloat("rotationDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        // damageArea is called once per rotation at that rotation's radius, so the spiral tightens
        // its damage area step by step.
        BranchingParticleUtil.damageArea(level, caster, center, radius, rotationDamage, school);
        // rotations is floored at 1, so even a single rotation reaches the collapse. Spins land at
        // ticks 0, 4, …, 20 with the defaults, and the collapse comes one delay later, at 24.
        if (rotation >= rotations - 1) {
            DelayedTaskScheduler.schedule(() -> {
                if (collapse != null) {
                    SpellParticles.send(level, collapse, center.f_82479_, center.f_82480_, center.f_82481_, 120, 1.5, 0.8, 1.5, 0.08);
                }
                // The collapse uses its own radius and damage, independent of how far the spiral
                // has shrunk.
                BranchingParticleUtil.damageArea(level, caster, center, values.getFloat("collapseRadius", 3.0f),
                        values.getFloat("collapseDamage", 24.0f), school);
            }, java.lang.Math.max(1, values.getInt("rotationDelayTicks", 4)));
        } else {
            DelayedTaskScheduler.schedule(() -> spin(level, caster, values, center, swirl, collapse, rotation + 1),
                    java.lang.Math.max(1, values.getInt("rotationDelayTicks", 4)));
        }
    }
}
