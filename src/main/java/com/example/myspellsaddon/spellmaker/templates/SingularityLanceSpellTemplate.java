/*
 * Fires a beam from the caster's eye that marches one segment per tick, bending toward a fixed
 * gravity-well point set at cast time. cast builds a side axis from the look vector, places the
 * well and shows it with particles, then starts march. march re-schedules itself through
 * DelayedTaskScheduler. Each step gets a pull toward the well, scaled by bendStrength over the
 * distance. The pull is added to the unit direction, and the result is renormalized. A UUID set
 * shared by all steps of the cast lets each entity take damage only once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Laser: a {@code beamParticle} stream marches one step per tick from the
 *  caster's eye along their look direction. A gravity well point sits a
 *  fixed distance ahead of and to the side of the caster (offset by
 *  {@code wellDistance} and {@code wellOffset}); the beam's direction each
 *  step is nudged toward the well by {@code bendStrength}, weakening with
 *  distance. Anything a segment passes through takes {@code school}-typed
 *  damage, once per entity per cast. The beam stops at {@code range} or
 *  after a fixed number of steps. */
public class SingularityLanceSpellTemplate implements SpellMakerTemplate {
    /**
     * The step cap holds whatever the range is. For example, range 100 at stepSize 0.6 would need
     * 167 steps, but the beam stops after 120 steps, or 72 blocks.
     */
    private static final int MAX_STEPS = 120;

    @Override
    public String id() {
        return "singularity_lance";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Singularity Lance";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Particle"),
            ParamDef.particleParam("wellParticle", "minecraft:portal", "Gravity Well Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("range", 30f, "Total Beam Path Length"),
            ParamDef.floatParam("stepSize", 0.6f, "Beam March Step (blocks/step)"),
            ParamDef.floatParam("wellDistance", 8f, "Gravity Well Distance Ahead"),
            ParamDef.floatParam("wellOffset", 3f, "Gravity Well Offset to the Side (+right / -left)"),
            ParamDef.floatParam("bendStrength", 1.2f, "How Hard the Well Bends the Beam"),
            ParamDef.floatParam("beamThickness", 0.5f, "Beam Collision Thickness"),
            ParamDef.floatParam("damage", 9f, "Damage Per Contact"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 look = caster.m_20154_().m_82541_();
        Vec3 sideRef = new Vec3(0, 1, 0);
        // The side axis is the cross product of the look vector with (0,1,0). Its squared length
        // falls below 1.0E-4 when looking almost straight up or down, so (1,0,0) is used instead.
        // Example: look (0,0,1) gives (-1,0,0).
        Vec3 right = look.m_82537_(sideRef);
        if (right.m_82556_() < 1.0E-4) {
            right = look.m_82537_(new Vec3(1, 0, 0));
        }
        right = right.m_82541_();
        Vec3 eye = caster.m_146892_();
        // The well is fixed at eye + look*wellDistance + side*wellOffset at cast time. It does not
        // move with the caster afterwards.
        Vec3 wellPos = eye
            .m_82549_(look.m_82490_(params.getFloat("wellDistance", 8f)))
            .m_82549_(right.m_82490_(params.getFloat("wellOffset", 3f)));

        ParticleOptions wellParticle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("wellParticle", "minecraft:portal"));
        if (wellParticle != null) {
            SpellParticles.send(level, wellParticle, wellPos.f_82479_, wellPos.f_82480_, wellPos.f_82481_, 12, 0.2, 0.2, 0.2, 0.02);
        }

        // The march starts at the eye, along the unmodified look vector, with 0 traveled, step 0
        // and an empty hit set that every later step shares.
        march(level, caster, params, wellPos, eye, look, 0, 0, new HashSet<>());
    }

    private void march(ServerLevel level, LivingEntity caster, ParamValues params,
                       Vec3 wellPos, Vec3 pos, Vec3 direction, double traveled, int step, Set<UUID> hitThisCast) {
        // Any of these three checks ends the beam: m_6084_ false for the caster, the step cap, or
        // the range. Params are re-read on every step.
        if (!caster.m_6084_() || step >= MAX_STEPS) return;
        float range = params.getFloat("range", 30f);
        if (traveled >= range) return;
        // The step size is floored at 0.05, so at that size the 120-step cap limits the beam to 6
        // blocks.
        float stepSize = Math.max(0.05f, params.getFloat("stepSize", 0.6f));
        float bend = params.getFloat("bendStrength", 1.2f);
        float thickness = params.getFloat("beamThickness", 0.5f);
        String school = params.getString("school", "irons_spellbooks:ender");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("beamParticle", "minecraft:end_rod"));

        Vec3 toWell = wellPos.m_82546_(pos);
        // Distance is floored at 0.5, which caps the pull at twice bendStrength (2.4 by default)
        // close to the well. Example: at distance 8 the pull is 1.2/8 = 0.15. Scaled by a 0.6
        // step, 0.09 is added to the unit direction, so bending grows as the beam nears the well.
        // A negative bend pushes the beam away.
        double dist = Math.max(0.5, toWell.m_82553_());
        Vec3 pull = toWell.m_82541_().m_82490_(bend / dist);
        // Renormalizing keeps every segment exactly stepSize long, so traveled stays accurate.
        Vec3 newDirection = direction.m_82549_(pull.m_82490_(stepSize)).m_82541_();
        Vec3 nextPos = pos.m_82549_(newDirection.m_82490_(stepSize));

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, pos, nextPos, 2);
        }
        // Entities within the thickness of this segment are gathered, with the caster excluded.
        // Set.add returns false for an entity already hit, so it is not damaged twice.
        List<LivingEntity> inSegment = SpellMakerUtil.gatherAlongLine(level, pos, nextPos, caster, thickness);
        for (LivingEntity target : inSegment) {
            if (hitThisCast.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("damage", 9f), school, params);
            }
        }
        // One segment per tick: the default 30-block range at a 0.6 step takes 50 ticks.
        DelayedTaskScheduler.schedule(
            () -> march(level, caster, params, wellPos, nextPos, newDirection, traveled + stepSize, step + 1, hitThisCast), 1);
    }
}
