/*
 * Shows a half-moon above an enemy's feet that is eclipsed over phaseSteps steps. Each step also
 * draws a particle path down to the ground and deals a damaging pulse there, and a delayed eclipse
 * blast follows the last step. cast fixes the ground point and places the moon moonHeight above
 * it, then calls phase with step 0. Each phase schedules the next after phaseDelayTicks. The last
 * step schedules the blast instead.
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

/** Advanced template: a moon above the target is eclipsed step by step, pulsing damage below, ending in an eclipse burst. */
public class LunarPhaseEclipseSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "lunar_phase_eclipse"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.ADVANCED; }

    @Override
    public String displayName() { return "Lunar Phase Eclipse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> values = new ArrayList<>(List.of(
                ParamDef.particleParam("moonParticle", "minecraft:end_rod", "Moon Particle"),
                ParamDef.particleParam("eclipseParticle", "minecraft:soul_fire_flame", "Eclipse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("moonHeight", 10.0F, "Moon Sky Height"),
                ParamDef.floatParam("moonRadius", 2.5F, "Moon Radius"),
                ParamDef.intParam("phaseSteps", 5, "Phase Steps"),
                ParamDef.floatParam("phasePulseDamage", 4.5F, "Phase Pulse Damage"),
                ParamDef.intParam("phaseDelayTicks", 7, "Phase Delay"),
                ParamDef.floatParam("eclipseRadius", 6.0F, "Eclipse Radius"),
                ParamDef.floatParam("eclipseDamage", 27.0F, "Eclipse Damage"),
                ParamDef.floatParam("collisionRadius", 2.5F, "Phase Pulse Collision Thickness")));
        values.addAll(SpellMakerUtil.spellOnlyParams());
        return values;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        Vec3 feet = DrawnSpellUtil.enemyFeetPoint(level, entity, 18.0F);
        Vec3 moon = feet.m_82520_(0.0, values.getFloat("moonHeight", 10.0F), 0.0);
        phase(level, entity, values, feet, moon,
                SpellMakerUtil.resolveParticle(values.getResourceLocation("moonParticle", "minecraft:end_rod")),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("eclipseParticle", "minecraft:soul_fire_flame")), 0);
    }

    private void phase(ServerLevel level, LivingEntity entity, ParamValues values, Vec3 ground, Vec3 moon, ParticleOptions moonParticle, ParticleOptions eclipseParticle, int step) {
        if (!entity.m_6084_()) return;
        // steps is at least 1. eclipse rises from 1/steps to exactly 1 on the last step, for
        // example 0.2, 0.4, 0.6, 0.8, 1.0 for 5 steps.
        int steps = Math.max(1, values.getInt("phaseSteps", 5));
        double radius = values.getFloat("moonRadius", 2.5F);
        double eclipse = (step + 1) / (double) steps;
        if (moonParticle != null) {
            int points = 30;
            for (int i = 0; i < points; i++) {
                // The 30 points span angles from -π/2 to π/2, so x = cos × radius is never
                // negative and only the right half of the disc is drawn.
                double angle = Math.PI * (i / (double) (points - 1)) - Math.PI / 2.0;
                // shift falls from radius × (1 − 2/steps) to −radius, and a point is kept when its
                // x lies within 0.9 × radius of shift. With radius 2.5 and 5 steps, step 0 has
                // shift 1.5 and keeps all 30 points. Step 2 has shift −0.5 and keeps only points
                // with x below 1.75. The last step has shift −2.5, which would need x below −0.25,
                // so no points are drawn.
                double shift = radius * (1.0 - eclipse * 2.0);
                double x = Math.cos(angle) * radius;
                double y = Math.sin(angle) * radius;
                if (Math.abs(x - shift) < radius * 0.9) {
                    SpellParticles.send(level, moonParticle, moon.f_82479_ + x, moon.f_82480_ + y, moon.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
                }
            }
        }
        // drawPath traces points between moon and ground through m_165921_, with 22 as its count.
        if (eclipseParticle != null) BranchingParticleUtil.drawPath(level, eclipseParticle, t -> moon.m_165921_(ground, t), 22);
        // The pulse radius grows by 0.3 per step (2.5, 2.8, 3.1, 3.4 and 3.7 with the defaults),
        // and each pulse deals phasePulseDamage.
        BranchingParticleUtil.damageArea(level, entity, ground, values.getFloat("collisionRadius", 2.5F) + step * 0.3F,
                values.getFloat("phasePulseDamage", 4.5F), values.getString("school", "irons_spellbooks:ice"));
        // The last step still deals its pulse above, then schedules the blast one phaseDelayTicks
        // later instead of another phase. The blast deals eclipseDamage over eclipseRadius, 27
        // over 6 by default.
        if (step >= steps - 1) {
            DelayedTaskScheduler.schedule(() -> {
                if (eclipseParticle != null) {
                    SpellParticles.send(level, eclipseParticle, moon.f_82479_, moon.f_82480_, moon.f_82481_, 120, radius, radius, radius, 0.1);
                    SpellParticles.send(level, eclipseParticle, ground.f_82479_, ground.f_82480_ + 1.0, ground.f_82481_, 150, 3.0, 1.5, 3.0, 0.12);
                }
                BranchingParticleUtil.damageArea(level, entity, ground, values.getFloat("eclipseRadius", 6.0F),
                        values.getFloat("eclipseDamage", 27.0F), values.getString("school", "irons_spellbooks:ice"));
            }, Math.max(1, values.getInt("phaseDelayTicks", 7)));
        } else {
            DelayedTaskScheduler.schedule(() -> phase(level, entity, values, ground, moon, moonParticle, eclipseParticle, step + 1),
                    Math.max(1, values.getInt("phaseDelayTicks", 7)));
        }
    }
}
