/*
 * Strikes three points near a target in turn and then bursts at one spot. cast fixes the center
 * and the three particle types, then chain handles one orb per call and schedules itself through
 * DelayedTaskScheduler. Each orb draws a path from above the center to a point pushed forward and
 * sideways, damages living entities there and sprays particles. After the last orb a fusion burst
 * is scheduled at the center, so with the default 6-tick delay the orbs land at ticks 0, 6 and 12
 * and the fusion at tick 18.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Three orbs strike laterally offset points in sequence, then fuse into a nova at the center. */
public class ElementalTypeChainSpellTemplate implements SpellMakerTemplate
{
    @Override public String id() { return "elemental_type_chain"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Elemental Type Chain"; }

    @Override
    public List<ParamDef> params()
    {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("orbOneParticle", "minecraft:flame", "First Orb Particle"),
                ParamDef.particleParam("orbTwoParticle", "minecraft:soul_fire_flame", "Second Orb Particle"),
                ParamDef.particleParam("orbThreeParticle", "minecraft:electric_spark", "Third Orb Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("orbRadius", 1.6F, "Orb Impact Radius"),
                ParamDef.floatParam("orbDamage", 6F, "Orb Impact Damage"),
                ParamDef.intParam("chainDelayTicks", 6, "Chain Delay"),
                ParamDef.floatParam("travelDistance", 10F, "Orb Travel Distance"),
                ParamDef.floatParam("fusionRadius", 4F, "Fusion Nova Radius"),
                ParamDef.floatParam("fusionDamage", 26F, "Fusion Nova Damage")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The center is captured once and passed unchanged to every later step, so the orbs and
        // the fusion land around this point even if the target moves.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18F);
        // A particle slot that resolves to null only skips that orb's visuals; its damage still
        // applies.
        ParticleOptions[] particles = {
                SpellMakerUtil.resolveParticle(params.getResourceLocation("orbOneParticle", "minecraft:flame")),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("orbTwoParticle", "minecraft:soul_fire_flame")),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("orbThreeParticle", "minecraft:electric_spark"))
        };
        chain(level, caster, params, center, particles, 0);
    }

    private void chain(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, ParticleOptions[] particles, int index)
    {
        // Each scheduled step checks the caster again, so a caster who dies mid-chain stops the
        // remaining orbs and the fusion.
        if (!caster.m_6084_()) return;
        double travel = params.getFloat("travelDistance", 10F);
        // Index 0, 1 and 2 give offsets of -1.4, 0 and +1.4 blocks, spreading the three impacts
        // across the line of travel.
        double lateral = (index - 1) * 1.4D;
        // The look direction is read again on each step, so turning between orbs moves later
        // impacts; only its horizontal part pushes the target forward, so looking steeply up or
        // down shortens the distance.
        Vec3 forward = caster.m_20154_();
        // Swapping x and z and flipping one sign gives a horizontal vector at right angles to the
        // look direction; it is normalized before the lateral scaling.
        Vec3 across = new Vec3(-forward.f_82481_, 0D, forward.f_82479_).m_82541_().m_82490_(lateral);
        Vec3 orbTarget = center.m_82520_(forward.f_82479_ * travel, 0D, forward.f_82481_ * travel).m_82549_(across);
        Vec3 start = center.m_82520_(0D, 1.3D, 0D);
        ParticleOptions particle = particles[index % particles.length];
        if (particle != null) BranchingParticleUtil.drawPath(level, particle, t -> start.m_165921_(orbTarget, t), 22);
        // The box spans orbRadius on both horizontal axes and runs from 2 below to 3 above the
        // impact point. Each orb searches on its own, so an entity inside overlapping boxes is hit
        // by more than one orb.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(orbTarget.f_82479_ - params.getFloat("orbRadius", 1.6F), orbTarget.f_82480_ - 2D, orbTarget.f_82481_ - params.getFloat("orbRadius", 1.6F),
                        orbTarget.f_82479_ + params.getFloat("orbRadius", 1.6F), orbTarget.f_82480_ + 3D, orbTarget.f_82481_ + params.getFloat("orbRadius", 1.6F)),
                entity -> entity != caster && entity.m_6084_()))
        {
            SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("orbDamage", 6F), params.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
        }
        if (particle != null) SpellParticles.send(level, particle, orbTarget.f_82479_, orbTarget.f_82480_ + 0.3D, orbTarget.f_82481_, 40, 0.4D, 0.3D, 0.4D, 0.03D);
        // With three particle slots the orb at index 2 ends the chain; the fusion is scheduled
        // rather than run now, so it follows the last orb after one more delay.
        if (index >= particles.length - 1)
        {
            DelayedTaskScheduler.schedule(() -> {
                for (ParticleOptions fusion : particles) if (fusion != null) SpellParticles.send(level, fusion, center.f_82479_, center.f_82480_ + 1D, center.f_82481_, 60, 1.5D, 1D, 1.5D, 0.08D);
                BranchingParticleUtil.damageArea(level, caster, center, params.getFloat("fusionRadius", 4F), params.getFloat("fusionDamage", 26F), params.getString("school", "irons_spellbooks:evocation"));
            }, Math.max(1, params.getInt("chainDelayTicks", 6)));
            return;
        }
        DelayedTaskScheduler.schedule(() -> chain(level, caster, params, center, particles, index + 1), Math.max(1, params.getInt("chainDelayTicks", 6)));
    }
}
