/*
 * Sends a homing blade from the caster toward one target, strikes there, then homes back to the
 * caster and out again, once per pass. outboundLeg and returnLeg alternate. Each reschedules
 * itself one tick at a time through DelayedTaskScheduler and carries the blade position, heading,
 * pass index and leg tick as arguments. HomingStepUtil decides each step's new position, heading
 * and arrival. The chain ends after the last pass's strike, when a leg runs past its tick budget,
 * or when the caster or target is found dead.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Boomerang Curse: a blade seeks out a nearby enemy and strikes the area around
 * it, then flies back to the caster and out again. Each pass deals more damage
 * until the configured pass count is exhausted.
 */
public class BoomerangCurseSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "boomerang_curse"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Boomerang Curse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("bladeParticle", "minecraft:soul_fire_flame", "Blade Particle"),
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("acquireRange", 18.0F, "Target Acquire Range"),
                ParamDef.floatParam("bladeSpeed", 1.6F, "Blade Speed (Blocks/Tick)"),
                ParamDef.floatParam("turnStrength", 0.3F, "Turn Strength (0-1)"),
                ParamDef.intParam("passCount", 3, "Number Of Passes"),
                ParamDef.floatParam("baseDamage", 5.0F, "Base Pass Damage"),
                ParamDef.floatParam("damagePerPass", 3.0F, "Extra Damage Per Pass"),
                ParamDef.intParam("maxLegTicks", 40, "Max Ticks Per Leg"),
                ParamDef.floatParam("collisionRadius", 1.4F, "Blade Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) { return; }
        // Resolved once and passed down through every leg. A null particle only skips that effect.
        ParticleOptions bladeOptions = SpellMakerUtil.resolveParticle(v.getResourceLocation("bladeParticle", "minecraft:soul_fire_flame"));
        ParticleOptions hitOptions = SpellMakerUtil.resolveParticle(v.getResourceLocation("hitParticle", "minecraft:crit"));

        // The blade starts 1.2 above the caster's feet. Return legs aim at this same height.
        Vec3 origin = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
        LivingEntity initialTarget = acquireTarget(level, caster, origin, v.getFloat("acquireRange", 18.0F));
        // With no living entity in range, the cast does nothing at all.
        if (initialTarget == null) {
            return;
        }

        // The initial heading aims at a point 1.0 above the target's feet.
        Vec3 direction = initialTarget.m_20182_().m_82520_(0.0, 1.0, 0.0).m_82546_(origin).m_82541_();
        outboundLeg(level, caster, v, origin, direction, initialTarget, bladeOptions, hitOptions, 0, 0);
    }

    private void outboundLeg(ServerLevel level, LivingEntity caster, ParamValues v,
                             Vec3 from, Vec3 heading, LivingEntity target,
                             ParticleOptions bladeOptions, ParticleOptions hitOptions,
                             int pass, int tick) {
        // Checks both entities on every outbound step, so either one dying ends the whole chain.
        if (!caster.m_6084_() || !target.m_6084_()) { return; }
        // Home toward the target's current position.
        Vec3 targetPoint = target.m_20182_().m_82520_(0.0, 1.0, 0.0);
        // Aims at the target's current position on every step, so a moving target is followed.
        HomingStepUtil.Step step = HomingStepUtil.step(from, heading, targetPoint,
                v.getFloat("bladeSpeed", 1.6F), v.getFloat("turnStrength", 0.3F));
        Vec3 position = step.position;
        if (bladeOptions != null) {
            SpellParticles.send(level, bladeOptions, position.f_82479_, position.f_82480_, position.f_82481_,
                    8, 0.1D, 0.1D, 0.1D, 0.01D);
        }

        if (step.arrived) {
            // Damage grows linearly. With the defaults, passes 0, 1 and 2 deal 5, 8 and 11.
            float passDamage = v.getFloat("baseDamage", 5.0F) + pass * v.getFloat("damagePerPass", 3.0F);
            if (hitOptions != null) {
                SpellParticles.send(level, hitOptions, position.f_82479_, position.f_82480_, position.f_82481_,
                        25, 0.3D, 0.3D, 0.3D, 0.03D);
            }
            String school = v.getString("school", "irons_spellbooks:ender");
            // Passes the blade's arrival position and collisionRadius to damageArea as the centre
            // and radius of the strike.
            BranchingParticleUtil.damageArea(level, caster, position,
                    v.getFloat("collisionRadius", 1.4F), passDamage, school);

            // pass counts from zero, so with passCount 3 the chain stops after the strike of pass
            // 2. A passCount below 1 counts as 1.
            if (pass >= Math.max(1, v.getInt("passCount", 3)) - 1) {
                return; // last pass done
            }
            // The return heading starts at the strike point and aims at the caster's current
            // launch height.
            Vec3 toCaster = caster.m_20182_().m_82520_(0.0, 1.2, 0.0).m_82546_(position).m_82541_();
            DelayedTaskScheduler.schedule(() ->
                    returnLeg(level, caster, v, position, toCaster, target, bladeOptions, hitOptions, pass, 0), 1);
            return;
        }

        // The leg tick starts at 0, so a leg that never arrives takes up to maxLegTicks + 1 steps.
        // The whole chain then ends with no further damage.
        if (tick >= Math.max(1, v.getInt("maxLegTicks", 40))) {
            return;
        }
        DelayedTaskScheduler.schedule(() ->
                outboundLeg(level, caster, v, position, step.heading, target, bladeOptions, hitOptions, pass, tick + 1), 1);
    }

    private void returnLeg(ServerLevel level, LivingEntity caster, ParamValues v,
                           Vec3 from, Vec3 heading, LivingEntity target,
                           ParticleOptions bladeOptions, ParticleOptions hitOptions,
                           int pass, int tick) {
        // Only the caster is checked on return steps; a dead target is noticed only when the blade
        // arrives.
        if (!caster.m_6084_()) { return; }
        // Home toward the caster's current position so it tracks them as they move.
        Vec3 casterPoint = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
        HomingStepUtil.Step step = HomingStepUtil.step(from, heading, casterPoint,
                v.getFloat("bladeSpeed", 1.6F), v.getFloat("turnStrength", 0.3F));
        Vec3 position = step.position;
        if (bladeOptions != null) {
            SpellParticles.send(level, bladeOptions, position.f_82479_, position.f_82480_, position.f_82481_,
                    8, 0.1D, 0.1D, 0.1D, 0.01D);
        }

        if (step.arrived) {
            // If the target died while the blade was returning, the chain ends without another
            // pass.
            if (!target.m_6084_()) {
                return;
            }
            Vec3 toTarget = target.m_20182_().m_82520_(0.0, 1.0, 0.0).m_82546_(position).m_82541_();
            // The pass index goes up here, at the start of each new outbound leg.
            DelayedTaskScheduler.schedule(() ->
                    outboundLeg(level, caster, v, position, toTarget, target, bladeOptions, hitOptions, pass + 1, 0), 1);
            return;
        }

        if (tick >= Math.max(1, v.getInt("maxLegTicks", 40))) {
            return;
        }
        DelayedTaskScheduler.schedule(() ->
                returnLeg(level, caster, v, position, step.heading, target, bladeOptions, hitOptions, pass, tick + 1), 1);
    }

    /**
     * Returns the first living non-caster entity found in a cube of half-width range around
     * origin, which is not necessarily the nearest, or null when none is found. The cube's corners
     * reach farther than range.
     */
    private LivingEntity acquireTarget(ServerLevel level, LivingEntity caster, Vec3 origin, double range) {
        AABB box = new AABB(origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
                origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range);
        return level.m_6443_(LivingEntity.class, box,
                entity -> entity != caster && entity.m_6084_()).stream().findFirst().orElse(null);
    }
}
