/*
 * Fires a straight bolt from caster.m_146892_() along the caster's look direction, advancing one
 * segment per tick through self-scheduling bolt calls. The bolt stops when it meets a living
 * entity, strikes a block, reaches range or uses up its step cap. On an entity hit, only the first
 * entity gathered for that segment takes damage and two effects, and then the bolt stops. The
 * origin and direction are captured at cast and shared by every step.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BindingBoltSpellTemplate implements SpellMakerTemplate {

    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override public String id() { return "binding_bolt"; }
    @Override public String displayName() { return "Binding Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 6f, "Damage"),
                ParamDef.intParam("slowTicks", 60, "Slowness Duration"),
                ParamDef.intParam("slowAmplifier", 1, "Slowness Amplifier"),
                ParamDef.intParam("weaknessTicks", 60, "Weakness Duration"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 dir = caster.m_20154_().m_82541_();
        // Flight starts at distance 0 with a step count of 0.
        bolt(level, caster, params, caster.m_146892_(), dir, 0, 0);
    }

    /**
     * This cap works independently of range. At speed 1.4, 60 steps cover 84 blocks, so a range of
     * 100 at that speed stops near 84.
     */
    private static final int MAX_BOLT_STEPS = 60;

    private void bolt(ServerLevel level, LivingEntity caster, ParamValues params,
                      Vec3 origin, Vec3 dir, double d, int steps) {
        if (!caster.m_6084_() || steps >= MAX_BOLT_STEPS) return;
        float range = params.getFloat("range", 20f);
        // Both floors keep each step moving forward and the collision tube non-empty.
        float speedPerTick = Math.max(0.05f, params.getFloat("boltSpeed", 1.4f));
        float thickness = Math.max(0.05f, params.getFloat("collisionThickness", 0.6f));
        ParticleOptions p = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:soul"));

        // Clamping to range makes the final segment end exactly at range, which the check further
        // down uses to stop.
        double dNext = Math.min(range, d + speedPerTick);
        Vec3 segStart = origin.m_82549_(dir.m_82490_(d));
        Vec3 segEnd = origin.m_82549_(dir.m_82490_(dNext));

        if (p != null) SpellMakerUtil.spawnParticleLine(level, p, segStart, segEnd, 3);

        // The block ray is cast first but only consulted after the entity check, so an entity
        // found on a segment that also hits a block is still damaged.
        HitResult terrainHit = level.m_45547_(new ClipContext(segStart, segEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, segStart, segEnd, caster, thickness);
        if (!hits.isEmpty()) {
            float damage = params.getFloat("damage", 6f);
            int slow = Math.max(1, params.getInt("slowTicks", 60));
            int slowAmp = Math.max(0, params.getInt("slowAmplifier", 1));
            int weak = Math.max(1, params.getInt("weaknessTicks", 60));
            String school = params.getString("school", "irons_spellbooks:ender");
            // Only index 0 is affected; which entity that is depends on the order gatherAlongLine
            // returns.
            LivingEntity first = hits.get(0);
            SpellMakerUtil.applyDamage(level, caster, caster, first, damage, school, params);
            // MobEffects.f_19597_ uses slowAmplifier, floored at 0, while the second effect always
            // uses amplifier 0.
            first.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, slow, slowAmp, false, true));
            first.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_, weak, 0, false, true));
            // A hit ends the bolt, and nothing is rescheduled.
            return;
        }
        // A block collision on this segment with no entity hit ends the bolt without damage.
        if (terrainHit.m_6662_() != HitResult.Type.MISS) return;
        if (dNext >= range) return;

        // Each step runs one game tick after the last, which is why boltSpeed is measured in
        // blocks per tick.
        DelayedTaskScheduler.schedule(() -> bolt(level, caster, params, origin, dir, dNext, steps + 1), 1);
    }
}
