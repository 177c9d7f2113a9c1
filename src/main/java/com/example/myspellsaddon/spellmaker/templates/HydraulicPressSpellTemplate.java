/*
 * Runs a two-plate crush. cast picks a point from DrawnSpellUtil.enemyGroundPoint within range,
 * lifts it one block, and spawns two prop plates on a horizontal axis at right angles to the
 * caster's facing. It then calls tick, which reschedules itself once per tick through
 * DelayedTaskScheduler. Each step moves the plates inward with an ease-in and pushes nearby
 * enemies toward the centre line. On the last step it removes the plates, damages and slows
 * whoever is near the centre, and plays the impact particles and sound. All per-cast state travels
 * in tick's arguments; the template holds no fields.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hydraulic Press — two heavy plates spawn on either side of a target
 * point and close toward each other over {@code closeTicks} ticks. The
 * plates use the supplied prop visual. Anything near the centerline when
 * they shut takes {@code crushDamage} and is slowed for {@code squashTicks}.
 */
public class HydraulicPressSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "hydraulic_press";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ATTACK;
    }

    @Override
    public String displayName() {
        return "Hydraulic Press";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_block", "Plate Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24, "Range"),
                ParamDef.floatParam("gap", 5, "Starting Half-Gap Between Plates"),
                ParamDef.floatParam("depth", 2, "Crush Zone Depth"),
                ParamDef.intParam("closeTicks", 8, "Ticks to Slam Shut"),
                ParamDef.floatParam("crushDamage", 18, "Crush Damage"),
                ParamDef.intParam("squashTicks", 60, "Squashed Duration (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override reports that it handled the cast, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 24)).m_82520_(0, 1, 0);
        // Plate axis = perpendicular to caster forward, in horizontal plane.
        Vec3 forward = SpellFx.flatForward(caster);
        // (-z, 0, x) is forward turned 90 degrees in the horizontal plane; forward (0,0,1) gives
        // an axis of (-1,0,0).
        Vec3 plateAxis = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        double gap = p.getFloat("gap", 5);

        // Clamped to at least 2 so the division in tick never sees zero and the close always takes
        // at least two steps.
        int closeTicks = Math.max(2, p.getInt("closeTicks", 8));
        // Plate A starts gap blocks along +axis and plate B gap blocks along -axis, so they face
        // each other across the target.
        SpellVisualProp plateA = SpellVisualProp.spawn(level, target.m_82549_(plateAxis.m_82490_(gap)), p, "mainVisual", "minecraft:iron_block", closeTicks + 20);
        SpellVisualProp plateB = SpellVisualProp.spawn(level, target.m_82546_(plateAxis.m_82490_(gap)), p, "mainVisual", "minecraft:iron_block", closeTicks + 20);
        SpellMakerUtil.playSoundId(level, target, "minecraft:block.piston.extend", 1.2f, 0.5f);
        // Step 0 runs at once inside cast; later steps come from the scheduler.
        tick(level, caster, p, plateA, plateB, target, plateAxis, forward, 0, closeTicks);
    }

    /**
     * Runs one step of the close. Each step re-reads gap and depth from p, so it relies on p
     * staying the same for the whole cast.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues p,
                      SpellVisualProp a, SpellVisualProp b, Vec3 target, Vec3 axis, Vec3 forward,
                      int tickIndex, int closeTicks) {
        double gapStart = p.getFloat("gap", 5);
        double depth = p.getFloat("depth", 2);
        // Progress from 1/closeTicks up to 1; with closeTicks 8, step 0 gives 0.125 and step 7
        // gives 1.
        double t = Math.min(1.0, (tickIndex + 1) / (double) closeTicks);
        // Quadratic ease-in that ends 0.4 from the centre. For gap 5 and closeTicks 8: step 0
        // gives 5.32, step 3 gives 4.15 and the last step gives 0.4.
        double gap = gapStart * (1 - t * t) + 0.4; // ease-in close
        // Each plate is placed with the direction that points back toward the target: -axis for A
        // and +axis for B.
        a.place(target.m_82549_(axis.m_82490_(gap)), axis.m_82490_(-1));
        b.place(target.m_82546_(axis.m_82490_(gap)), axis);

        // Push entities in the crush zone toward the centerline.
        for (LivingEntity t2 : DrawnSpellUtil.enemiesNear(level, caster, target, gapStart + 1)) {
            Vec3 rel = t2.m_20182_().m_82546_(target);
            // along and side are horizontal projections onto the plate axis and onto forward;
            // height is ignored.
            double along = rel.f_82479_ * axis.f_82479_ + rel.f_82481_ * axis.f_82481_;
            double side = rel.f_82479_ * forward.f_82479_ + rel.f_82481_ * forward.f_82481_;
            // Only entities inside the crush strip (within depth of the axis) and between the
            // current plates, plus 0.5 of slack, are affected.
            if (Math.abs(side) > depth) continue;
            if (Math.abs(along) > gap + 0.5) continue;
            // Entities within 0.3 of the centre line are left alone. Others get a horizontal
            // velocity of 0.5 toward it, and their vertical velocity is kept.
            if (Math.abs(along) > 0.3) {
                Vec3 push = axis.m_82490_(-Math.signum(along) * 0.5);
                t2.m_20334_(push.f_82479_, t2.m_20184_().f_82480_, push.f_82481_);
                // Flags the entity so the new motion is sent to clients.
                t2.f_19864_ = true;
            }
        }
        // Final step: the press is shut.
        if (tickIndex + 1 >= closeTicks) {
            a.m_146870_();
            b.m_146870_();
            String school = p.getString("school", "irons_spellbooks:evocation");
            for (LivingEntity t2 : DrawnSpellUtil.enemiesNear(level, caster, target, gapStart + 1)) {
                Vec3 rel = t2.m_20182_().m_82546_(target);
                double along = rel.f_82479_ * axis.f_82479_ + rel.f_82481_ * axis.f_82481_;
                double side = rel.f_82479_ * forward.f_82479_ + rel.f_82481_ * forward.f_82481_;
                if (Math.abs(side) > depth) continue;
                // The damage zone is 1.5 either side of the centre, narrower than the push zone.
                if (Math.abs(along) > 1.5) continue;
                // Clearing the invulnerability timer lets this hit land even if the entity was
                // just damaged.
                t2.f_19802_ = 0;
                // Crush falls off with how far off the centerline they were.
                float backstab = (float) (p.getFloat("crushDamage", 18) * (1.0 - Math.abs(along) / 3.0));
                SpellMakerUtil.applyDamage(level, caster, caster, t2, backstab, school, p);
                // Slowness at amplifier 3; the duration is kept at one tick or more.
                t2.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        Math.max(1, p.getInt("squashTicks", 60)), 3));
            }
            SpellParticles.send(level, ParticleTypes.f_123813_,
                    target.f_82479_, target.f_82480_, target.f_82481_, 2, 0.2, 0.4, 0.2, 0);
            SpellMakerUtil.playSoundId(level, target, "minecraft:block.anvil.land", 1.5f, 0.5f);
            return;
        }
        // Schedules the next step one tick later with the same captured arguments and tickIndex
        // plus one.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, a, b, target, axis, forward, tickIndex + 1, closeTicks), 1);
    }
}
