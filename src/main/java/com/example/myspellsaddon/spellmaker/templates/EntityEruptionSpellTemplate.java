/*
 * Builds a line of ground eruptions running from the caster toward the point given by
 * DrawnSpellUtil.enemyGroundPoint, optionally fanned into several lanes. cast clamps the
 * parameters and plays one sound. Then, for every lane and every spaced point, it schedules a
 * separate task on DelayedTaskScheduler. When a task runs, it snaps its point to the ground, emits
 * crack particles there and spawns the configured entity through EntitySpellUtil. The delay grows
 * with the step number, so the eruption travels outward, and all lanes share the same delays so
 * they advance side by side.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns entities in lines that erupt from the ground, one after another, with crack particles
 * at each point.
 */
public class EntityEruptionSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "entity_eruption";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Entity Eruption";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:evoker_fangs", "Erupting Entity"),
                ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Crack Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 18f, "Length"),
                ParamDef.floatParam("spacing", 1.2f, "Spacing"),
                ParamDef.intParam("stepTicks", 2, "Ticks Between Each"),
                ParamDef.intParam("lanes", 1, "Lanes (fanned out)"),
                ParamDef.floatParam("upward", 0f, "Upward Launch Speed")));
        p.addAll(EntitySpellUtil.spawnParams());
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:campfire_cosy_smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports that it handled the cast, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 end = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 18f));
        Vec3 start = caster.m_20182_();
        Vec3 span = new Vec3(end.f_82479_ - start.f_82479_, 0, end.f_82481_ - start.f_82481_);
        double length = span.m_82553_();
        // The line is capped by both the configured range and the measured length, but it is never
        // shorter than 2: with range 18, an end 10 away gives 10 and an end 1 away gives 2.
        double actualRange = Math.max(2.0, Math.min(values.getFloat("range", 18f), length));
        // If start and end coincide horizontally, span gives no usable direction, so the caster's
        // flat facing is used instead.
        Vec3 forward = span.m_82556_() < 1.0e-4 ? SpellFx.flatForward(caster) : span.m_82541_();

        int lanes = Math.max(1, Math.min(7, values.getInt("lanes", 1)));
        // Spacing is kept at 0.4 or more, so the division below stays finite and positive.
        double spacing = Math.max(0.4f, values.getFloat("spacing", 1.2f));
        int stepTicks = Math.max(0, values.getInt("stepTicks", 2));
        ParticleOptions particle = SpellFx.particle(values, "particle",
                "minecraft:campfire_cosy_smoke", ParticleTypes.f_123777_);
        String school = values.getString("school", "irons_spellbooks:evocation");

        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.evoker.prepare_attack", 1.2f, 0.9f);

        for (int lane = 0; lane < lanes; lane++) {
            // Lanes are spread evenly across 0.9 radians centred on forward: with 3 lanes the
            // offsets are -0.45, 0 and 0.45, and a single lane gets 0.
            double laneOffset = (lanes == 1) ? 0 : ((double) lane / (lanes - 1) - 0.5) * 0.9;
            // Rotate the forward vector to the per-lane angle.
            Vec3 laneForward = new Vec3(
                    forward.f_82479_ * Math.cos(laneOffset) - forward.f_82481_ * Math.sin(laneOffset), 0,
                    forward.f_82479_ * Math.sin(laneOffset) + forward.f_82481_ * Math.cos(laneOffset));
            // With range 18 and spacing 1.2 this gives 15 points, the last one 18 blocks out.
            int segments = (int) Math.floor(actualRange / spacing);
            // Steps start at 1, so nothing erupts at the caster's feet and the first point waits
            // stepTicks; a stepTicks of 0 fires every point at once.
            for (int step = 1; step <= segments; step++) {
                double dist = step * spacing;
                Vec3 point = start.m_82549_(laneForward.m_82490_(dist));
                DelayedTaskScheduler.schedule(() -> {
                    // Ground snapping and the upward value are evaluated when the task runs, not
                    // when it is scheduled, so terrain changes in between are picked up.
                    Vec3 ground = SpellMakerUtil.groundSnap(level, caster, point);
                    SpellParticles.send(level, particle, ground.f_82479_, ground.f_82480_ + 0.1, ground.f_82481_,
                            3, 0.2, 0.05, 0.2, 0.01);
                    EntitySpellUtil.spawn(level, caster, values, "minecraft:evoker_fangs", ground,
                            new Vec3(0, Math.max(0f, values.getFloat("upward", 0f)), 0), school);
                }, step * stepTicks);
            }
        }
    }
}
