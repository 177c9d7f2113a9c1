/*
 * Draws a ring of thin beams from around the caster's eyes to a focus point ahead, plus a thicker
 * trunk beam from that focus onward, re-aimed every tick from the caster's current view. cast
 * starts tick at step 0. tick re-schedules itself one tick later until holdTicks steps have run or
 * the caster is no longer alive. Parameters are read again on every step. Damage lands only on
 * steps that are multiples of the damage interval, and a per-step set keeps any entity from being
 * hit twice in one step.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ConvergenceBeamSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound for the tributary count; tick also raises anything below 2 to 2.
     */
    private static final int MAX_TRIBUTARIES = 16;

    @Override
    public String id() { return "convergence_beam"; }
    @Override
    public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override
    public String displayName() { return "Convergence Beam"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the spell-only parameters are
        // appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("tributaryParticle", "minecraft:glow", "Tributary Particle"),
                ParamDef.particleParam("trunkParticle", "minecraft:end_rod", "Trunk Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("tributaryCount", 8, "Number of Tributary Beams (capped at 16)"),
                ParamDef.floatParam("ringRadius", 2F, "Tributary Spawn Ring Radius"),
                ParamDef.floatParam("convergeDistance", 6F, "Distance Ahead Where They Meet"),
                ParamDef.floatParam("trunkRange", 26F, "Trunk Beam Range Past the Focus"),
                ParamDef.floatParam("tributaryThickness", 0.3F, "Tributary Collision Thickness"), ParamDef.floatParam("tributaryDamage", 2F, "Tributary Damage Per Tick"),
                ParamDef.floatParam("trunkThickness", 0.8F, "Trunk Beam Collision Thickness"), ParamDef.floatParam("trunkDamage", 7F, "Trunk Beam Damage Per Tick"),
                ParamDef.intParam("holdTicks", 16, "How Long the Beam Holds"), ParamDef.intParam("damageIntervalTicks", 4, "Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"), ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // holdTicks below 1 becomes 1, so a cast always runs at least one step.
        tick(level, caster, params, 0, Math.max(1, params.getInt("holdTicks", 16)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, int step, int totalTicks) {
        if (!caster.m_6084_() || step >= totalTicks) return;

        // Clamped to 2..16, so a setting of 0 gives 2 beams and 40 gives 16.
        int count = Math.min(MAX_TRIBUTARIES, Math.max(2, params.getInt("tributaryCount", 8)));
        float ringRadius = params.getFloat("ringRadius", 2F);
        float convergeDistance = params.getFloat("convergeDistance", 6F);
        float trunkRange = params.getFloat("trunkRange", 26F);
        float tributaryThickness = params.getFloat("tributaryThickness", 0.3F);
        float tributaryDamage = params.getFloat("tributaryDamage", 2F);
        float trunkThickness = params.getFloat("trunkThickness", 0.8F);
        float trunkDamage = params.getFloat("trunkDamage", 7F);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions tributaryParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("tributaryParticle", "minecraft:glow"));
        ParticleOptions trunkParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("trunkParticle", "minecraft:end_rod"));
        // With interval 4 and holdTicks 16, steps 0, 4, 8 and 12 deal damage, four hits in all. An
        // interval of 0 or less is treated as 1.
        boolean damageTick = (step % Math.max(1, params.getInt("damageIntervalTicks", 4))) == 0;

        // Offsets around the caster's view, converging on the point straight ahead.
        Vec3 forward = caster.m_20154_().m_82541_();
        // Crossing the view direction with world up gives a sideways axis. Looking straight up or
        // down makes that product near zero, so world x is crossed instead.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 0.0001) right = forward.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // right × forward gives the third axis, so right and up span the plane across the view
        // that the ring is laid in.
        Vec3 up = right.m_82537_(forward).m_82541_();

        Vec3 eye = caster.m_146892_();
        Vec3 focus = eye.m_82549_(forward.m_82490_(convergeDistance));
        // Each entity takes at most one hit per damage tick, whichever beam finds it first.
        // Tributaries are checked before the trunk. The hurt cooldown is cleared before each hit,
        // so hits closer together than the cooldown still land.
        Set<LivingEntity> struck = new HashSet<>();

        for (int i = 0; i < count; i++) {
            // Origins are spaced evenly around the ring at ringRadius from the eye; with 8 beams
            // they sit 45 degrees apart, all aimed at the same focus.
            double angle = (Math.PI * 2D * i) / count;
            Vec3 origin = eye.m_82549_(right.m_82490_(Math.cos(angle) * ringRadius)).m_82549_(up.m_82490_(Math.sin(angle) * ringRadius));
            if (tributaryParticle != null) SpellMakerUtil.spawnParticleLine(level, tributaryParticle, origin, focus, 8);
            if (damageTick) {
                for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, origin, focus, caster, tributaryThickness))
                    if (struck.add(target)) {
                        target.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, target, tributaryDamage, school, params);
                    }
            }
        }

        // The trunk runs past the focus until it hits a wall.
        Vec3 trunkEnd = focus.m_82549_(forward.m_82490_(trunkRange));
        // The trunk ray tests block collision shapes and ignores fluids; on a hit its end moves to
        // the hit point.
        HitResult trunkHit = level.m_45547_(new ClipContext(focus, trunkEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (trunkHit.m_6662_() != HitResult.Type.MISS) trunkEnd = trunkHit.m_82450_();
        // Three particles per block with a floor of 10, so a 26-block trunk gets 78 and a 2-block
        // one gets 10; tributaries always use 8.
        if (trunkParticle != null) SpellMakerUtil.spawnParticleLine(level, trunkParticle, focus, trunkEnd, Math.max(10, (int) (focus.m_82554_(trunkEnd) * 3)));
        if (damageTick) {
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, focus, trunkEnd, caster, trunkThickness))
                if (struck.add(target)) {
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, target, trunkDamage, school, params);
                }
        }

        // The next step runs one tick later with step advanced by one.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, step + 1, totalTicks), 1);
    }
}
