/*
 * Draws a ring of moon particles above a fixed enemy point in four phases, showing a wider arc
 * each time and damaging the area on every phase. cast resolves the center and both particles
 * once, then calls phase with phase 0. Each phase schedules the next one after phaseDelayTicks.
 * Phases 0 to 2 deal phaseDamage within the radius, and phase 3 draws the whole ring, deals
 * fullDamage over 1.35 times the radius and schedules nothing more.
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

/** Unique template: a moon waxes through its phases, damaging on each one, and the full moon strikes a wider area. */
public class LunarPhaseCascadeSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "lunar_phase_cascade"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Lunar Phase Cascade"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> values = new ArrayList<>(List.of(
                ParamDef.particleParam("moonParticle", "minecraft:end_rod", "Moon Particle"),
                ParamDef.particleParam("sparkParticle", "minecraft:glow", "Moon Spark"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("radius", 7.0F, "Moon Radius"),
                ParamDef.floatParam("phaseDamage", 4.0F, "Phase Damage"),
                ParamDef.floatParam("fullDamage", 20.0F, "Full Moon Damage"),
                ParamDef.intParam("phaseDelayTicks", 12, "Phase Delay")));
        values.addAll(SpellMakerUtil.spellOnlyParams());
        return values;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // The search distance is fixed at 18 and is not a parameter. The center is never updated,
        // so later phases hit where the enemy stood at cast time.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, entity, 18.0F);
        phase(level, entity, values, center, SpellMakerUtil.resolveParticle(values.getResourceLocation("moonParticle", "minecraft:end_rod")),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("sparkParticle", "minecraft:glow")), 0);
    }

    private void phase(ServerLevel level, LivingEntity entity, ParamValues values, Vec3 center, ParticleOptions moon, ParticleOptions sparks, int phase) {
        // The cascade stops if the caster's m_6084_ becomes false between phases.
        if (!entity.m_6084_()) return;
        float radius = values.getFloat("radius", 7.0F);
        String school = values.getString("school", "irons_spellbooks:ice");
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            // The ring has 48 segments of 7.5 degrees each. Phase 0 shows segments 0 to 5. Phase 1
            // shows segments whose cos is above 0.35, up to 67.5 degrees either side of angle 0
            // (19 segments). Phase 2 shows about the half with positive cos, and phase 3 shows all
            // 48.
            boolean visible = switch (phase) {
                case 0 -> i < 6;
                case 1 -> Math.cos(angle) > 0.35;
                case 2 -> Math.cos(angle) > 0.0;
                default -> true;
            };
            // resolveParticle results are null-checked, so a missing particle only skips the
            // drawing while the damage still applies.
            if (visible && moon != null) {
                SpellParticles.send(level, moon, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 2.0,
                        center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
            }
        }
        if (sparks != null) SpellParticles.send(level, sparks, center.f_82479_, center.f_82480_ + 2.0, center.f_82481_, 35, radius * 0.3, 0.2, radius * 0.3, 0.02);
        // With the defaults, an enemy that stays inside takes 4 on each of phases 0, 1 and 2, then
        // 20 on phase 3 over a radius of 7 × 1.35 = 9.45.
        if (phase < 3) {
            BranchingParticleUtil.damageArea(level, entity, center, radius, values.getFloat("phaseDamage", 4.0F), school);
            // The delay is clamped to at least 1 tick.
            DelayedTaskScheduler.schedule(() -> phase(level, entity, values, center, moon, sparks, phase + 1),
                    Math.max(1, values.getInt("phaseDelayTicks", 12)));
        } else {
            BranchingParticleUtil.damageArea(level, entity, center, radius * 1.35F, values.getFloat("fullDamage", 20.0F), school);
        }
    }
}
