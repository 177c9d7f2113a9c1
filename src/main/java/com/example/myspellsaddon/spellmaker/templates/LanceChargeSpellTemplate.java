/*
 * Moves the caster, or the living entity it rides, forward one horizontal step per tick for a
 * capped number of ticks, drawing a particle trail and hitting mobs along each step's line. cast
 * clamps the tick count and starts charge with an empty hit set. Each charge call checks for a
 * wall, snaps the step to the ground, places the mover there, damages and knocks back newly
 * touched targets, then schedules itself one tick later. All steps of one charge share the hit
 * set, so a target is struck at most once per charge.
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

/**
 * Lance Charge — the caster (or the entity they ride) lunges forward along their look
 * direction, dealing damage to every mob in their path.
 *
 * The ground is detected beneath each charge step and the moving entity is placed on it,
 * so the charge follows the terrain. A wall in the way ends the charge.
 */
public class LanceChargeSpellTemplate implements SpellMakerTemplate {

    /**
     * chargeTicks is clamped to 1..20 against this; at the default speed of 0.9 that limits a
     * charge to 18 blocks.
     */
    private static final int MAX_TICKS = 20; // cap for a one-tick-at-a-time charge runner
    /**
     * How far below the step point groundY searches for a surface.
     */
    private static final double GROUND_SNAP_RANGE = 3.0;

    @Override
    public String id() {
        return "lance_charge";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Lance Charge";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Charge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("chargeSpeed", 0.9F, "Charge Speed (blocks/tick)"),
                ParamDef.intParam("chargeTicks", 10, "Charge Duration (capped at 20)"),
                ParamDef.floatParam("collisionThickness", 1.2F, "Charge Contact Thickness"),
                ParamDef.floatParam("chargeDamage", 6.0F, "Damage Per Target Along the Charge"),
                ParamDef.floatParam("knockbackStrength", 0.6F, "Sideways/Upward Knock on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        int ticks = Math.min(MAX_TICKS, Math.max(1, params.getInt("chargeTicks", 10)));
        charge(level, caster, params, new HashSet<>(), 0, ticks);
    }

    private void charge(ServerLevel level, LivingEntity caster, ParamValues params,
                        Set<LivingEntity> struck, int elapsed, int total) {
        // Stops on the caster check or once elapsed reaches total; with 10 ticks the calls run at
        // elapsed 0..9, which is ten steps.
        if (!caster.m_6084_() || elapsed >= total) return;

        // Move the vehicle when riding — the rider rides along.
        LivingEntity mover = caster.m_20202_() instanceof LivingEntity vehicle ? vehicle : caster;
        Vec3 from = mover.m_20182_();

        // The direction always comes from the caster's look, even when a vehicle is the one
        // moving, so a rider steers the charge.
        Vec3 look = caster.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        // The vertical part is dropped so the charge stays level; when the look is almost straight
        // up or down the horizontal part is near zero, and +Z is used instead of normalising it.
        dir = dir.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : dir.m_82541_();

        // The floors keep the step at least 0.05 blocks long and the wall ray at least 0.5 blocks
        // up, even for very short entities.
        float chargeSpeed = Math.max(0.05F, params.getFloat("chargeSpeed", 0.9F));
        double entityMid = Math.max(0.5, mover.m_20206_() * 0.5);

        Vec3 step = from.m_82549_(dir.m_82490_(chargeSpeed));
        // The ray runs at mid-height from the current position to the next step point; a hit on
        // any block collider ends the whole charge, because nothing further gets scheduled.
        HitResult wall = level.m_45547_(new ClipContext(
                from.m_82520_(0, entityMid, 0), step.m_82520_(0, entityMid, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mover));
        if (wall.m_6662_() != HitResult.Type.MISS) return;

        // Snap the charge step to the ground so the charge follows the terrain.
        Vec3 to = new Vec3(step.f_82479_, groundY(level, mover, step), step.f_82481_);
        // The mover is placed straight at the snapped point rather than given velocity, so each
        // step covers exactly chargeSpeed horizontally.
        mover.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:crit"));
        // The trail and contact line run at 0.6 of the mid-height, for example 0.54 above the feet
        // of an entity 1.8 tall.
        Vec3 lineFrom = from.m_82520_(0, entityMid * 0.6, 0);
        Vec3 lineTo = to.m_82520_(0, entityMid * 0.6, 0);
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, lineFrom, lineTo, 3);

        float thickness = Math.max(0.1F, params.getFloat("collisionThickness", 1.2F));
        float chargeDamage = params.getFloat("chargeDamage", 6.0F);
        float knockback = params.getFloat("knockbackStrength", 0.6F);
        String school = params.getString("school", "irons_spellbooks:nature");
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(
                level, lineFrom, lineTo, caster, thickness)) {
            // add returns false for a target already in the shared set, so later steps skip it.
            if (!struck.add(target)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, target, chargeDamage, school, params);
            // Adds the knock along the charge direction, plus 0.4 of it upward, to the target's
            // current velocity; with 0.6 that is 0.6 forward and 0.24 up.
            target.m_20256_(target.m_20184_().m_82549_(dir.m_82490_(knockback)).m_82520_(0, knockback * 0.4, 0));
            target.f_19864_ = true; // flag the velocity change for client sync
        }

        // Exactly one tick between steps, so chargeSpeed is measured in blocks per tick.
        DelayedTaskScheduler.schedule(
                () -> charge(level, caster, params, struck, elapsed + 1, total), 1);
    }

    /** Ground level under the charge step, so movement hugs terrain instead of floating. */
    private static double groundY(ServerLevel level, LivingEntity entity, Vec3 horizontal) {
        // The ray starts 1.5 above the step point, so a step into a rise up to that height lands
        // on top of it, and it ends GROUND_SNAP_RANGE below.
        Vec3 from = new Vec3(horizontal.f_82479_, horizontal.f_82480_ + 1.5, horizontal.f_82481_);
        Vec3 to = new Vec3(horizontal.f_82479_, horizontal.f_82480_ - GROUND_SNAP_RANGE,
                horizontal.f_82481_);
        HitResult hit = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // A miss keeps the step's own height, so over a drop deeper than the range the mover stays
        // level instead of falling.
        return hit.m_6662_() == HitResult.Type.MISS ? horizontal.f_82480_ : hit.m_82450_().f_82480_;
    }
}
